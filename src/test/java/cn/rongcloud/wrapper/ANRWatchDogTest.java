/*
 * Checks that a main thread blocked for longer than two watchdog periods yields exactly one ANR
 * report, with its keys and values matching in count.
 */
package cn.rongcloud.wrapper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ANRWatchDogTest {

    @Test
    public void blockedMainThreadIsReportedOnce() throws Exception {
        CrashTestSupport callback = new CrashTestSupport();
        RongCloudCrash.getInstance().init(RuntimeEnvironment.getApplication(), callback);

        // the main looper runs nothing for a little over two 5 s periods
        Thread.sleep(11000);
        // Lets the queued ticks run only after the block. The stack must hold this test method,
        // since the test runs on the main looper's thread.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, callback.calls.size());
        Object[] call = callback.calls.get(0);
        assertEquals(CrashConstant.CRASH_TYPE_ANR, call[1]);
        Object[] values = (Object[]) call[3];
        // Every key must have a value at the same position.
        assertEquals(((String) call[2]).split("\\|").length, values.length);
        // The stack is the last value.
        assertTrue(((String) values[values.length - 1]).contains("blockedMainThreadIsReportedOnce"));
    }
}
