/*
 * Process-wide switches that decide what RongCloudCrash sets up: a master switch plus separate
 * Java, native and ANR flags. Setters return the same instance for chaining. The master switch is
 * checked at the start of init, and the per-type flags when initXCrash runs, which happens once,
 * so changes have to be made before that point to take effect.
 */
package cn.rongcloud.wrapper;

import android.annotation.SuppressLint;

public final class RongCloudCrashConfig {

    /**
     * Same lazy holder idiom as RongCloudCrash; the instance exists from the first getInstance
     * call.
     */
    private static final class RongCloudCrashConfigHolder {
        @SuppressLint("StaticFieldLeak")
        private static final RongCloudCrashConfig INSTANCE = new RongCloudCrashConfig();
    }


    /**
     * When false, init returns before storing the context, the versions or the debug flag, and
     * before scheduling any report.
     */
    private boolean allowCrashCatch = true;
    private boolean allowJavaCrashCatch = true;
    private boolean allowNativeCrashCatch = true;
    /**
     * Off by default, which makes RongCloudCrash start its ANRWatchDog rather than xCrash's ANR
     * handler.
     */
    private boolean allowANRCatch = false;

    /**
     * 是否要允许捕获崩溃信息,如果设置false abort后续所有方法
     */
    public RongCloudCrashConfig setAllowCrashCatch(boolean allowCrashCatch) {
        // Returning this lets calls be chained, e.g.
        // getInstance().setAllowCrashCatch(true).setAllowANRCatch(true).
        this.allowCrashCatch = allowCrashCatch;
        return this;
    }

    public boolean isAllowCrashCatch() {
        return allowCrashCatch;
    }

    /**
     * 是否要允许捕获上捕获Java层崩溃信息
     */
    public RongCloudCrashConfig setAllowJavaCrashCatch(boolean allowJavaCrashCatch) {
        this.allowJavaCrashCatch = allowJavaCrashCatch;
        return this;
    }

    public boolean isAllowJavaCrashCatch() {
        return allowJavaCrashCatch;
    }

    /**
     * 是否要允许捕获上捕获native层崩溃信息
     */
    public RongCloudCrashConfig setAllowNativeCrashCatch(boolean allowNativeCrashCatch) {
        this.allowNativeCrashCatch = allowNativeCrashCatch;
        return this;
    }

    public boolean isAllowNativeCrashCatch() {
        return allowNativeCrashCatch;
    }

    /**
     * 是否要允许捕获上捕获ANR信息
     */
    public RongCloudCrashConfig setAllowANRCatch(boolean allowANRCatch) {
        this.allowANRCatch = allowANRCatch;
        return this;
    }

    public boolean isAllowANRCatch() {
        return allowANRCatch;
    }


    public static RongCloudCrashConfig getInstance() {

        return RongCloudCrashConfigHolder.INSTANCE;
    }


}
