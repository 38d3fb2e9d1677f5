/*
 * Matches a bundled JSON catalogue of known-exploited software against the device's installed
 * package names and its manufacturer and model strings, and turns the hits into findings. run
 * first checks the inventory toggle, then gets the catalogue from loadOnce, which parses the asset
 * once and keeps the list in a static cache until clearCache resets it. Each product name is split
 * into lowercase tokens, and an entry matches when any kept token is a substring of a package name
 * or a device string. When the toggle is off, the catalogue cannot load, or packages cannot be
 * read, run returns a single OK-severity finding instead of throwing.
 */
package app.evmemex;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class KevMatcher {

    /**
     * One parsed catalogue record. loadOnce overwrites every field, using these same defaults as
     * its optString fallbacks, so a record missing a key still carries a non-null value.
     */
    public static class KevEntry {
        public String product = "";
        public String vendor = "";
        public String cve = "";
        public String severity = "MEDIUM";
        public String note = "";
    }

    private KevMatcher() {}

    /**
     * Null means not loaded yet. It is assigned only after the whole array has parsed, so a read
     * or parse failure leaves it null and the next call tries again.
     */
    static List<KevEntry> cache = null;

    /**
     * Synchronized so that two first calls cannot parse the asset twice. IO and JSON errors
     * propagate to the caller, and run turns them into a finding.
     */
    static synchronized List<KevEntry> loadOnce(Context ctx) throws IOException, JSONException {
        if (cache != null) return cache;
        InputStream is = null;
        try {
            is = ctx.getAssets().open("kev-snapshot.json");
            // The whole asset is read into one string because JSONArray parses from text rather
            // than from a stream.
            String text = readAll(is);
            JSONArray arr = new JSONArray(text);
            List<KevEntry> out = new ArrayList<KevEntry>();
            for (int i = 0; i < arr.length(); i++) {
                JSONObject o = arr.getJSONObject(i);
                KevEntry e = new KevEntry();
                e.product = o.optString("product", "");
                e.vendor = o.optString("vendor", "");
                e.cve = o.optString("cve", "");
                // A missing severity falls back to "MEDIUM" before it goes through
                // Finding.normalizeSeverity.
                e.severity = Finding.normalizeSeverity(o.optString("severity", "MEDIUM"));
                e.note = o.optString("note", "");
                out.add(e);
            }
            cache = out;
            return cache;
        } finally {
            if (is != null) {
                // A close error is ignored so that it cannot replace the parsed result or the
                // original exception.
                try { is.close(); } catch (IOException ie) { /* ignore */ }
            }
        }
    }

    /**
     * With the toggle off, no package list is read and the catalogue is not loaded. The result is
     * then the single kev-skipped finding.
     */
    public static List<Finding> run(Context ctx, boolean inventoryOn) {
        List<Finding> out = new ArrayList<Finding>();
        if (!inventoryOn) {
            out.add(new Finding("kev-skipped", "KEV watchlist skipped", "OK",
                    "Skipped — permission toggle off. No package data was read and the catalogue was not loaded.",
                    "You left the inventory toggle off, so watchlist matching was skipped.",
                    "Turn the inventory toggle on and run again if you want this check."));
            return out;
        }
        List<KevEntry> entries;
        try {
            entries = loadOnce(ctx.getApplicationContext());
        } catch (Exception e) {
            // Any loading exception, including a malformed entry, ends the check with this one
            // finding carrying the exception message.
            out.add(new Finding("kev-load", "KEV catalogue not available", "OK",
                    "Not available on this device/Android version: could not load kev-snapshot.json ("
                            + e.getMessage() + ").",
                    "The local watchlist catalogue could not be read.",
                    "No action. No data was faked."));
            return out;
        }
        List<String> pkgNames = new ArrayList<String>();
        String manu;
        String model;
        try {
            List<PackageInfo> pkgs = ctx.getPackageManager().getInstalledPackages(0);
            // Package names are lowercased to match the lowercase tokens, which makes the
            // comparison case-insensitive.
            for (PackageInfo p : pkgs) pkgNames.add(p.packageName.toLowerCase());
            // Null Build fields become empty strings, and the empty checks below stop an empty
            // string from being tested.
            manu = Build.MANUFACTURER != null ? Build.MANUFACTURER.toLowerCase() : "";
            model = Build.MODEL != null ? Build.MODEL.toLowerCase() : "";
        } catch (Exception e) {
            out.add(new Finding("kev-pkgs", "KEV match not available", "OK",
                    "Not available on this device/Android version: " + e.getMessage(),
                    "The package list could not be read.", "No action needed."));
            return out;
        }

        // matches counts every hit until the cap of 25, but detailed findings are only built for
        // the first 20.
        int matches = 0;
        outer:
        for (KevEntry e : entries) {
            String prod = e.product != null ? e.product.toLowerCase() : "";
            // Splitting on runs of non-alphanumerics turns "Chrome Web-View" into "chrome", "web",
            // "view". A leading separator yields an empty first token, which the length check
            // drops.
            String[] toks = prod.split("[^a-z0-9]+");
            boolean hit = false;
            String hitOn = "";
            for (String t : toks) {
                // Tokens under 3 characters, a few filler words and the platform words "android"
                // and "google" are skipped because they would substring-match almost any package name.
                if (t == null || t.length() < 3 || t.equals("and") || t.equals("the") || t.equals("for")
                        || t.equals("android") || t.equals("google")) continue;
                for (String pk : pkgNames) {
                    // Plain substring test: the token "chrome" hits "com.android.chrome", and the
                    // first package that contains the token is the one reported.
                    if (pk.contains(t)) { hit = true; hitOn = pk; break; }
                }
                if (!hit) {
                    // The device strings are tried only when no package matched this token. hitOn
                    // shows the original-case Build values, not the lowercased copies.
                    if (manu.length() > 0 && manu.contains(t)) { hit = true; hitOn = "device (" + Build.MANUFACTURER + " " + Build.MODEL + ")"; }
                    else if (model.length() > 0 && model.contains(t)) { hit = true; hitOn = "device (" + Build.MANUFACTURER + " " + Build.MODEL + ")"; }
                }
                // Stopping at the first matching token counts each entry at most once, however
                // many of its tokens would match.
                if (hit) break;
            }
            if (hit) {
                matches++;
                if (matches <= 20) {
                    // The finding id is built from the CVE, so two entries with the same CVE yield
                    // the same id.
                    out.add(new Finding("kev-" + e.cve,
                            "Watchlist match — verify: " + e.product + " (" + e.cve + ")",
                            e.severity,
                            "Catalogue entry " + e.cve + " for " + e.vendor + " " + e.product
                                    + " matched '" + hitOn + "' by keyword. This is a watchlist match — verify, never a confirmed infection. Note: " + e.note,
                            "Known-exploited software shares a name with something on this device. It may be unrelated.",
                            "Verify the version in Settings or the Play Store and update. Do not assume infection."));
                }
                // Scanning of entries stops at 25 hits. With 30 possible matches, 20 findings are
                // listed and the summary reports 25.
                if (matches >= 25) break outer;
            }
        }
        if (matches == 0) {
            out.add(new Finding("kev-none", "No watchlist matches", "OK",
                    "Checked " + entries.size() + " catalogue entries against " + pkgNames.size()
                            + " packages. No keyword matches.",
                    "No catalogue product names matched this device.", "No action needed."));
        } else {
            // Inserted at index 0 so that the summary comes before the individual match findings.
            // It stays OK severity because each match already carries its own severity.
            out.add(0, new Finding("kev-summary", "Watchlist: " + matches + " keyword match(es)", "OK",
                    "Checked " + entries.size() + " entries. " + matches
                            + " keyword match(es). Each match needs manual verification.",
                    "These are keyword matches, not diagnoses.",
                    "Review each match above."));
        }
        return out;
    }

    /**
     * Reads until read returns -1, then decodes the collected bytes as UTF-8. The caller owns the
     * stream and closes it.
     */
    static String readAll(InputStream is) throws IOException {
        byte[] buf = new byte[8192];
        // Collect all bytes first so multi-byte characters split across reads decode correctly.
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        int n;
        while ((n = is.read(buf)) >= 0) {
            bos.write(buf, 0, n);
        }
        return new String(bos.toByteArray(), "UTF-8");
    }

    /**
     * The next loadOnce then reads and parses the asset again.
     */
    public static void clearCache() {
        cache = null;
    }
}
