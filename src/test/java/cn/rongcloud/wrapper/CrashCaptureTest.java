/*
 * Drives each capture path from its start to the caller's callback: a real uncaught Java
 * exception, and hand-written native and ANR logs passed to the xCrash callbacks. Each test checks
 * the SDK type, crash type and values that arrive, and that the log is gone afterwards. setUp
 * turns on xCrash's ANR handling before init and sets the callback after it.
 */
package cn.rongcloud.wrapper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import cn.rongcloud.wrapper.callback.impl.ANRCrashCallbackImpl;
import cn.rongcloud.wrapper.callback.impl.NativeCrashCallbackImpl;
import cn.rongcloud.wrapper.util.StackTraceUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import xcrash.TombstoneManager;

@RunWith(RobolectricTestRunner.class)
public class CrashCaptureTest {
    /**
     * Values are read by index in this order: 1 is abi, 6 and 7 the versions, 12 and 13 the memory
     * fields, 14 the stack.
     */
    private static final String KEYS = "APILevel|abi|brand|crashTimestamp|foreground|model|imVersion|rtcVersion|isDebug|appName|processName|isRoot|availMem|totalMem|stacks";
    private final CrashTestSupport callback = new CrashTestSupport();
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // xCrash's own ANR handler on: the built-in watchdog stays off during these tests
        RongCloudCrashConfig.getInstance().setAllowANRCatch(true);
        // An empty IM version is passed, yet values[6] is expected to be "5.1.0", the version in
        // io.rong.libcore.BuildConfig.
        RongCloudCrash.getInstance().init(app, "", "5.2.0");
        RongCloudCrash.getInstance().setCrashCaptureCallback(callback);
    }

    @Test
    public void javaCrashOnAThreadReachesCallbackAndLogIsRemoved() throws Exception {
        RuntimeException crash = new IllegalStateException("boom");
        // The single io.rong.imlib frame is the only package in the stack, and the test expects it
        // to be judged IM.
        crash.setStackTrace(new StackTraceElement[]{
                new StackTraceElement("io.rong.imlib.RongIMClient", "connect", "RongIMClient.java", 42)});
        Thread thread = new Thread(() -> {
            throw crash;
        });
        thread.start();
        // The checks right after join expect the report already delivered and the log already
        // removed.
        thread.join();

        assertEquals(1, callback.calls.size());
        Object[] call = callback.calls.get(0);
        assertEquals(CrashConstant.SDK_TYPE_IM, call[0]);
        assertEquals(CrashConstant.CRASH_TYPE_JAVA, call[1]);
        assertEquals(KEYS, call[2]);
        Object[] values = (Object[]) call[3];
        assertEquals(15, values.length);
        // The abi must be a real value, not the text "null".
        assertNotEquals("null", values[1]);
        assertEquals("5.1.0", values[6]);
        assertEquals("5.2.0", values[7]);
        assertTrue(((String) values[14]).contains("IllegalStateException: boom"));
        assertTrue(((String) values[14]).contains("io.rong.imlib.RongIMClient.connect"));
        // The Java log must have been deleted once it was sent.
        assertEquals(0, TombstoneManager.getJavaTombstones().length);
    }

    @Test
    public void nativeCrashLogReachesCallbackWithItsBacktrace() throws Exception {
        // The RTC library stands before the IM library in the backtrace, and the memory lines
        // follow the /proc/meminfo form that getMemoryValue scans.
        File log = CrashTestSupport.writeLog(app.getFilesDir(), "native", "backtrace:\n"
                + "    #00 pc 0000000000012345  /data/app/cn.rongcloud.rtc-1/lib/arm64/librongrtc.so\n"
                + "    #01 pc 0000000000067890  /data/app/io.rong.imlib-1/lib/arm64/libRongIMLib.so\n\n"
                + "memory info:\n System Summary (From: /proc/meminfo)\n  MemTotal:  4000 kB\n  MemAvailable:  1000 kB\n\n");

        // Passing the path directly runs the report without a real crash; emergency is null.
        new NativeCrashCallbackImpl().onCrash(log.getPath(), null);

        assertEquals(1, callback.calls.size());
        Object[] call = callback.calls.get(0);
        // The first SDK prefix found wins, so the leading RTC frame makes this RTC.
        assertEquals(CrashConstant.SDK_TYPE_RTC, call[0]);
        assertEquals(CrashConstant.CRASH_TYPE_NATIVE, call[1]);
        Object[] values = (Object[]) call[3];
        assertEquals("arm64", values[1]);
        // "  MemAvailable:  1000 kB" is trimmed down to "1000 kB".
        assertEquals("1000 kB", values[12]);
        assertEquals("4000 kB", values[13]);
        assertTrue(((String) values[14]).contains("librongrtc.so"));
        // The log must have been deleted once it was sent.
        assertFalse(log.exists());
    }

    @Test
    public void anrLogReachesCallbackWithTheMainThreadStackOnly() throws Exception {
        // The "Signal Catcher" thread holds an RTC frame and a group="main" line that does not
        // begin a line, so only the main thread's block, ending at its blank line, must be kept.
        File log = CrashTestSupport.writeLog(app.getFilesDir(), "anr",
                "--- --- --- --- --- --- --- --- --- --- --- --- --- --- --- ---\n"
                + "\"Signal Catcher\" daemon prio=10 tid=2 Runnable\n  | group=\"main\"\n"
                + "  at cn.rongcloud.rtc.Engine.run(Engine.java:1)\n\n"
                + "\"main\" prio=5 tid=1 Sleeping\n"
                + "  at java.lang.Thread.sleep(Native method)\n"
                + "  at io.rong.imlib.RongIMClient.connect(RongIMClient.java:10)\n\n"
                + "\"Binder:1\" prio=5 tid=3 Native\n"
                + "  at cn.rongcloud.rtc.Binder.run(Binder.java:2)\n\n"
                + "+++ +++ +++ +++ +++ +++ +++ +++ +++ +++ +++ +++ +++ +++ +++ +++\n");

        new ANRCrashCallbackImpl().onCrash(log.getPath(), null);

        assertEquals(1, callback.calls.size());
        Object[] call = callback.calls.get(0);
        // IM, because the main thread's block holds only the IM frame.
        assertEquals(CrashConstant.SDK_TYPE_IM, call[0]);
        assertEquals(CrashConstant.CRASH_TYPE_ANR, call[1]);
        String stack = (String) ((Object[]) call[3])[14];
        // The stack starts at the quoted name, since the search skips the newline before it.
        assertTrue(stack.startsWith("\"main\""));
        assertTrue(stack.contains("io.rong.imlib.RongIMClient.connect"));
        assertFalse(stack.contains("cn.rongcloud.rtc"));
        assertFalse(log.exists());
    }

    @Test
    public void logWithoutStackIsNotSent() throws Exception {
        // An empty body gives a log with no backtrace.
        File log = CrashTestSupport.writeLog(app.getFilesDir(), "native", "");

        new NativeCrashCallbackImpl().onCrash(log.getPath(), null);

        // A log without a stack must not reach the callback.
        assertTrue(callback.calls.isEmpty());
    }

    @Test
    public void stackWithNeitherSdkIsOther() {
        // Neither prefix is found, so both searches return -1 and the result is OTHER.
        assertEquals(CrashConstant.SDK_TYPE_OTHER, StackTraceUtil.getSDKType("at a.B.c(B.java:1)"));
    }
}
