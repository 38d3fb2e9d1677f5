/*
 * Covers the history screen and ReportStore's listing. openHistory clicks the history button,
 * builds the HistoryActivity from the intent MainActivity started, and waits for its executor so
 * the list is filled before any assertion. The tests check newest-first rows and their texts,
 * reopening a chosen report in MainActivity, and the empty message. They also check ReportStore's
 * fallback when the last-report pointer names a missing file and one file holds broken JSON.
 */
package app.evmemex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HistoryTest {

    final Context ctx = RuntimeEnvironment.getApplication();

    HistoryActivity openHistory(MainActivity main) throws Exception {
        main.historyBtn.performClick();
        HistoryActivity h = Robolectric.buildActivity(HistoryActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        // The list is loaded on the activity's executor; asserting before settling would see an
        // empty list.
        TestApp.settle(h.executor);
        return h;
    }

    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void listsReportsNewestFirstAndReopensOne() throws Exception {
        Finding f = new Finding("a", "A", "HIGH", "", "", "");
        ReportStore.save(ctx, new ScanReport(1_000_000L, 85, "Older", Arrays.asList(f, f)));
        ReportStore.save(ctx, new ScanReport(2_000_000L, 40, "Newer", Collections.singletonList(f)));
        HistoryActivity h = openHistory(TestApp.start());
        assertEquals(View.GONE, h.emptyEl.getVisibility());
        assertEquals(2, h.listEl.getChildCount());
        // The expected date uses the same pattern with the default time zone, so it matches
        // whatever zone the test runs in.
        String older = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).format(new Date(1_000_000L));
        assertEquals("Newer (1 findings)", text(h.listEl.getChildAt(0), R.id.historyMetaEl));
        // The name line is the date, an em dash and "Score" plus the score.
        assertEquals(older + " \u2014 Score 85", text(h.listEl.getChildAt(1), R.id.historyNameEl));
        assertEquals("Older (2 findings)", text(h.listEl.getChildAt(1), R.id.historyMetaEl));

        // Tapping the older, second row must open MainActivity on that report, not on the latest
        // one: score 85 and verdict "Older".
        h.listEl.getChildAt(1).performClick();
        MainActivity reopened = TestApp.start(shadowOf(h).getNextStartedActivity());
        assertEquals("85", reopened.scoreRing.getText().toString());
        assertEquals("Older (Score 85)", reopened.verdictEl.getText().toString());
    }

    @Test
    public void emptyHistoryShowsTheMessage() throws Exception {
        HistoryActivity h = openHistory(TestApp.start());
        assertEquals(View.VISIBLE, h.emptyEl.getVisibility());
        assertEquals("No saved reports yet.", h.emptyEl.getText().toString());
    }

    @Test
    public void storeFallsBackToNewestAndSkipsUnreadableFiles() throws Exception {
        // Returns null when nothing has been saved.
        assertNull(ReportStore.loadLatest(ctx));
        ReportStore.save(ctx, new ScanReport(1L, 90, "Old", null));
        ReportStore.save(ctx, new ScanReport(2L, 70, "New", null));
        // A file that is not JSON is placed in the store directory. list skips it, so only the two
        // real reports are counted.
        ReportStore.writeString(new File(ReportStore.dir(ctx), "broken.json"), "{not json");
        // The pointer names a file that does not exist, so loadLatest falls back to the newest
        // report, timestamp 2 with score 70.
        Prefs.setLastReport(ctx, "report_lost.json");
        assertEquals(70, ReportStore.loadLatest(ctx).score);
        assertEquals(2, ReportStore.list(ctx).size());
    }
}
