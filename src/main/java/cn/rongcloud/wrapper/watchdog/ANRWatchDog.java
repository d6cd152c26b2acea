package cn.rongcloud.wrapper.watchdog;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * Posts a tick to the main thread every period; a tick that has not run by the next check means
 * the main thread is blocked, which is reported once until the main thread runs again.
 */
public class ANRWatchDog extends Thread {
    private static final long CHECK_INTERVAL_MILLIS = 5000L;

    private final ANRWatchDogReport anrWatchDogReport;
    private final Looper mainLooper;
    private final Handler mainHandler;
    private volatile boolean ticked;
    private final Runnable ticker = () -> ticked = true;

    public ANRWatchDog(ANRWatchDogReport anrWatchDogReport, Context context) {
        super("RongCloudANRWatchDog");
        // A daemon thread never keeps the process alive.
        setDaemon(true);
        this.anrWatchDogReport = anrWatchDogReport;
        this.mainLooper = context.getMainLooper();
        this.mainHandler = new Handler(mainLooper);
    }

    @Override
    public void run() {
        boolean reported = false;
        while (!isInterrupted()) {
            // Cleared before posting so that only a tick from this period counts.
            ticked = false;
            mainHandler.post(ticker);
            try {
                Thread.sleep(CHECK_INTERVAL_MILLIS);
            } catch (InterruptedException e) {
                // An interrupt ends the watchdog.
                return;
            }
            if (ticked) {
                // The main thread ran, so a later block is reported again.
                reported = false;
            } else if (!reported) {
                reported = true;
                // The main thread has gone a full period without running the tick, so this stack
                // is taken while it is still blocked.
                anrWatchDogReport.report(mainLooper.getThread().getStackTrace());
            }
        }
    }
}
