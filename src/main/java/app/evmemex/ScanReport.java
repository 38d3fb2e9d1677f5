package app.evmemex;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** A complete scan result: timestamp, score (0..100), verdict, and the full list
 *  of findings. Serializable to/from JSON via org.json for saving to disk. */
public class ScanReport {

    public long timestamp; // ms since epoch
    public int score; // 0..100
    public String verdict;
    public List<Finding> findings;

    public ScanReport(long timestamp, int score, String verdict, List<Finding> findings) {
        this.timestamp = timestamp;
        this.score = score;
        // A null verdict or findings list is replaced with an empty one, so callers can loop over
        // findings without a null check.
        this.verdict = verdict != null ? verdict : "";
        this.findings = findings != null ? findings : new ArrayList<Finding>();
    }

    /** Computes the score: start at 100, subtract per severity, floor at 0.
        Penalties: CRITICAL 25, HIGH 15, MEDIUM 8, LOW 3, OK 0. */
    public static int computeScore(List<Finding> findings) {
        // Example: one CRITICAL, two HIGH and one LOW give 100 - 25 - 30 - 3 = 42. Enough findings
        // would push the score below zero, so it is floored at 0.
        int score = 100;
        if (findings == null) return score;
        for (Finding x : findings) {
            // Severity must match these upper-case strings exactly. Any other value, including
            // null, costs nothing.
            if (x == null || x.severity == null) continue;
            if (x.severity.equals("CRITICAL")) {
                score -= 25;
            } else if (x.severity.equals("HIGH")) {
                score -= 15;
            } else if (x.severity.equals("MEDIUM")) {
                score -= 8;
            } else if (x.severity.equals("LOW")) {
                score -= 3;
            }
            // OK contributes 0.
        }
        if (score < 0) score = 0;
        return score;
    }

    /** Translates a score into a plain-language verdict. */
    public static String buildVerdict(int score) {
        // The bands are 90–100, 75–89, 50–74 and 0–49. The 42 from the example above lands in "At
        // risk".
        if (score >= 90) return "Excellent — no major issues found.";
        if (score >= 75) return "Good — a few things to review.";
        if (score >= 50) return "Needs attention — review the high findings.";
        return "At risk — act on the critical findings soon.";
    }

    /** Serializes this report to JSON (findings are objects with their fields). */
    public JSONObject toJson() throws JSONException {
        JSONObject obj = new JSONObject();
        obj.put("timestamp", timestamp);
        obj.put("score", score);
        obj.put("verdict", verdict);
        JSONArray arr = new JSONArray();
        for (Finding x : findings) {
            arr.put(x.toJson());
        }
        obj.put("findings", arr);
        return obj;
    }

    /** Parses a report back from JSON (saved-file restore). */
    public static ScanReport fromJson(JSONObject obj) throws JSONException {
        // Missing fields get defaults: the current time, a score of 100 and an empty verdict.
        // Entries in findings that are not objects are skipped.
        long ts = obj.optLong("timestamp", System.currentTimeMillis());
        int score = obj.optInt("score", 100);
        String verdict = obj.optString("verdict", "");
        List<Finding> list = new ArrayList<>();
        JSONArray arr = obj.optJSONArray("findings");
        if (arr != null) {
            for (int i = 0; i < arr.length(); i++) {
                JSONObject fo = arr.optJSONObject(i);
                if (fo != null) list.add(Finding.fromJson(fo));
            }
        }
        return new ScanReport(ts, score, verdict, list);
    }

    /** Convenience: JSON string form of this report. */
    public String toJsonString() throws JSONException {
        return toJson().toString();
    }

    /** Convenience: parse a report from a JSON string. */
    public static ScanReport fromJsonString(String s) throws JSONException {
        return fromJson(new JSONObject(s));
    }
}
