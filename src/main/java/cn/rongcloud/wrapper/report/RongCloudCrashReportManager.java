package cn.rongcloud.wrapper.report;

import cn.rongcloud.wrapper.CrashConstant;
import cn.rongcloud.wrapper.CrashLogCollector;
import xcrash.TombstoneManager;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class RongCloudCrashReportManager {
    /**
     * A single thread, so the logs of an earlier run go out one at a time: Java, then native, then
     * ANR.
     */
    private static final ExecutorService REPORT_EXECUTOR = Executors.newSingleThreadExecutor();

    private RongCloudCrashReportManager() {

    }

    /**
     * Reports, off the main thread, every crash log that xCrash holds, left by an earlier run.
     */
    public static void handleCrashReport() {
        REPORT_EXECUTOR.execute(() -> {
            report(TombstoneManager.getJavaTombstones(), CrashConstant.CRASH_TYPE_JAVA);
            report(TombstoneManager.getNativeTombstones(), CrashConstant.CRASH_TYPE_NATIVE);
            report(TombstoneManager.getAnrTombstones(), CrashConstant.CRASH_TYPE_ANR);
        });
    }

    private static void report(File[] logs, String crashType) {
        for (File log : logs) {
            // Each log gets its own report, since XCrashReport keeps the stack of the last log it
            // parsed.
            report(log, new XCrashReport(crashType));
        }
    }

    /**
     * Hands the log to the collector, then deletes it so that it is sent only once.
     */
    public static void report(File log, AbstractCrashReport<?> crashReport) {
        CrashLogCollector.onCapture(log, crashReport);
        // Deleted after the collector returns, whatever it did with the log, so a log that can't
        // be parsed is not tried again.
        TombstoneManager.deleteTombstone(log);
    }
}
