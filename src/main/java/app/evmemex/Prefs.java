/*
 * Keeps the consent flag, three feature toggles and the file name of the last saved report in one
 * private SharedPreferences file. Every getter falls back to false, or null for the report name,
 * when the key was never written, and every setter commits with apply(), which updates memory at
 * once and writes to disk in the background.
 */
package app.evmemex;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Minimal SharedPreferences wrapper: consent flag, the three toggles and the
 * last report name. All toggle defaults are false. Nothing is granted silently.
 */
public final class Prefs {

    private static final String NAME = "evmemex_prefs";
    private static final String K_INV = "toggle_inventory";
    private static final String K_USAGE = "toggle_usage";
    private static final String K_NOTIFY = "toggle_notify";
    private static final String K_CONSENT = "consent_accepted";
    private static final String K_LAST = "last_report";

    private Prefs() {}

    /**
     * Each accessor looks the file up by name afresh; the platform returns the same shared
     * instance for the same name, so values set here are seen by all callers.
     */
    static SharedPreferences sp(Context ctx) {
        return ctx.getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    public static boolean isConsentAccepted(Context ctx) {
        return sp(ctx).getBoolean(K_CONSENT, false);
    }

    public static void setConsentAccepted(Context ctx, boolean accepted) {
        sp(ctx).edit().putBoolean(K_CONSENT, accepted).apply();
    }

    public static boolean isInventoryEnabled(Context ctx) {
        return sp(ctx).getBoolean(K_INV, false);
    }

    public static void setInventoryEnabled(Context ctx, boolean enabled) {
        sp(ctx).edit().putBoolean(K_INV, enabled).apply();
    }

    public static boolean isUsageEnabled(Context ctx) {
        return sp(ctx).getBoolean(K_USAGE, false);
    }

    public static void setUsageEnabled(Context ctx, boolean enabled) {
        sp(ctx).edit().putBoolean(K_USAGE, enabled).apply();
    }

    public static boolean isNotifyEnabled(Context ctx) {
        return sp(ctx).getBoolean(K_NOTIFY, false);
    }

    public static void setNotifyEnabled(Context ctx, boolean enabled) {
        sp(ctx).edit().putBoolean(K_NOTIFY, enabled).apply();
    }

    /**
     * Null until setLastReport has been called; the value is a bare file name that ReportStore
     * resolves against its reports directory.
     */
    public static String getLastReport(Context ctx) {
        return sp(ctx).getString(K_LAST, null);
    }

    public static void setLastReport(Context ctx, String fileName) {
        sp(ctx).edit().putString(K_LAST, fileName).apply();
    }
}
