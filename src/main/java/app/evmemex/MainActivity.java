/*
 * Main screen: a consent checkbox and three toggles, a scan that chains several scanners, a
 * findings list with a score ring and verdict, plus history, export and a crash banner. All disk
 * and scanner work goes to one single-thread executor, so preference loads and saves, scans and
 * report loads run strictly in submission order, and their results return through runOnUiThread.
 * Toggle listeners ignore changes until loadSavedState has applied the stored values (prefsLoaded)
 * and while the code itself sets a checkbox (suppressToggles). A scan publishes findings after
 * each scanner finishes, then computes the score, saves the report and shows it.
 */
package app.evmemex;

import android.Manifest;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class MainActivity extends AppCompatActivity {

    ScoreRingView scoreRing;
    TextView verdictEl;
    TextView statusEl;
    CheckBox consentCheck;
    SwitchCompat inventoryToggle;
    SwitchCompat usageToggle;
    SwitchCompat notifyToggle;
    Button runScanBtn, historyBtn, exportBtn;
    RecyclerView findingsList;
    FindingsAdapter adapter;
    /**
     * Touched only on the UI thread. The adapter is always handed a fresh copy, so clearing this
     * list later does not change what the adapter holds.
     */
    final List<Finding> currentFindings = new ArrayList<Finding>();
    /**
     * Null until a scan finishes or a saved report is shown. exportReport refuses to run while it
     * is null.
     */
    ScanReport currentReport = null;

    LinearLayout crashBanner;
    Button copyCrashBtn, dismissCrashBtn;
    /**
     * Text of a stored crash, set when the banner is shown and cleared on dismiss. copyCrash does
     * nothing while it is null.
     */
    String crashText = null;

    ExecutorService executor;
    /**
     * Stays false until loadSavedState has applied stored preferences. Toggle listeners and
     * onRunScanClicked do nothing before then.
     */
    boolean prefsLoaded = false;
    /**
     * Raised around setChecked calls made by the code itself, so that listeners do not treat those
     * calls as user changes and save them.
     */
    boolean suppressToggles = false;
    /**
     * Blocks a second scan. Only the final UI post in doScan resets it.
     */
    boolean scanning = false;

    /**
     * In-memory mirrors of the four controls. savePrefsAsync writes a snapshot of them, and doScan
     * reads invOn and usageOn.
     */
    boolean consent = false;
    boolean invOn = false;
    boolean usageOn = false;
    boolean notifyOn = false;

    /**
     * Request code that onRequestPermissionsResult matches for the notification permission prompt.
     */
    static final int REQ_NOTIFY = 1001;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        scoreRing = findViewById(R.id.scoreRingEl);
        verdictEl = findViewById(R.id.verdictEl);
        statusEl = findViewById(R.id.statusEl);
        consentCheck = findViewById(R.id.consentCheckEl);
        inventoryToggle = findViewById(R.id.inventoryToggleEl);
        usageToggle = findViewById(R.id.usageToggleEl);
        notifyToggle = findViewById(R.id.notifyToggleEl);
        runScanBtn = findViewById(R.id.runScanBtn);
        historyBtn = findViewById(R.id.historyBtn);
        exportBtn = findViewById(R.id.exportBtn);
        findingsList = findViewById(R.id.findingsListEl);
        crashBanner = findViewById(R.id.crashBannerCtn);
        copyCrashBtn = findViewById(R.id.copyCrashBtn);
        dismissCrashBtn = findViewById(R.id.dismissCrashBtn);

        adapter = new FindingsAdapter();
        findingsList.setLayoutManager(new LinearLayoutManager(this));
        findingsList.setAdapter(adapter);

        // The list and texts stay empty and idle until loadSavedState finishes on the worker.
        adapter.setFindings(new ArrayList<Finding>());
        verdictEl.setText(getString(R.string.verdict_idle));
        statusEl.setText(getString(R.string.status_idle));
        crashBanner.setVisibility(View.GONE);

        // Each listener updates its mirror field and saves all four preferences. The guard at the
        // top drops the change while preferences are unloaded or the code itself is setting the
        // value.
        consentCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean checked) {
                if (!prefsLoaded || suppressToggles) return;
                consent = checked;
                savePrefsAsync();
            }
        });
        inventoryToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean checked) {
                if (!prefsLoaded || suppressToggles) return;
                invOn = checked;
                savePrefsAsync();
            }
        });
        usageToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean checked) {
                if (!prefsLoaded || suppressToggles) return;
                usageOn = checked;
                savePrefsAsync();
            }
        });
        notifyToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean checked) {
                if (!prefsLoaded || suppressToggles) return;
                // Turning notifications on goes through the runtime permission check. Turning them
                // off is saved at once.
                if (checked) {
                    handleNotifyToggleOn();
                } else {
                    notifyOn = false;
                    savePrefsAsync();
                }
            }
        });

        runScanBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) { onRunScanClicked(); }
        });
        historyBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) { startActivity(new Intent(MainActivity.this, HistoryActivity.class)); }
        });
        exportBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) { exportReport(); }
        });
        copyCrashBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) { copyCrash(); }
        });
        dismissCrashBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) { dismissCrash(); }
        });

        wireFilter(R.id.filterAllBtn, "ALL");
        wireFilter(R.id.filterCriticalBtn, "CRITICAL");
        wireFilter(R.id.filterHighBtn, "HIGH");
        wireFilter(R.id.filterMediumBtn, "MEDIUM");
        wireFilter(R.id.filterLowBtn, "LOW");
        wireFilter(R.id.filterOkBtn, "OK");

        // One worker thread, so a save queued after the initial load always runs after it.
        executor = Executors.newSingleThreadExecutor();
        // The worker receives the application context rather than the activity.
        final Context appCtx = getApplicationContext();
        executor.execute(new Runnable() {
            @Override public void run() { loadSavedState(appCtx); }
        });
    }

    /**
     * A missing button (null) is skipped, so a layout without one of the filter buttons still
     * works.
     */
    void wireFilter(int btnId, final String value) {
        Button b = findViewById(btnId);
        if (b == null) return;
        b.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { adapter.setFilter(value); }
        });
    }

    /**
     * Runs on the worker. It reads the four preferences, the latest report and any stored crash,
     * then applies them all in a single UI post. Report and crash read errors become null, so the
     * screen simply stays idle.
     */
    void loadSavedState(final Context appCtx) {
        final boolean consentLoaded = Prefs.isConsentAccepted(appCtx);
        final boolean inventoryLoaded = Prefs.isInventoryEnabled(appCtx);
        final boolean usageLoaded = Prefs.isUsageEnabled(appCtx);
        final boolean notifyLoaded = Prefs.isNotifyEnabled(appCtx);

        ScanReport latest = null;
        try { latest = ReportStore.loadLatest(appCtx); } catch (Exception e) { latest = null; }
        final ScanReport fLatest = latest;

        String crash = null;
        try { if (CrashStore.hasCrash(appCtx)) crash = CrashStore.readCrash(appCtx); } catch (Exception e) { crash = null; }
        final String fCrash = crash;

        runOnUiThread(new Runnable() {
            @Override public void run() {
                // Suppression has to cover all four setChecked calls; without it each call would
                // save the preferences again.
                suppressToggles = true;
                consent = consentLoaded;
                invOn = inventoryLoaded;
                usageOn = usageLoaded;
                notifyOn = notifyLoaded;
                consentCheck.setChecked(consentLoaded);
                inventoryToggle.setChecked(inventoryLoaded);
                usageToggle.setChecked(usageLoaded);
                notifyToggle.setChecked(notifyLoaded);
                // prefsLoaded is set before suppressToggles is cleared, so listeners accept user
                // changes as soon as the state is shown.
                prefsLoaded = true;
                suppressToggles = false;

                if (fLatest != null) showReport(fLatest);
                statusEl.setText(getString(R.string.status_idle));
                if (fCrash != null) {
                    crashText = fCrash;
                    crashBanner.setVisibility(View.VISIBLE);
                } else {
                    crashBanner.setVisibility(View.GONE);
                }
                // On first launch onResume runs before this load finishes and skips the check, so
                // any load_report extra from the launching intent is handled here.
                handlePendingLoadIntent();
            }
        });
    }

    /**
     * Loads the report named by the "load_report" extra on the worker and shows it. The intent is
     * then replaced with an empty one so that the next onResume does not load it again.
     */
    void handlePendingLoadIntent() {
        Intent intent = getIntent();
        if (intent == null) return;
        String name = null;
        try { name = intent.getStringExtra("load_report"); } catch (Exception e) { name = null; }
        if (name == null) return;
        final String target = name;
        setIntent(new Intent());
        // After onDestroy has shut the executor down, nothing is queued.
        if (executor == null || executor.isShutdown()) return;
        statusEl.setText(getString(R.string.status_loading));
        executor.execute(new Runnable() {
            @Override public void run() {
                ScanReport report = null;
                try {
                    report = ReportStore.load(MainActivity.this.getApplicationContext(), target);
                } catch (Exception e) { report = null; }
                final ScanReport loaded = report;
                runOnUiThread(new Runnable() {
                    @Override public void run() {
                        // A failed load keeps whatever is on screen and only resets the status
                        // text.
                        if (loaded != null) showReport(loaded);
                        statusEl.setText(getString(R.string.status_idle));
                    }
                });
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Before preferences load, loadSavedState takes care of the pending intent instead.
        if (prefsLoaded) handlePendingLoadIntent();
    }

    @Override
    protected void onDestroy() {
        // shutdownNow discards queued tasks that have not started, such as a pending save, and
        // interrupts the running one.
        if (executor != null) executor.shutdownNow();
        super.onDestroy();
    }

    /**
     * Snapshots all four values on the UI thread and writes all four on the worker. Because the
     * queue is ordered, the last snapshot submitted is the one that stays on disk.
     */
    void savePrefsAsync() {
        if (executor == null || executor.isShutdown()) return;
        final boolean consentSnap = consent;
        final boolean invSnap = invOn;
        final boolean usageSnap = usageOn;
        final boolean notifySnap = notifyOn;
        final Context appCtx = getApplicationContext();
        executor.execute(new Runnable() {
            @Override public void run() {
                Prefs.setConsentAccepted(appCtx, consentSnap);
                Prefs.setInventoryEnabled(appCtx, invSnap);
                Prefs.setUsageEnabled(appCtx, usageSnap);
                Prefs.setNotifyEnabled(appCtx, notifySnap);
            }
        });
    }

    void handleNotifyToggleOn() {
        // From API 33, posting notifications needs POST_NOTIFICATIONS. Below that, notifyOn is set
        // directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            try {
                int granted = ContextCompat.checkSelfPermission(
                        this, Manifest.permission.POST_NOTIFICATIONS);
                if (granted != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(this,
                            new String[]{Manifest.permission.POST_NOTIFICATIONS},
                            REQ_NOTIFY);
                    // notifyOn stays unchanged while the prompt is open, even though the toggle
                    // already shows checked. onRequestPermissionsResult settles both.
                    return;
                }
            } catch (Exception e) {
                // If the check throws, the toggle is unchecked under suppression, so nothing is
                // saved and notifyOn stays as it was.
                suppressToggles = true;
                notifyToggle.setChecked(false);
                suppressToggles = false;
                return;
            }
        }
        notifyOn = true;
        savePrefsAsync();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQ_NOTIFY) {
            // An empty result array, as when the prompt is cancelled, counts as denied.
            boolean ok = grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED;
            suppressToggles = true;
            // The toggle is made to match the outcome under suppression, then notifyOn is set and
            // saved explicitly.
            notifyToggle.setChecked(ok);
            suppressToggles = false;
            notifyOn = ok;
            savePrefsAsync();
            if (!ok) Toast.makeText(this, "Notifications stay off.", Toast.LENGTH_SHORT).show();
        }
    }

    void onRunScanClicked() {
        // The checks run in order: a scan already running, preferences not loaded, then missing
        // consent. Only the last two show a toast.
        if (scanning) return;
        if (!prefsLoaded) {
            Toast.makeText(this, getString(R.string.status_loading), Toast.LENGTH_SHORT).show();
            return;
        }
        if (!consent) {
            Toast.makeText(this, getString(R.string.need_consent), Toast.LENGTH_LONG).show();
            return;
        }
        scanning = true;
        runScanBtn.setEnabled(false);
        statusEl.setText(getString(R.string.status_scanning));
        // Clearing the list first lets the live per-scanner updates start from an empty list.
        currentFindings.clear();
        adapter.setFindings(new ArrayList<Finding>());
        final Context appCtx = getApplicationContext();
        executor.execute(new Runnable() {
            @Override public void run() { doScan(appCtx); }
        });
    }

    // Runs on the worker thread: executes each scanner sequentially and
    // PUBLISHES its findings to the UI immediately after it finishes, so results
    // appear live (one scanner at a time) while the scan runs in the background.
    void doScan(final Context appCtx) {
        final List<Finding> all = new ArrayList<Finding>();
        try {
            List<Finding> s;

            s = DeviceChecks.run(appCtx);
            publishStep(all, s);

            // The previous baseline goes in as prev, and the inventory scanner fills next. next is
            // saved before publishing, and a save failure does not stop the scan.
            Map<String, String> prev = ReportStore.loadBaseline(appCtx);
            Map<String, String> next = new HashMap<String, String>();
            s = AppInventoryScanner.run(appCtx, invOn, prev, next);
            try { ReportStore.saveBaseline(appCtx, next); } catch (Exception e) { /* ignore */ }
            publishStep(all, s);

            s = AccessInventoryScanner.run(appCtx, invOn, usageOn);
            publishStep(all, s);

            s = NetworkChecks.run(appCtx);
            publishStep(all, s);

            s = KevMatcher.run(appCtx, invOn);
            publishStep(all, s);
        } catch (Exception e) {
            final Finding err = new Finding("scan-error", "Scan interrupted", "LOW",
                    "The scan hit an unexpected error: " + e.getMessage(),
                    "Part of the scan could not finish.",
                    "Run the scan again. No values were faked.");
            all.add(err);
            runOnUiThread(new Runnable() {
                @Override public void run() {
                    currentFindings.add(err);
                    adapter.setFindings(new ArrayList<Finding>(currentFindings));
                }
            });
        }
        // The score covers whatever was collected, including a partial scan.
        final int score = ScanReport.computeScore(all);
        final String verdict = ScanReport.buildVerdict(score);
        final ScanReport report = new ScanReport(System.currentTimeMillis(), score, verdict, new ArrayList<Finding>(all));
        // If the save fails, the report still exists in memory and can be shown and exported.
        try { ReportStore.save(appCtx, report); } catch (Exception e) { /* keep in-memory */ }

        runOnUiThread(new Runnable() {
            @Override public void run() {
                currentReport = report;
                currentFindings.clear();
                currentFindings.addAll(all);
                adapter.setFindings(new ArrayList<Finding>(currentFindings));
                scoreRing.setScore(score);
                verdictEl.setText(verdict + " (Score " + score + ")");
                statusEl.setText(getString(R.string.status_done));
                runScanBtn.setEnabled(true);
                // Reset last, in the same UI post that re-enables the button.
                scanning = false;
            }
        });
        // Called after every scan, successful or not. Failures are ignored.
        try { ScanWorker.ensureInitialized(appCtx); } catch (Exception e) { /* ignore */ }
    }

    // Append one scanner's findings to the shared list and refresh the list view.
    void publishStep(List<Finding> all, List<Finding> s) {
        if (s == null) return;
        all.addAll(s);
        // The copy is made on the worker so that the UI thread never reads all while the worker
        // keeps appending to it.
        final List<Finding> snapshot = new ArrayList<Finding>(all);
        runOnUiThread(new Runnable() {
            @Override public void run() {
                currentFindings.clear();
                currentFindings.addAll(snapshot);
                adapter.setFindings(new ArrayList<Finding>(currentFindings));
            }
        });
    }

    /**
     * Shows a report without touching the status text, so callers set that text themselves.
     */
    void showReport(ScanReport r) {
        currentReport = r;
        currentFindings.clear();
        currentFindings.addAll(r.findings);
        adapter.setFindings(new ArrayList<Finding>(currentFindings));
        scoreRing.setScore(r.score);
        verdictEl.setText(r.verdict + " (Score " + r.score + ")");
    }

    void copyCrash() {
        if (crashText == null) return;
        try {
            ClipboardManager cm = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
            if (cm != null) {
                // Copies the stored crash text to the clipboard under the label "evmemex-crash".
                // Any failure, including a missing clipboard service, is silent.
                cm.setPrimaryClip(ClipData.newPlainText("evmemex-crash", crashText));
                Toast.makeText(this, "Crash report copied.", Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) { /* ignore */ }
    }

    void dismissCrash() {
        // The banner hides at once, and the stored crash is cleared on the worker. If the executor
        // has already shut down, the crash stays stored and the banner returns on the next launch.
        crashBanner.setVisibility(View.GONE);
        final Context appCtx = getApplicationContext();
        if (executor != null && !executor.isShutdown()) {
            executor.execute(new Runnable() {
                @Override public void run() { CrashStore.clear(appCtx); }
            });
        }
        crashText = null;
    }

    void exportReport() {
        if (currentReport == null) {
            Toast.makeText(this, "Run a scan first.", Toast.LENGTH_SHORT).show();
            return;
        }
        try {
            String json = currentReport.toJsonString();
            // Each export overwrites the same cache file (append is false).
            File out = new File(getCacheDir(), "evmemex-report.json");
            FileOutputStream fo = new FileOutputStream(out, false);
            try {
                fo.write(json.getBytes("UTF-8"));
            } finally {
                try { fo.close(); } catch (Exception e) { /* ignore */ }
            }
            // The authority string must match the FileProvider declared for the app. Otherwise
            // getUriForFile throws and the catch shows "Export failed".
            Uri uri = FileProvider.getUriForFile(this, "app.evmemex.fileprovider", out);
            Intent share = new Intent(Intent.ACTION_SEND);
            share.setType("application/json");
            share.putExtra(Intent.EXTRA_STREAM, uri);
            // Grants the receiving app read access to the content URI; without this flag it cannot
            // open the file.
            share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivity(Intent.createChooser(share, getString(R.string.export_report)));
        } catch (Exception e) {
            Toast.makeText(this, "Export failed: " + e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }
}
