package app.evmemex;

import android.Manifest;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.work.Configuration;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.ListenableWorker;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** Background periodic scan using WorkManager. It does not touch the UI; it only
 *  saves a report to disk and, if the toggle and the permission allow, posts a
 *  notification. If consent is not granted, it does nothing. If notifications
 *  are not allowed, it does not even try. */
public class ScanWorker extends Worker {

    private static final String UNIQUE_NAME = "evmemex-periodic";
    private static final String CHANNEL_ID = "evmemex-findings";

    public ScanWorker(Context context, WorkerParameters params) {
        super(context, params);
    }

    @Override
    public ListenableWorker.Result doWork() {
        try {
            Context ctx = getApplicationContext();

            // No consent: do nothing.
            if (!Prefs.isConsentAccepted(ctx)) {
                // Returns success rather than failure, so this skipped run is not recorded as
                // failed and the periodic schedule continues.
                return ListenableWorker.Result.success();
            }

            // Run the device and network checks.
            List<Finding> all = new ArrayList<>();
            all.addAll(DeviceChecks.run(ctx));
            all.addAll(NetworkChecks.run(ctx));
            int score = ScanReport.computeScore(all);
            String verdict = ScanReport.buildVerdict(score);
            ScanReport report = new ScanReport(System.currentTimeMillis(), score, verdict, all);

            // Save locally. Optional/caught.
            try { ReportStore.save(ctx, report); } catch (Exception ignore) {}

            // Notification: only if the toggle is on and the permission is granted.
            try {
                if (Prefs.isNotifyEnabled(ctx)) {
                    boolean permitted = true;
                    // Before API 33 there is no runtime notification permission, so the toggle
                    // alone decides.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        permitted = ctx.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                                == PackageManager.PERMISSION_GRANTED;
                    }
                    if (permitted) postNotification(ctx, score, verdict);
                }
            } catch (Exception ignore) {}

            return ListenableWorker.Result.success();
        } catch (Exception e) {
            // failure() ends only this run. The periodic request stays scheduled for the next
            // interval.
            return ListenableWorker.Result.failure();
        }
    }

    void postNotification(Context ctx, int score, String verdict) {
        try {
            NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm == null) return;
            // Recreating a channel with an existing id keeps its importance, so running this
            // before every post does not undo user changes.
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    ctx.getString(R.string.notify_channel_name),
                    NotificationManager.IMPORTANCE_DEFAULT);
            channel.setDescription(ctx.getString(R.string.notify_channel_desc));
            try {
                nm.createNotificationChannel(channel);
            } catch (Exception ignore) {}

            NotificationCompat.Builder b = new NotificationCompat.Builder(ctx, CHANNEL_ID)
                    .setSmallIcon(android.R.drawable.ic_dialog_info)
                    .setContentTitle(ctx.getString(R.string.notify_title))
                    .setContentText("Score " + score + ". " + verdict)
                    .setAutoCancel(true);
            // The fixed id makes each new scan replace the previous notification instead of
            // stacking.
            nm.notify(1001, b.build());
        } catch (Exception ignore) {}
    }

    /** Initializes WorkManager and schedules the daily scan. Illegal-state guard
     *  explicit, other exceptions caught. It must never crash the app. */
    public static void ensureInitialized(Context ctx) {
        Context app = ctx.getApplicationContext();
        try {
            // Throws IllegalStateException when WorkManager is already initialized, for example by
            // its default initializer. That case is expected.
            WorkManager.initialize(app, new Configuration.Builder().build());
        } catch (IllegalStateException ignore) {
            // Already initialized: fine.
        } catch (Exception ignore) {
            // Never crash the app.
        }
        try {
            // 24 hours is the repeat interval. WorkManager decides the actual run time.
            PeriodicWorkRequest req = new PeriodicWorkRequest.Builder(
                    ScanWorker.class, 24, TimeUnit.HOURS)
                    .addTag("evmemex-periodic")
                    .build();
            WorkManager wm = WorkManager.getInstance(app);
            // KEEP leaves an already scheduled request in place, so calling this on every launch
            // does not restart the 24-hour cycle.
            wm.enqueueUniquePeriodicWork(UNIQUE_NAME, ExistingPeriodicWorkPolicy.KEEP, req);
        } catch (Exception ignore) {}
    }
}
