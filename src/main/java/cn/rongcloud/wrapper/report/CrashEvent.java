package cn.rongcloud.wrapper.report;

/**
 * One captured crash as CrashLogCollector sends it; data is the parsed crash log.
 */
public class CrashEvent<T> {
    public String APILevel;
    public String abi;
    public String brand;
    public String crashTimestamp;
    public String foreground;
    public String model;
    /**
     * imVersion and rtcVersion come from the log's app version, split at its first ':'.
     */
    public String imVersion;
    public String rtcVersion;
    public boolean isDebug;
    public String packageName;
    public String processName;
    public String isRoot;
    public String availMem;
    public String totalMem;
    public T data;
}
