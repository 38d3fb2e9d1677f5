/*
 * Defines one check result as six public string fields and converts it to and from a JSON object
 * that uses the same six keys. The constructor turns null inputs into defaults and limits severity
 * to five known levels, so any Finding, whether built in code or read from JSON, has non-null
 * fields and one of those levels.
 */
package app.evmemex;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A single read-only finding. Unknown severities are normalized to OK.
 */
public class Finding {
    public String id;
    public String title;
    public String severity;      // OK, LOW, MEDIUM, HIGH, CRITICAL
    public String detail;        // technical detail
    public String meaning;       // plain-English meaning
    public String action;        // what to do

    public Finding(String id, String title, String severity, String detail,
                   String meaning, String action) {
        // A null id becomes "finding", so several findings built without ids share that id.
        this.id = id == null ? "finding" : id;
        this.title = title == null ? "" : title;
        this.severity = normalizeSeverity(severity);
        this.detail = detail == null ? "" : detail;
        this.meaning = meaning == null ? "" : meaning;
        this.action = action == null ? "" : action;
    }

    /**
     * Matching ignores case and returns the uppercase form: "high" becomes "HIGH". Unknown or null
     * input becomes OK, so "warn" becomes "OK".
     */
    public static String normalizeSeverity(String s) {
        if (s == null) return "OK";
        String u = s.toUpperCase();
        if (u.equals("CRITICAL") || u.equals("HIGH") || u.equals("MEDIUM")
                || u.equals("LOW") || u.equals("OK")) return u;
        return "OK";
    }

    public JSONObject toJson() throws JSONException {
        JSONObject o = new JSONObject();
        o.put("id", id);
        o.put("title", title);
        o.put("severity", severity);
        o.put("detail", detail);
        o.put("meaning", meaning);
        o.put("action", action);
        return o;
    }

    public static Finding fromJson(JSONObject o) {
        String id = o.optString("id", "finding");
        String title = o.optString("title", "");
        // Normalized here and again in the constructor; doing it twice gives the same value.
        // Missing keys fall back to the same defaults the constructor uses for null.
        String sev = normalizeSeverity(o.optString("severity", "OK"));
        String detail = o.optString("detail", "");
        String meaning = o.optString("meaning", "");
        String action = o.optString("action", "");
        return new Finding(id, title, sev, detail, meaning, action);
    }
}
