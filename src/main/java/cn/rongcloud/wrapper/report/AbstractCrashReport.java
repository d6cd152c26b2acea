package cn.rongcloud.wrapper.report;

import java.io.File;

/**
 * Turns one crash log file into an event; T is the type of the parsed log.
 */
public abstract class AbstractCrashReport<T> {

    /**
     * Returns null when the crash log can't be read.
     */
    public abstract CrashEvent<T> generateCrashEvent(File file);

    public abstract String crashType();

    /**
     * The SDK that the stack of the last generated event belongs to, one of CrashConstant's
     * SDK_TYPE_* values.
     */
    public abstract int getSDKType();
}
