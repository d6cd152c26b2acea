package cn.rongcloud.wrapper.util;

import cn.rongcloud.wrapper.CrashConstant;
import cn.rongcloud.wrapper.report.CrashEvent;
import xcrash.TombstoneParser;

import java.util.Map;

public final class StackTraceUtil {
    // Each thread of an ANR log starts a line with its quoted name; "main" may also name a group.
    private static final String MAIN_THREAD_HEADER = "\n\"main\"";

    private StackTraceUtil() {

    }

    /**
     * The stack of the crash in the event's parsed log: the Java stack trace of a Java crash, the
     * backtrace of a native crash, the main thread's stack of an ANR.
     */
    @SuppressWarnings("unchecked")
    public static String getStackTrace(CrashEvent<?> crashEvent) {
        Map<String, String> log = (Map<String, String>) crashEvent.data;
        String crashType = log.get(TombstoneParser.keyCrashType);
        if ("java".equals(crashType)) {
            return log.get(TombstoneParser.keyJavaStacktrace);
        }
        if ("native".equals(crashType)) {
            return log.get(TombstoneParser.keyBacktrace);
        }
        // Any crash type other than java or native is treated as an ANR. The leading newline lets
        // a main thread listed first match the header too.
        String threads = "\n" + log.get(TombstoneParser.keyOtherThreads);
        // The +1 moves past the newline so the stack starts at the quote. A -1 from indexOf
        // becomes 0, which means no main thread.
        int start = threads.indexOf(MAIN_THREAD_HEADER) + 1;
        if (start == 0) {
            return "";
        }
        // A blank line ends a thread; the last thread runs to the end of the text.
        int end = threads.indexOf("\n\n", start);
        return end < 0 ? threads.substring(start) : threads.substring(start, end);
    }

    /**
     * The SDK whose package prefix stands first in the stack; CrashConstant.SDK_TYPE_OTHER when
     * neither does.
     */
    public static int getSDKType(String stackTrace) {
        int im = stackTrace.indexOf(CrashConstant.IM_SDK_PACKAGE_NAME_PREFIX);
        int rtc = stackTrace.indexOf(CrashConstant.RTC_SDK_PACKAGE_NAME_PREFIX);
        // The earlier prefix wins. For example, IM at 40 and RTC at 10 gives RTC.
        if (im >= 0 && (rtc < 0 || im < rtc)) {
            return CrashConstant.SDK_TYPE_IM;
        }
        return rtc >= 0 ? CrashConstant.SDK_TYPE_RTC : CrashConstant.SDK_TYPE_OTHER;
    }
}
