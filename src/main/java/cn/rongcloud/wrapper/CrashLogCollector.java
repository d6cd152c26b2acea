/*
 * Turns a crash log file into a flat list of field values and hands it to the capture callback
 * registered on RongCloudCrash. The report object parses the file into a CrashEvent,
 * StackTraceUtil renders its stack, and the values are sent together with a pipe-separated key
 * string in the same order. Any missing input, unparsable file or empty stack ends the call
 * quietly with nothing delivered.
 */
package cn.rongcloud.wrapper;

import android.text.TextUtils;

import cn.rongcloud.wrapper.capture.RongCrashCaptureCallback;
import cn.rongcloud.wrapper.report.AbstractCrashReport;
import cn.rongcloud.wrapper.report.CrashEvent;
import cn.rongcloud.wrapper.util.ABIUtil;
import cn.rongcloud.wrapper.util.StackTraceUtil;

import java.io.File;

public class CrashLogCollector {

    /**
     * Only static methods exist, so instances are never needed.
     */
    private CrashLogCollector() {

    }

    /**
     * Returns early when the file is null or absent, when the report is null, when it produces no
     * event, or when the rendered stack is empty, so the callback only ever sees events that have
     * a stack text.
     */
    public static <T> void onCapture(File file, AbstractCrashReport<T> crashReport) {
        if (file == null || !file.exists() || crashReport == null) {
            return;
        }
        CrashEvent<T> crashEvent = crashReport.generateCrashEvent(file);
        if (crashEvent == null) {
            return;
        }
        String stackTrace = StackTraceUtil.getStackTrace(crashEvent);
        if (TextUtils.isEmpty(stackTrace)) {
            return;
        }
        // The order here must match the key string below entry by entry, because the callback
        // receives the keys and values separately.
        Object[] objects = new Object[]{
                crashEvent.APILevel,
                fixAbi(crashEvent.abi),
                crashEvent.brand,
                crashEvent.crashTimestamp,
                crashEvent.foreground,
                crashEvent.model,
                crashEvent.imVersion,
                crashEvent.rtcVersion,
                crashEvent.isDebug,
                crashEvent.packageName,
                crashEvent.processName,
                crashEvent.isRoot,
                crashEvent.availMem,
                crashEvent.totalMem,
                stackTrace
        };
        // Fifteen keys for fifteen values; note that the event's packageName is sent under the key
        // "appName", and the stack text goes last under "stacks".
        final String keys = "APILevel|abi|brand|crashTimestamp|foreground|model|imVersion|rtcVersion|isDebug|appName|processName|isRoot|availMem|totalMem|stacks";
        onCapture(crashReport.getSDKType(), crashReport.crashType(), keys, objects);
    }

    /**
     * Looks up the callback on each call; if none has been set, the values are dropped without
     * error.
     */
    public static void onCapture(int sdkType,String type, String keys, Object... values) {
        RongCrashCaptureCallback crashCaptureCallback = RongCloudCrash.getInstance().getCrashCaptureCallback();
        if (crashCaptureCallback != null) {
            crashCaptureCallback.onCapture(sdkType,type, keys, values);
        }
    }

    /**
     * Treats both an empty value and the literal text "null" as missing, and then substitutes the
     * ABI reported by ABIUtil for the running process.
     */
    private static String fixAbi(String abi) {
        if (TextUtils.isEmpty(abi) || "null".equals(abi)) {
            return ABIUtil.getCurrentAbi();
        }
        return abi;
    }

}
