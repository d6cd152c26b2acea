/*
 * Receives xCrash's notice of a new Java crash log and hands that file, read as a Java report, to
 * the report manager, which sends and then deletes it.
 */
package cn.rongcloud.wrapper.callback.impl;

import cn.rongcloud.wrapper.CrashConstant;
import cn.rongcloud.wrapper.report.RongCloudCrashReportManager;
import cn.rongcloud.wrapper.report.XCrashReport;
import xcrash.ICrashCallback;

import java.io.File;

public class JavaCrashCallbackImpl implements ICrashCallback {

    @Override
    public void onCrash(String logPath, String emergency) {
        RongCloudCrashReportManager.report(new File(logPath), new XCrashReport(CrashConstant.CRASH_TYPE_JAVA));
    }
}
