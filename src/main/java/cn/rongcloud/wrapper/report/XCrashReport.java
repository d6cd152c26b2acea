/*
 * Turns one xCrash log file into a CrashEvent. TombstoneParser reads the file into a key-to-value
 * map, device and app fields are copied out of that map, and the map itself becomes the event's
 * data. generateCrashEvent also stores the crash's stack, so getSDKType answers for the last event
 * built and must follow it.
 */
package cn.rongcloud.wrapper.report;

import cn.rongcloud.wrapper.RongCloudCrash;
import cn.rongcloud.wrapper.util.RongCloudLogger;
import cn.rongcloud.wrapper.util.StackTraceUtil;
import xcrash.TombstoneParser;

import java.io.File;
import java.io.IOException;
import java.util.Map;

/**
 * Reads a crash log that xCrash wrote, of the crash type it is made with.
 */
public class XCrashReport extends AbstractCrashReport<Map<String, String>> {
    private final String crashType;
    private String stackTrace;

    public XCrashReport(String crashType) {
        this.crashType = crashType;
    }

    @Override
    public CrashEvent<Map<String, String>> generateCrashEvent(File file) {
        Map<String, String> log;
        try {
            log = TombstoneParser.parse(file);
        } catch (IOException e) {
            RongCloudLogger.d("parse crash log failed: " + e);
            // No event is built and the stored stack keeps its earlier value.
            return null;
        }
        CrashEvent<Map<String, String>> crashEvent = new CrashEvent<>();
        crashEvent.data = log;
        crashEvent.APILevel = log.get(TombstoneParser.keyApiLevel);
        crashEvent.abi = log.get(TombstoneParser.keyAbi);
        crashEvent.brand = log.get(TombstoneParser.keyBrand);
        crashEvent.crashTimestamp = log.get(TombstoneParser.keyCrashTime);
        crashEvent.foreground = log.get(TombstoneParser.keyForeground);
        crashEvent.model = log.get(TombstoneParser.keyModel);
        // init writes the app version as IM_SDK_Version:RTC_SDK_Version
        String[] versions = String.valueOf(log.get(TombstoneParser.keyAppVersion)).split(":", 2);
        crashEvent.imVersion = versions[0];
        // A value without a colon, such as "5.1.0", leaves the RTC version empty rather than null.
        crashEvent.rtcVersion = versions.length > 1 ? versions[1] : "";
        // Taken from the running instance at report time, not from the log.
        crashEvent.isDebug = RongCloudCrash.getInstance().isDebug();
        crashEvent.packageName = log.get(TombstoneParser.keyAppId);
        crashEvent.processName = log.get(TombstoneParser.keyProcessName);
        crashEvent.isRoot = log.get(TombstoneParser.keyRooted);
        String memoryInfo = log.get(TombstoneParser.keyMemoryInfo);
        crashEvent.availMem = getMemoryValue(memoryInfo, "MemAvailable:");
        crashEvent.totalMem = getMemoryValue(memoryInfo, "MemTotal:");
        // Kept so that getSDKType can judge which SDK the stack belongs to.
        stackTrace = StackTraceUtil.getStackTrace(crashEvent);
        return crashEvent;
    }

    @Override
    public String crashType() {
        return crashType;
    }

    @Override
    public int getSDKType() {
        return StackTraceUtil.getSDKType(stackTrace);
    }

    /**
     * Returns the rest of the first line whose trimmed text starts with name, trimmed again; "
     * MemTotal:  4000 kB" gives "4000 kB". Missing info becomes "null" and no match gives "".
     */
    private static String getMemoryValue(String memoryInfo, String name) {
        for (String line : String.valueOf(memoryInfo).split("\n")) {
            if (line.trim().startsWith(name)) {
                return line.trim().substring(name.length()).trim();
            }
        }
        return "";
    }
}
