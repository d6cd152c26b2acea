/*
 * Builds an ANR report from the main thread's stack elements at detection time and passes it to
 * the collector with its keys and values in matching order.
 */
package cn.rongcloud.wrapper.watchdog;

import android.os.Build;

import cn.rongcloud.wrapper.CrashConstant;
import cn.rongcloud.wrapper.CrashLogCollector;
import cn.rongcloud.wrapper.RongCloudCrash;
import cn.rongcloud.wrapper.util.ABIUtil;
import cn.rongcloud.wrapper.util.StackTraceUtil;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Sends the stack of a blocked main thread as an ANR.
 */
public class ANRWatchDogReport {
    /**
     * The ten names pair by position with the ten values passed in report, so a new key needs a
     * value at the same place.
     */
    private static final String KEYS = "APILevel|abi|brand|model|"
            + CrashConstant.CRASH_APP_NAME + "|"
            + CrashConstant.CRASH_IM_SDK_VERSION_KEY + "|"
            + CrashConstant.CRASH_RTC_SDK_VERSION_KEY + "|"
            + CrashConstant.CRASH_TIMESTAMP_KEY + "|"
            + CrashConstant.CRASH_STACK_IS_DEBUG + "|"
            + CrashConstant.CRASH_STACK_KEY;
    // the form of xCrash's "Crash time"
    private static final String TIME_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSSZ";

    public void report(StackTraceElement[] mainThreadStack) {
        StringBuilder stackTrace = new StringBuilder();
        for (StackTraceElement element : mainThreadStack) {
            // Each frame becomes one "at" line, as in a Java stack trace, so that package prefixes
            // can be found in the text.
            stackTrace.append("    at ").append(element).append('\n');
        }
        RongCloudCrash crash = RongCloudCrash.getInstance();
        // The SDK type comes from which SDK prefix stands first in the built stack, and the time
        // is the moment of detection, not of the block's start.
        CrashLogCollector.onCapture(StackTraceUtil.getSDKType(stackTrace.toString()), CrashConstant.CRASH_TYPE_ANR, KEYS,
                Build.VERSION.SDK_INT,
                ABIUtil.getCurrentAbi(),
                Build.BRAND,
                Build.MODEL,
                crash.getPackageName(),
                crash.getIMVersion(),
                crash.getRTCVersion(),
                new SimpleDateFormat(TIME_FORMAT, Locale.US).format(new Date()),
                crash.isDebug(),
                stackTrace.toString());
    }
}
