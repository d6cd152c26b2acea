/*
 * Constant values shared by the crash wrapper: tags naming the Java, native and ANR crash types,
 * package-name prefixes of the RTC and IM SDKs, SDK type codes, and key names for crash payload
 * fields.
 */
package cn.rongcloud.wrapper;

public interface CrashConstant {
    String CRASH_TYPE_JAVA = "L-crash_java-S";
    String CRASH_TYPE_NATIVE = "L-crash_native-S";
    String CRASH_TYPE_ANR = "L-crash_anr-S";
    String CRASH_UUID = "crash_uuid";
    String RTC_SDK_PACKAGE_NAME_PREFIX = "cn.rongcloud";
    String IM_SDK_PACKAGE_NAME_PREFIX = "io.rong";
    /**
     * Integer SDK type codes; CrashLogCollector passes the value from the report's getSDKType() as
     * the first argument to the capture callback.
     */
    int SDK_TYPE_OTHER = 0;
    int SDK_TYPE_IM = 1;
    int SDK_TYPE_RTC = 2;
    String CRASH_STACK_KEY = "stacks";
    String CRASH_APP_NAME = "appName";
    String CRASH_STACK_IS_DEBUG = "isDebug";
    String CRASH_TIMESTAMP_KEY = "crashTimestamp";
    String CRASH_IM_SDK_VERSION_KEY = "imVersion";
    String CRASH_RTC_SDK_VERSION_KEY = "rtcVersion";
}
