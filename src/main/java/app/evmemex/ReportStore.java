/*
 * Persists scan reports as JSON files in a reports folder under the app's internal files
 * directory, and a signer baseline map as one JSON file beside that folder. save writes a report
 * and records its name through Prefs; loadLatest uses that name first and falls back to list,
 * which parses every saved file and orders the results newest first. All file access goes through
 * writeString and readString, which use UTF-8 and close their streams even on failure.
 */
package app.evmemex;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/** Saves reports as JSON files in the reports/ directory, builds the history list,
 *  sorts newest first, and keeps a small on-disk signer baseline. */
public final class ReportStore {

    private static final String DIR = "reports";
    private static final String BASELINE_FILE = "signer_baseline.json";

    private ReportStore() {}

    static File dir(Context ctx) {
        File d = new File(ctx.getFilesDir(), DIR);
        // Creates the folder on first use; the mkdirs result is not checked, which is why list
        // handles a null listFiles result.
        if (!d.exists()) d.mkdirs();
        return d;
    }

    /** Saves a report as report_<timestamp>.json, records it as the latest,
     * and returns the written file. */
    public static File save(Context ctx, ScanReport report) throws IOException, JSONException {
        File d = dir(ctx);
        // The file name comes from the report's timestamp, so timestamp 42 becomes report_42.json
        // and two reports with the same millisecond overwrite each other.
        String name = "report_" + report.timestamp + ".json";
        File out = new File(d, name);
        writeString(out, report.toJsonString());
        // Recorded only after the write succeeds, so a failed write leaves the previous latest
        // name in place.
        Prefs.setLastReport(ctx, name);
        return out;
    }

    /** Loads a report from a saved file by name. */
    public static ScanReport load(Context ctx, String fileName) throws IOException, JSONException {
        File f = new File(dir(ctx), fileName);
        String raw = readString(f);
        return ScanReport.fromJsonString(raw);
    }

    /** Loads the most recent report, or null if none. */
    public static ScanReport loadLatest(Context ctx) {
        try {
            String last = Prefs.getLastReport(ctx);
            if (last != null) {
                File f = new File(dir(ctx), last);
                // A recorded name whose file is gone falls through to the listing below instead of
                // failing.
                if (f.exists()) return load(ctx, last);
            }
            // Fall back to the newest listed report if the name was lost.
            List<ReportMeta> list = list(ctx);
            // Index 0 is the newest because list sorts descending; any exception in either path
            // yields null.
            if (!list.isEmpty()) return load(ctx, list.get(0).fileName);
        } catch (Exception ignore) {}
        return null;
    }

    /** List of saved reports, newest first. */
    public static List<ReportMeta> list(Context ctx) {
        List<ReportMeta> out = new ArrayList<>();
        File d = dir(ctx);
        File[] files = d.listFiles();
        if (files == null) return out;
        for (File f : files) {
            if (!f.isFile() || !f.getName().endsWith(".json")) continue;
            // Files that cannot be read or parsed are skipped silently, so the history shows only
            // reports that load.
            try {
                String raw = readString(f);
                ScanReport rep = ScanReport.fromJsonString(raw);
                ReportMeta m = new ReportMeta();
                m.fileName = f.getName();
                m.timestamp = rep.timestamp;
                m.score = rep.score;
                m.verdict = rep.verdict;
                m.count = rep.findings.size();
                out.add(m);
            } catch (Exception ignore) {}
        }
        Collections.sort(out, new Comparator<ReportMeta>() {
            @Override public int compare(ReportMeta a, ReportMeta b) {
                // Descending by timestamp: timestamps 5 and 9 sort as 9 then 5. Equal timestamps
                // return 0 and keep listing order, since Collections.sort is stable.
                if (a.timestamp < b.timestamp) return 1;
                if (a.timestamp > b.timestamp) return -1;
                return 0;
            }
        });
        return out;
    }

    /** Reads the signer baseline map. */
    public static Map<String, String> loadBaseline(Context ctx) {
        Map<String, String> out = new HashMap<>();
        File f = new File(ctx.getFilesDir(), BASELINE_FILE);
        // A missing or unparsable baseline file gives an empty map; optString turns any non-string
        // value into text.
        if (!f.exists()) return out;
        try {
            String raw = readString(f);
            JSONObject obj = new JSONObject(raw);
            Iterator<String> it = obj.keys();
            while (it.hasNext()) {
                String k = it.next();
                out.put(k, obj.optString(k, ""));
            }
        } catch (Exception ignore) {}
        return out;
    }

    /** Writes the signer baseline map. */
    public static void saveBaseline(Context ctx, Map<String, String> baseline) throws IOException, JSONException {
        JSONObject obj = new JSONObject();
        for (Map.Entry<String, String> e : baseline.entrySet()) {
            obj.put(e.getKey(), e.getValue());
        }
        // Overwrites the whole baseline file, so entries absent from the given map are dropped.
        writeString(new File(ctx.getFilesDir(), BASELINE_FILE), obj.toString());
    }

    // --- small file helpers ---

    static void writeString(File f, String data) throws IOException {
        FileOutputStream fos = null;
        try {
            // false opens the stream in truncate mode, replacing any previous contents.
            fos = new FileOutputStream(f, false);
            fos.write(data.getBytes("UTF-8"));
        } finally {
            if (fos != null) try { fos.close(); } catch (IOException ignore) {}
        }
    }

    static String readString(File f) throws IOException {
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(f);
            long len = f.length();
            // Files over 8 MiB are rejected, which also keeps the int cast below from overflowing.
            if (len > 8 * 1024 * 1024) throw new IOException("file too large");
            byte[] buf = new byte[(int) len];
            int off = 0;
            while (off < buf.length) {
                int r = fis.read(buf, off, buf.length - off);
                // Loops because read may return fewer bytes than asked; it stops early at end of
                // stream, and only the bytes actually read are decoded.
                if (r < 0) break;
                off += r;
            }
            return new String(buf, 0, off, "UTF-8");
        } finally {
            if (fis != null) try { fis.close(); } catch (IOException ignore) {}
        }
    }

    /** Lightweight list item data for the History list. */
    public static class ReportMeta {
        public String fileName;
        public long timestamp;
        public int score;
        public String verdict;
        public int count;
    }
}
