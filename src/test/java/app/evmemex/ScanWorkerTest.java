/*
 * Robolectric tests for the periodic scan worker, run through a test WorkManager whose work
 * executes on the calling thread. Each test sets consent and notification preferences in Prefs,
 * calls schedule() to enqueue the unique periodic work and run its first period, and may trigger
 * later periods with the test driver. Results are read back from ReportStore and from the shadow
 * NotificationManager's posted notifications.
 */
package app.evmemex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import androidx.work.Configuration;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.testing.SynchronousExecutor;
import androidx.work.testing.WorkManagerTestInitHelper;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ScanWorkerTest {

    final Context ctx = RuntimeEnvironment.getApplication();

    @Before
    public void testScheduler() {
        // This must run before any WorkManager.getInstance call; the SynchronousExecutor makes a
        // worker finish before enqueue or setPeriodDelayMet returns, so assertions can follow
        // immediately.
        WorkManagerTestInitHelper.initializeTestWorkManager(ctx,
                new Configuration.Builder().setExecutor(new SynchronousExecutor()).build());
    }

    /** Schedules the daily scan as a scan does; the test scheduler runs its first period at once. */
    WorkInfo schedule() throws Exception {
        ScanWorker.ensureInitialized(ctx);
        // The name has to match the unique work that ensureInitialized enqueues; exactly one entry
        // shows that scheduling did not duplicate it.
        List<WorkInfo> work = WorkManager.getInstance(ctx).getWorkInfosForUniqueWork("evmemex-periodic").get();
        assertEquals(1, work.size());
        return work.get(0);
    }

    List<Notification> notifications() {
        return shadowOf(ctx.getSystemService(NotificationManager.class)).getAllNotifications();
    }

    @Test
    public void withoutConsentNothingIsSaved() throws Exception {
        Prefs.setNotifyEnabled(ctx, true);
        WorkInfo w = schedule();
        // A periodic request returns to ENQUEUED after each run instead of finishing, so ENQUEUED
        // here means it ran and stays scheduled.
        WorkManagerTestInitHelper.getTestDriver(ctx).setPeriodDelayMet(w.getId());
        assertEquals(WorkInfo.State.ENQUEUED, WorkManager.getInstance(ctx).getWorkInfoById(w.getId()).get().getState());
        // Without consent neither run saves a report or posts a notification, even with
        // notifications enabled.
        assertTrue(ReportStore.list(ctx).isEmpty());
        assertTrue(notifications().isEmpty());
    }

    @Test
    public void withConsentSavesDeviceAndNetworkReportAndNotifies() throws Exception {
        Prefs.setConsentAccepted(ctx, true);
        Prefs.setNotifyEnabled(ctx, true);
        // Granting POST_NOTIFICATIONS before the first run lets that run post its notification.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        schedule();
        ScanReport r = ReportStore.loadLatest(ctx);
        assertNotNull(TestApp.find(r.findings, "device-info"));
        assertNotNull(TestApp.find(r.findings, "wifi"));
        assertEquals(1, notifications().size());
        // The notification text is built as "Score " + score + ". " + verdict from the saved
        // report.
        assertEquals("Score " + r.score + ". " + r.verdict,
                notifications().get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    @Test
    public void noNotificationWithToggleOffOrPermissionDenied() throws Exception {
        Prefs.setConsentAccepted(ctx, true);
        Prefs.setNotifyEnabled(ctx, true);
        WorkInfo w = schedule();
        // The first run saves a report even though POST_NOTIFICATIONS has not been granted yet.
        assertEquals(1, ReportStore.list(ctx).size());
        Prefs.setNotifyEnabled(ctx, false);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        WorkManagerTestInitHelper.getTestDriver(ctx).setPeriodDelayMet(w.getId());
        // Neither run notified: the first lacked the permission, the second had the toggle off.
        assertTrue(notifications().isEmpty());
    }
}
