/*
 * Checks that logs left in xCrash's log folder by an earlier run are sent once, in
 * Java-then-native order, after init's delay, and are deleted so that a second scan sends nothing.
 */
package cn.rongcloud.wrapper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import cn.rongcloud.wrapper.report.RongCloudCrashReportManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class RongCloudCrashReportManagerTest {

    @Test
    public void logsOfAnEarlierRunAreSentOnceTenSecondsAfterInit() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The folder in which xCrash's TombstoneManager is expected to find the logs.
        File logDir = new File(app.getFilesDir(), "rongcloud/tombstones");
        File javaLog = CrashTestSupport.writeLog(logDir, "java",
                "java stacktrace:\njava.lang.IllegalStateException: boom\n\tat io.rong.imlib.RongIMClient.connect(RongIMClient.java:1)\n\n");
        File nativeLog = CrashTestSupport.writeLog(logDir, "native",
                "backtrace:\n    #00 pc 0000000000012345  /data/app/cn.rongcloud.rtc-1/lib/arm64/librongrtc.so\n\n");
        CrashTestSupport callback = new CrashTestSupport();
        RongCloudCrashConfig.getInstance().setAllowANRCatch(true);
        RongCloudCrash.getInstance().init(app, callback);

        // Runs the main looper ten seconds ahead, to the point where the test expects the earlier
        // logs to be reported.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        // Polls for up to 5 s (100 × 50 ms), since sending happens on the report executor's
        // thread.
        for (int i = 0; i < 100 && callback.calls.size() < 2; i++) {
            Thread.sleep(50);
        }

        // Java before native, the order in which handleCrashReport scans.
        assertEquals(CrashConstant.CRASH_TYPE_JAVA, callback.calls.get(0)[1]);
        assertEquals(CrashConstant.CRASH_TYPE_NATIVE, callback.calls.get(1)[1]);
        assertFalse(javaLog.exists());
        assertFalse(nativeLog.exists());
        // A second scan finds no logs, so the count must stay at 2.
        RongCloudCrashReportManager.handleCrashReport();
        Thread.sleep(500);
        assertEquals(2, callback.calls.size());
    }
}
