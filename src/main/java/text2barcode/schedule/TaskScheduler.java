package text2barcode.schedule;

import java.util.Timer;
import java.util.TimerTask;

import text2barcode.events.Events;
import text2barcode.update.UpdateChecker;
import text2barcode.update.UpdateInfo;
import text2barcode.utils.Log;
import zaldetra.schedule.AdvertisingTask;
import zaldetra.schedule.LicenseTask;

/** Runs the periodic tasks on a daemon timer: at start, then every few hours. */
public class TaskScheduler {
    private static final long PERIOD_MS = 6 * 60 * 60 * 1000L;
    private Timer timer;

    public synchronized void start() {
        timer = new Timer("TaskScheduler", true);
        timer.schedule(new LicenseTask(), 0, PERIOD_MS);
        timer.schedule(new AdvertisingTask(), 0, PERIOD_MS);
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                checkUpdate();
            }
        }, 0, PERIOD_MS);
    }

    /** Stops the timer; nothing happens when it never started. */
    public synchronized void cancel() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    /** Announces a newer version in the window; a failed check is only logged. */
    private static void checkUpdate() {
        try {
            UpdateInfo info = UpdateChecker.check().sync();
            if (info != null) {
                Events.notifyAppMessage(info.title + ": " + info.latestVersion);
            }
        } catch (Exception e) {
            Log.d("TaskScheduler.checkUpdate: %s", e);
        }
    }
}
