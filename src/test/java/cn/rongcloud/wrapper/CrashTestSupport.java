/*
 * Writes crash logs in xCrash's text form and records each callback call as an array of SDK type,
 * crash type, keys and values, which the tests read by index.
 */
package cn.rongcloud.wrapper;

import cn.rongcloud.wrapper.capture.RongCrashCaptureCallback;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Writes crash logs in xCrash's format and records the calls that reach the caller's callback.
 */
final class CrashTestSupport implements RongCrashCaptureCallback {
    /**
     * A copy-on-write list, since calls may arrive from the report executor or a crashing thread
     * while the test thread reads.
     */
    final List<Object[]> calls = new CopyOnWriteArrayList<>();
    /**
     * Numbers each log so that file names stay unique within a run.
     */
    private static int logCount;

    @Override
    public void onCapture(int sdkType, String type, String keys, Object... values) {
        calls.add(new Object[]{sdkType, type, keys, values});
    }

    static File writeLog(File dir, String crashType, String body) throws IOException {
        dir.mkdirs();
        // Count 1 and type native give
        // tombstone_00000000000000000001_5.1.0:5.2.0__test.native.xcrash.
        File log = new File(dir, String.format("tombstone_%020d_5.1.0:5.2.0__test.%s.xcrash", ++logCount, crashType));
        // Header fields that TombstoneParser reads, with the app version in the IM:RTC form.
        String header = "*** *** *** *** *** *** *** *** *** *** *** *** *** *** *** ***\n"
                + "Tombstone maker: 'xCrash 3.1.0'\n"
                + "Crash type: '" + crashType + "'\n"
                + "Crash time: '2026-12-12T08:00:00.000+0000'\n"
                + "App ID: 'cn.rongcloud.test'\n"
                + "App version: '5.1.0:5.2.0'\n"
                + "API level: '35'\n"
                + "ABI: 'arm64'\n"
                + "pid: 100, tid: 100, name: main  >>> cn.rongcloud.test <<<\n\n";
        Files.write(log.toPath(), (header + body).getBytes(StandardCharsets.UTF_8));
        return log;
    }
}
