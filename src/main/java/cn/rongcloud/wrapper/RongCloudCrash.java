/*
 * Singleton entry point that configures the xCrash library for Java, native and ANR capture
 * according to RongCloudCrashConfig. It also holds state the rest of the wrapper reads: the
 * application context, the debug flag, the IM and RTC version strings and the capture callback.
 * init stores versions and context, runs initXCrash on the main thread, posting it there if called
 * from elsewhere, and schedules RongCloudCrashReportManager.handleCrashReport ten seconds later.
 * initXCrash takes effect at most once per process, because of the initialized flag. Versions not
 * passed to init are read by reflection from the SDKs' BuildConfig classes and cached once
 * non-empty.
 */
package cn.rongcloud.wrapper;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import cn.rongcloud.wrapper.callback.impl.ANRCrashCallbackImpl;
import cn.rongcloud.wrapper.callback.impl.JavaCrashCallbackImpl;
import cn.rongcloud.wrapper.callback.impl.NativeCrashCallbackImpl;
import cn.rongcloud.wrapper.capture.RongCrashCaptureCallback;
import cn.rongcloud.wrapper.report.RongCloudCrashReportManager;
import cn.rongcloud.wrapper.util.RongCloudLogger;
import cn.rongcloud.wrapper.watchdog.ANRWatchDog;
import cn.rongcloud.wrapper.watchdog.ANRWatchDogReport;
import xcrash.XCrash;

import java.lang.reflect.Field;

public final class RongCloudCrash {
    /**
     * Holder idiom: the instance is created on the first getInstance call, and JVM class
     * initialization makes that creation thread-safe.
     */
    private static final class RongCloudCrashHolder {
        @SuppressLint("StaticFieldLeak")
        private static final RongCloudCrash INSTANCE = new RongCloudCrash();
    }

    /**
     * Null until init passes both the master switch and the null-context check.
     */
    private Context globalContext;
    private boolean debug = false;
    /**
     * Placeholder count and size in KB, passed unchanged to xCrash's InitParameters.
     */
    private static final int PLACE_HOLDER_COUNT_MAX = 3;
    private static final int PLACE_HOLDER_SIZE_KB = 512;
    /**
     * Shared limit for xCrash's Java, native and ANR log counts and for the dump-all-threads
     * counts.
     */
    private static final int MAX_COUNT = 10;
    // crash sdk将native、java等数据都存储在这个路径下
    private static final String CRASH_STORAGE_PATH = "/rongcloud/tombstones";
    /**
     * Regular expressions matched against thread names for xCrash's Java dump-all-threads
     * whitelist; the native list below works the same way.
     */
    private static final String[] JAVA_DUMP_ALL_THREAD_WHITE_LIST = {"^main$", "^Binder:.*", ".*Finalizer.*"};
    private static final String[] NATIVE_DUMP_ALL_THREAD_WHITE_LIST = {"^Signal Catcher$", "^Jit thread pool$", ".*(R|r)ender.*", ".*Chrome.*"};
    private static final long REPORT_CRASH_DELAY_MILLIS = 10000L;//10秒
    /**
     * These BuildConfig classes are only resolved at run time, so either SDK may be absent from
     * the app.
     */
    private static final String RTC_SDK_BUILD_CONFIG_CLASS_NAME = "cn.rongcloud.rtclib.BuildConfig";
    private static final String IM_SDK_BUILD_CONFIG_CLASS_NAME = "io.rong.libcore.BuildConfig";
    private static final String SDK_VERSION_NAME_FIELD_NAME = "VERSION_NAME";

    /**
     * Cached versions; they are overwritten only by non-empty values from init or from reflection.
     */
    private String imVersion;
    private String rtcVersion;

    /**
     * Returns the cache if it is set; otherwise tries reflection. If reflection yields "", the
     * field is left as it was, so the result is null when nothing was ever found, and init then
     * formats e.g. "null:null".
     */
    public String getIMVersion() {
        if (!TextUtils.isEmpty(imVersion)) {
            return imVersion;
        }
        String imVersion = getFieldValByReflect(IM_SDK_BUILD_CONFIG_CLASS_NAME, SDK_VERSION_NAME_FIELD_NAME);
        if (!TextUtils.isEmpty(imVersion)) {
            this.imVersion = imVersion;
        }
        return this.imVersion;
    }

    /**
     * May be null, in which case CrashLogCollector drops captured events.
     */
    private  RongCrashCaptureCallback crashCaptureCallback;


    public void setCrashCaptureCallback(RongCrashCaptureCallback crashCaptureCallback) {
        this.crashCaptureCallback = crashCaptureCallback;
    }

    public RongCrashCaptureCallback getCrashCaptureCallback() {
        return crashCaptureCallback;
    }

    /**
     * Reads a public static String field. Any failure, such as a missing class or field, a
     * non-static field or a non-String value, is swallowed and gives "".
     */
    private String getFieldValByReflect(String className, String fieldName) {
        try {
            Class<?> clazz = Class.forName(className);
            Field field = clazz.getField(fieldName);
            return (String) field.get(null);
        } catch (Exception e) {

        }
        return "";
    }

    public String getRTCVersion() {
        if (!TextUtils.isEmpty(rtcVersion)) {
            return rtcVersion;
        }
        String rongRTCVersion = getFieldValByReflect(RTC_SDK_BUILD_CONFIG_CLASS_NAME, SDK_VERSION_NAME_FIELD_NAME);
        if (!TextUtils.isEmpty(rongRTCVersion)) {
            this.rtcVersion = rongRTCVersion;
        }
        return this.rtcVersion;
    }

    /**
     * Only read and written inside initXCrash, which always runs on the main thread.
     */
    private boolean initialized = false;
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Created only when xCrash's own ANR handler is disabled.
     */
    private ANRWatchDog anrWatchDog;

    public static RongCloudCrash getInstance() {
        return RongCloudCrashHolder.INSTANCE;
    }

    public Context getGlobalContext() {
        return globalContext;
    }

    public boolean isDebug() {
        return debug;
    }

    /**
     * Returns "" before a successful init.
     */
    public String getPackageName() {
        Context context = getGlobalContext();
        if (context != null) {
            return context.getPackageName();
        }
        return "";
    }


    public void init(Context context) {
        init(context, "", "");
    }

    /**
     * The callback is stored after init returns, so it is kept even when init bails out early
     * because catching is disabled or the context is null.
     */
    public void init(Context context, RongCrashCaptureCallback crashCaptureCallback) {
        init(context, "", "");
        this.crashCaptureCallback = crashCaptureCallback;
    }

    /**
     * Synchronized to serialize concurrent callers. Every call that passes the checks schedules
     * another delayed handleCrashReport, even though xCrash itself is set up only once.
     */
    public synchronized void init(Context context, String imVersion, String rtcVersion) {
        if (!RongCloudCrashConfig.getInstance().isAllowCrashCatch()) {
            RongCloudLogger.d("init # RongCloudCrashConfig disAllowCrashCatch just return !");
            return;
        }
        // Versions are stored before the context check, so they survive a call with a null
        // context.
        if (!TextUtils.isEmpty(imVersion)) {
            this.imVersion = imVersion;
        }
        if (!TextUtils.isEmpty(rtcVersion)) {
            this.rtcVersion = rtcVersion;
        }
        // IM_SDK_Version:RTC_SDK_Version
        final String sdkVersion = String.format("%s:%s", getIMVersion(), getRTCVersion());
        if (context == null) {
            RongCloudLogger.d("context is null !");
            return;
        }
        // Debug mode means the app's own FLAG_DEBUGGABLE bit is set, not the build type of this
        // library.
        debug = (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        this.globalContext = context;
        // 在主线程中初始化 XCrash
        if (Looper.myLooper() == Looper.getMainLooper()) {
            initXCrash(context, sdkVersion);
        } else {
            // The posted task still goes through the initialized check, so repeated init calls
            // from background threads cannot set xCrash up twice.
            mainHandler.post(() -> initXCrash(context, sdkVersion));
        }
        // 延迟上送Crash
        mainHandler.postDelayed(RongCloudCrashReportManager::handleCrashReport, REPORT_CRASH_DELAY_MILLIS);
    }

    /**
     * Config flags are read when this runs, so with a posted call any config change made before
     * the post executes still applies.
     */
    private void initXCrash(Context context, String sdkVersion) {
        if (initialized) {
            RongCloudLogger.d("xCrash SDK only init once!!!");
            return;
        }
        RongCloudLogger.d("xCrash SDK init: start");
        // The app version handed to xCrash is the "IM:RTC" pair built in init.
        final XCrash.InitParameters initParameters = new XCrash.InitParameters()
                .setAppVersion(sdkVersion);
        // java
        if (RongCloudCrashConfig.getInstance().isAllowJavaCrashCatch()) {
            RongCloudLogger.d("RongCloudCrashConfig enableJavaCrashHandler");
            initParameters
                    .setJavaRethrow(true)
                    .enableJavaCrashHandler()
                    .setJavaLogCountMax(MAX_COUNT)
                    .setJavaDumpAllThreadsWhiteList(JAVA_DUMP_ALL_THREAD_WHITE_LIST)
                    .setJavaDumpAllThreadsCountMax(MAX_COUNT)
                    .setJavaCallback(new JavaCrashCallbackImpl());
        } else {
            initParameters.disableJavaCrashHandler();
            RongCloudLogger.d("RongCloudCrashConfig disableJavaCrashHandler");
        }
        // native
        if (RongCloudCrashConfig.getInstance().isAllowNativeCrashCatch()) {
            RongCloudLogger.d("RongCloudCrashConfig enableNativeCrashHandler");
            initParameters
                    .setNativeRethrow(true)
                    .enableNativeCrashHandler()
                    .setNativeLogCountMax(MAX_COUNT)
                    .setNativeDumpAllThreadsWhiteList(NATIVE_DUMP_ALL_THREAD_WHITE_LIST)
                    .setNativeDumpAllThreadsCountMax(MAX_COUNT)
                    .setNativeCallback(new NativeCrashCallbackImpl());
        } else {
            initParameters.disableNativeCrashHandler();
            RongCloudLogger.d("RongCloudCrashConfig disableNativeCrashHandler");
        }
        // anr
        if (RongCloudCrashConfig.getInstance().isAllowANRCatch()) {
            initParameters
                    .setAnrRethrow(true)
                    .enableAnrCrashHandler()
                    .setAnrLogCountMax(MAX_COUNT)
                    .setAnrCallback(new ANRCrashCallbackImpl());
            RongCloudLogger.d("RongCloudCrashConfig enableAnrCrashHandler");
        } else {
            // With the default allowANRCatch of false, this branch runs and the wrapper's own
            // ANRWatchDog collects ANRs instead of xCrash.
            initParameters.disableAnrCrashHandler();
            RongCloudLogger.d("RongCloudCrashConfig disableAnrCrashHandler And Start ANRWatchDog...");
            // 启动内置 抓取ANR Log的机制
            anrWatchDog = new ANRWatchDog(new ANRWatchDogReport(), context);
            anrWatchDog.start();
        }

        // Logs go under the app's internal files directory, e.g. <filesDir>/rongcloud/tombstones.
        initParameters.setPlaceholderCountMax(PLACE_HOLDER_COUNT_MAX)
                .setPlaceholderSizeKb(PLACE_HOLDER_SIZE_KB)
                .setLogDir(context.getFilesDir() + CRASH_STORAGE_PATH);

        XCrash.init(context, initParameters);
        // Set only after XCrash.init returns; if it throws, the flag stays false and a later call
        // can retry.
        initialized = true;

        RongCloudLogger.d("xCrash SDK init: end");
    }

}
