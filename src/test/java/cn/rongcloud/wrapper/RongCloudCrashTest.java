/*
 * Checks that init does nothing when crash catching is off: no context is kept and nothing is
 * queued on the main looper.
 */
package cn.rongcloud.wrapper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class RongCloudCrashTest {

    @Test
    public void initWithCrashCatchOffSetsNothingUp() {
        RongCloudCrashConfig.getInstance().setAllowCrashCatch(false);

        RongCloudCrash.getInstance().init(RuntimeEnvironment.getApplication(), "5.1.0", "5.2.0");

        // No context is stored when catching is off.
        assertNull(RongCloudCrash.getInstance().getGlobalContext());
        // Zero means no task is waiting on the main looper.
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
    }
}
