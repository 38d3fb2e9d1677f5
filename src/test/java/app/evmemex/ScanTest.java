/*
 * Runs a whole scan through MainActivity with a test WorkManager on a synchronous executor. The
 * first click, without consent, must only toast and save nothing. After consent and the inventory
 * toggle, a scan must give findings from each scanner and update the ring, verdict and status. It
 * must also save a report and a baseline and leave the unique periodic work enqueued. The second
 * test checks the watchlist's toggle-off and no-match paths.
 */
package app.evmemex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;

import androidx.work.Configuration;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.testing.SynchronousExecutor;
import androidx.work.testing.WorkManagerTestInitHelper;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ScanTest {

    final Context ctx = RuntimeEnvironment.getApplication();

    @Test
    public void runScanNeedsConsentThenRunsAllScannersAndSchedulesDailyScan() throws Exception {
        // The synchronous executor runs enqueued work inline, so the periodic work's first run
        // saves its report during the test.
        WorkManagerTestInitHelper.initializeTestWorkManager(ctx,
                new Configuration.Builder().setExecutor(new SynchronousExecutor()).build());
        // An installed package with one signature and no installer. The scan is expected to flag
        // it as sideloaded, produce the listed watchlist entry for it, and record it in the
        // baseline.
        PackageInfo whatsapp = new PackageInfo();
        whatsapp.packageName = "com.whatsapp";
        whatsapp.signingInfo = Shadow.newInstanceOf(SigningInfo.class);
        shadowOf(whatsapp.signingInfo).setSignatures(new Signature[] {new Signature("0a0b")});
        shadowOf(ctx.getPackageManager()).installPackage(whatsapp);

        MainActivity a = TestApp.start();
        a.runScanBtn.performClick();
        TestApp.settle(a.executor);
        // Without consent the scan stops at the toast and no report is stored.
        assertEquals(ctx.getString(R.string.need_consent), ShadowToast.getTextOfLatestToast());
        assertTrue(ReportStore.list(ctx).isEmpty());

        a.consentCheck.performClick();
        a.inventoryToggle.performClick();
        // Settling lets the consent and toggle writes land before the scan reads them.
        TestApp.settle(a.executor);
        a.runScanBtn.performClick();
        TestApp.settle(a.executor);

        List<Finding> found = a.currentFindings;
        for (String id : new String[] {"device-info", "apps-summary", "sideload-com.whatsapp", "a11y-none",
                "wifi", "kev-summary", "kev-CVE-2019-3568"}) {
            assertNotNull(id, TestApp.find(found, id));
        }
        // No filter is active, so the list shows every finding.
        assertEquals(found.size(), a.findingsList.getAdapter().getItemCount());
        int score = ScanReport.computeScore(found);
        assertEquals(String.valueOf(score), a.scoreRing.getText().toString());
        assertEquals(ScanReport.buildVerdict(score) + " (Score " + score + ")", a.verdictEl.getText().toString());
        assertEquals(ctx.getString(R.string.status_done), a.statusEl.getText().toString());
        // The daily work runs once when enqueued and saves its own report beside the scan's.
        boolean saved = false;
        // The OR accumulates over all saved reports and looks for one with the same count and
        // score as the scan.
        for (ReportStore.ReportMeta m : ReportStore.list(ctx)) saved |= m.count == found.size() && m.score == score;
        assertTrue(saved);
        assertTrue(ReportStore.loadBaseline(ctx).containsKey("com.whatsapp"));
        List<WorkInfo> work = WorkManager.getInstance(ctx).getWorkInfosForUniqueWork("evmemex-periodic").get();
        // After its run, periodic work returns to ENQUEUED for the next period.
        assertEquals(WorkInfo.State.ENQUEUED, work.get(0).getState());
    }

    @Test
    public void watchlistWithoutMatchOrWithToggleOff() {
        KevMatcher.clearCache();
        // Toggle off gives a single kev-skipped finding, and the cache stays null, so no catalogue
        // was loaded.
        List<Finding> skipped = KevMatcher.run(ctx, false);
        assertEquals(1, skipped.size());
        assertEquals("kev-skipped", skipped.get(0).id);
        assertNull(KevMatcher.cache);
        // With the toggle on and the cache cleared, the run loads the catalogue and, with nothing
        // matching here, reports kev-none.
        assertNotNull(TestApp.find(KevMatcher.run(ctx, true), "kev-none"));
    }
}
