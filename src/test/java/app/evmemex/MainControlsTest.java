/*
 * Exercises MainActivity's controls: consent and toggles saved in Prefs, the notification
 * permission flow, the severity filters, expanding a finding row, export through the FileProvider,
 * and the crash banner. saveReport stores a report with one finding per severity plus a second OK,
 * so the OK filter gives a different row count than the others. Each MainActivity started
 * afterwards loads that report. Clicks that save on the activity's executor are followed by
 * TestApp.settle before Prefs or stored state are read.
 */
package app.evmemex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainControlsTest {

    final Context ctx = RuntimeEnvironment.getApplication();
    static final String[] SEVERITIES = {"CRITICAL", "HIGH", "MEDIUM", "LOW", "OK"};

    ScanReport saveReport() throws Exception {
        List<Finding> list = new ArrayList<>();
        // Id and severity are the severity name, with meaning "Means X" and action "Do X", so an
        // expanded row's text can be predicted.
        for (String s : SEVERITIES) list.add(new Finding(s, "Title " + s, s, "", "Means " + s, "Do " + s));
        list.add(new Finding("OK2", "Second OK", "OK", "", "", ""));
        // The score is computed from the same list, so the stored report is consistent with its
        // findings.
        ScanReport r = new ScanReport(1000L, ScanReport.computeScore(list), "V", list);
        ReportStore.save(ctx, r);
        return r;
    }

    static View row(MainActivity a, int i) {
        // Idling the main looper lets the RecyclerView lay out pending changes; without it the row
        // fetched could be missing or stale.
        shadowOf(Looper.getMainLooper()).idle();
        return a.findingsList.getChildAt(i);
    }

    @Test
    public void consentAndTogglesAreSavedAndRestored() throws Exception {
        // Set before start, so a checked usage toggle shows the state came from Prefs.
        Prefs.setUsageEnabled(ctx, true);
        MainActivity a = TestApp.start();
        assertTrue(a.usageToggle.isChecked());
        assertFalse(a.consentCheck.isChecked());
        // Both clicks save on the executor, which is why settle must run before Prefs are read.
        a.consentCheck.performClick();
        a.inventoryToggle.performClick();
        TestApp.settle(a.executor);
        assertTrue(Prefs.isConsentAccepted(ctx));
        assertTrue(Prefs.isInventoryEnabled(ctx));
        assertTrue(Prefs.isUsageEnabled(ctx));

        MainActivity again = TestApp.start();
        assertTrue(again.consentCheck.isChecked());
        assertTrue(again.inventoryToggle.isChecked());
        assertTrue(again.usageToggle.isChecked());
        // Notifications were never enabled, so the toggle restores as off.
        assertFalse(again.notifyToggle.isChecked());
    }

    @Test
    public void notificationsAskForPermissionAndStayOffWhenDenied() throws Exception {
        MainActivity a = TestApp.start();
        a.notifyToggle.performClick();
        // Clicking the toggle requests POST_NOTIFICATIONS. The test then delivers the result
        // itself with REQ_NOTIFY, since no dialog answers under Robolectric.
        String[] asked = shadowOf(a).getLastRequestedPermission().requestedPermissions;
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, asked[0]);
        a.onRequestPermissionsResult(MainActivity.REQ_NOTIFY, asked, new int[] {PackageManager.PERMISSION_DENIED});
        TestApp.settle(a.executor);
        assertFalse(a.notifyToggle.isChecked());
        assertEquals("Notifications stay off.", ShadowToast.getTextOfLatestToast());
        assertFalse(Prefs.isNotifyEnabled(ctx));

        a.notifyToggle.performClick();
        // The permission is granted on the application before the GRANTED result is delivered, so
        // the granted state and the delivered result agree.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked);
        a.onRequestPermissionsResult(MainActivity.REQ_NOTIFY, asked, new int[] {PackageManager.PERMISSION_GRANTED});
        TestApp.settle(a.executor);
        assertTrue(a.notifyToggle.isChecked());
        assertTrue(Prefs.isNotifyEnabled(ctx));
    }

    @Test
    public void filterButtonsShowOneSeverityAndAllShowsEvery() throws Exception {
        saveReport();
        MainActivity a = TestApp.start();
        int[] buttons = {R.id.filterCriticalBtn, R.id.filterHighBtn, R.id.filterMediumBtn, R.id.filterLowBtn, R.id.filterOkBtn};
        for (int i = 0; i < buttons.length; i++) {
            a.findViewById(buttons[i]).performClick();
            int rows = a.findingsList.getAdapter().getItemCount();
            // Index 4 is OK, which has two findings; every other severity has one.
            assertEquals(i == 4 ? 2 : 1, rows);
            for (int r = 0; r < rows; r++) {
                TextView badge = row(a, r).findViewById(R.id.severityBadgeEl);
                assertEquals(SEVERITIES[i], badge.getText().toString());
            }
        }
        // "All" removes the filter and shows all six findings.
        a.findViewById(R.id.filterAllBtn).performClick();
        assertEquals(6, a.findingsList.getAdapter().getItemCount());
    }

    @Test
    public void tappingARowShowsAndHidesItsMeaningAndAction() throws Exception {
        saveReport();
        MainActivity a = TestApp.start();
        // Row 1 is the HIGH finding. One tap expands it and shows meaning and action, row 0 stays
        // collapsed, and a second tap collapses row 1 again.
        row(a, 1).performClick();
        TextView extra = row(a, 1).findViewById(R.id.findingExtraEl);
        assertEquals(View.VISIBLE, extra.getVisibility());
        assertEquals("What it means: Means HIGH\n\nWhat to do: Do HIGH", extra.getText().toString());
        assertEquals(View.GONE, row(a, 0).findViewById(R.id.findingExtraEl).getVisibility());
        row(a, 1).performClick();
        assertEquals(View.GONE, row(a, 1).findViewById(R.id.findingExtraEl).getVisibility());
    }

    @Test
    public void exportSharesTheReportThroughTheFileProvider() throws Exception {
        // With no saved report, export only shows a toast.
        MainActivity empty = TestApp.start();
        empty.exportBtn.performClick();
        assertEquals("Run a scan first.", ShadowToast.getTextOfLatestToast());

        ScanReport r = saveReport();
        MainActivity a = TestApp.start();
        a.exportBtn.performClick();
        // Export starts a chooser wrapping an intent whose stream is a content URI under
        // app.evmemex.fileprovider. Reading that URI must return exactly the report's JSON.
        Intent chooser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Uri uri = chooser.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", uri.getScheme());
        assertEquals("app.evmemex.fileprovider", uri.getAuthority());
        try (InputStream in = ctx.getContentResolver().openInputStream(uri)) {
            // The "\A" delimiter makes the Scanner return the whole stream as one token.
            assertEquals(r.toJsonString(), new Scanner(in, "UTF-8").useDelimiter("\\A").next());
        }
    }

    @Test
    public void crashBannerShowsCopiesAndDismisses() throws Exception {
        // Calling the default handler directly records a crash, and the test relies on the handler
        // returning so it can go on.
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), new IllegalStateException("boom"));
        MainActivity a = TestApp.start();
        assertEquals(View.VISIBLE, a.crashBanner.getVisibility());
        a.copyCrashBtn.performClick();
        ClipboardManager cm = ctx.getSystemService(ClipboardManager.class);
        // The copy button puts the crash text, including the exception class and message, on the
        // clipboard.
        assertTrue(cm.getPrimaryClip().getItemAt(0).getText().toString().contains("IllegalStateException: boom"));
        a.dismissCrashBtn.performClick();
        // Dismissing clears the stored crash on the executor, so settle must run before hasCrash
        // is checked.
        TestApp.settle(a.executor);
        assertEquals(View.GONE, a.crashBanner.getVisibility());
        assertFalse(CrashStore.hasCrash(ctx));
    }
}
