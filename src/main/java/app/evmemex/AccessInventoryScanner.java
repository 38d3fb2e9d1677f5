/*
 * Reads which apps hold powerful access on the device and turns each holder into a Finding row, in
 * a fixed order: accessibility services, notification listeners, device admins, overlay holders,
 * then usage-access holders. The first three come from secure settings strings and the device
 * policy service and always run. The last two walk every installed package through AppOpsManager,
 * and the two boolean flags gate them. Each section has its own try block, so a failure adds one
 * error row with severity OK and the later sections still run.
 */
package app.evmemex;

import android.app.AppOpsManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.provider.Settings;

import java.util.ArrayList;
import java.util.List;

/**
 * Real on-device reads for accessibility services, notification listeners,
 * device admins, and apps that hold overlay / usage-access permission.
 *
 * Overlay and usage-access holders are enumerated ONLY when the user has
 * turned on the matching permission toggle; each app is then checked via
 * AppOpsManager. The scanner never enters system settings screens and never
 * taps anything.
 */
public final class AccessInventoryScanner {
    private AccessInventoryScanner() {
    }

    /**
     * Builds and returns a fresh list. inventoryOn gates the overlay section and usageOn gates the
     * usage section; when a flag is false, that section adds a single skipped row and reads
     * nothing. Every path adds at least one row per section, so the list is never empty.
     */
    public static List<Finding> run(Context ctx, boolean inventoryOn, boolean usageOn) {
        List<Finding> out = new ArrayList<Finding>();

        // ── Accessibility services ────────────────────────────────────────
        try {
            // The secure setting holds enabled accessibility service component names joined by
            // ':'. Null and empty both mean no service is enabled.
            String s = Settings.Secure.getString(ctx.getContentResolver(), "enabled_accessibility_services");
            if (s == null || s.length() == 0) {
                out.add(new Finding("a11y-none",
                        "Accessibility services: none",
                        "OK",
                        "No enabled accessibility services.",
                        "Accessibility services can read the screen and actions.",
                        "No action needed."));
            } else {
                // For example "pkg.a/.Svc::pkg.b/.Svc" splits into three parts, and the empty
                // middle part is skipped below.
                String[] parts = s.split(":");
                boolean any = false;
                for (int i = 0; i < parts.length; i++) {
                    // Empty parts come from doubled or leading separators and are not real
                    // services.
                    if (parts[i] == null || parts[i].length() == 0) continue;
                    any = true;
                    // The row id comes from the component's String hash, which is the same from
                    // run to run. Math.abs keeps the '-' separator from being followed by a minus
                    // sign in the usual case.
                    out.add(new Finding("a11y-" + Math.abs(parts[i].hashCode()),
                            "Accessibility service enabled",
                            "MEDIUM",
                            "Enabled service: " + parts[i],
                            "These services can observe text and actions on screen. Useful, but powerful.",
                            "Keep only services you use. Disable unknown ones in Settings > Accessibility."));
                }
                // Reached when the setting was non-empty but held only separators, so it gets the
                // same "none" row as an empty setting.
                if (!any) {
                    out.add(new Finding("a11y-none",
                            "Accessibility services: none",
                            "OK",
                            "No enabled accessibility services.",
                            "Accessibility services can read the screen and actions.",
                            "No action needed."));
                }
            }
        } catch (Exception e) {
            // A failed read is reported with severity OK, so a device that hides the setting does
            // not show up as a risk.
            out.add(new Finding("a11y-error",
                    "Accessibility check not available",
                    "OK",
                    "Not available on this device/Android version: " + e.getMessage(),
                    "Android did not expose this setting.",
                    "No action needed."));
        }

        // ── Notification listener services ────────────────────────────────
        try {
            // The same colon-separated format and parsing as the accessibility block, applied to
            // the notification-listener setting.
            String s = Settings.Secure.getString(ctx.getContentResolver(), "enabled_notification_listeners");
            if (s == null || s.length() == 0) {
                out.add(new Finding("notif-none",
                        "Notification access: none",
                        "OK",
                        "No notification-listener services are enabled.",
                        "Listeners can read notifications, including message previews.",
                        "No action needed."));
            } else {
                String[] parts = s.split(":");
                boolean any = false;
                for (int i = 0; i < parts.length; i++) {
                    if (parts[i] == null || parts[i].length() == 0) continue;
                    any = true;
                    out.add(new Finding("notif-" + Math.abs(parts[i].hashCode()),
                            "Notification access enabled",
                            "MEDIUM",
                            "Enabled listener: " + parts[i],
                            "Listeners can read all notifications.",
                            "Keep only apps you trust. Review in Settings > Notifications > Notification access."));
                }
                // The string had only separators, so no listener parts were found.
                if (!any) {
                    out.add(new Finding("notif-none",
                            "Notification access: none",
                            "OK",
                            "No notification-listener services are enabled.",
                            "Listeners can read notifications.",
                            "No action needed."));
                }
            }
        } catch (Exception e) {
            // The error row keeps the exception message so the reason stays visible in the detail
            // text.
            out.add(new Finding("notif-error",
                    "Notification check not available",
                    "OK",
                    "Not available on this device/Android version: " + e.getMessage(),
                    "Android did not expose this setting.",
                    "No action needed."));
        }

        // ── Active device-admin apps ──────────────────────────────────────
        try {
            // A missing policy service is treated the same as an empty admin list.
            DevicePolicyManager dpm = (DevicePolicyManager) ctx.getSystemService(Context.DEVICE_POLICY_SERVICE);
            List<ComponentName> admins = dpm != null ? dpm.getActiveAdmins() : null;
            if (admins == null || admins.isEmpty()) {
                out.add(new Finding("admin-none",
                        "Device admins: none",
                        "OK",
                        "No active device-admin apps.",
                        "Admins can enforce lock and wipe policies.",
                        "No action needed."));
            } else {
                // Emits one MEDIUM row per active admin with no cap. The id hashes the full
                // flattened component name, while the detail shows the shorter form.
                for (ComponentName cn : admins) {
                    out.add(new Finding("admin-" + Math.abs(cn.flattenToString().hashCode()),
                            "Device admin app",
                            "MEDIUM",
                            "Admin: " + cn.flattenToShortString(),
                            "Admin apps can lock or wipe the device if they are device admins.",
                            "Keep only admins you trust. Review in Settings > Security > Device admin apps."));
                }
            }
        } catch (Exception e) {
            // A failure here skips only the admin rows; the overlay and usage sections still run.
            out.add(new Finding("admin-error",
                    "Device admin check not available",
                    "OK",
                    "Not available on this device/Android version: " + e.getMessage(),
                    "Android did not expose this list.",
                    "No action needed."));
        }

        // ── Overlay (SYSTEM_ALERT_WINDOW) holders ─────────────────────────
        if (!inventoryOn) {
            // With the flag off, no package list or app-op state is read at all.
            out.add(new Finding("overlay-skipped",
                    "Overlay check skipped",
                    "OK",
                    "Skipped — permission toggle off. No overlay data was read.",
                    "You left the inventory toggle off, so overlay holders were not enumerated.",
                    "Turn the inventory toggle on and run again if you want this check."));
        } else {
            try {
                // The package list is fetched before the null check on AppOpsManager, so a failure
                // in getInstalledPackages is caught by the outer catch.
                AppOpsManager am = (AppOpsManager) ctx.getSystemService(Context.APP_OPS_SERVICE);
                PackageManager pm = ctx.getPackageManager();
                List<PackageInfo> pkgs = pm.getInstalledPackages(0);
                int emitted = 0;
                int flagged = 0;
                // Without AppOpsManager, the loop and the summary/none rows are skipped, so only
                // this error row is added.
                if (am == null) {
                    out.add(new Finding("overlay-error",
                            "Overlay check not available",
                            "OK",
                            "Not available on this device/Android version: no AppOpsManager.",
                            "Android did not expose overlay state.",
                            "No action needed."));
                } else {
                    for (PackageInfo pi : pkgs) {
                        // -1 marks a package whose uid could not be read, and such a package is
                        // skipped by the next check.
                        int uid = -1;
                        try {
                            if (pi.applicationInfo != null) uid = pi.applicationInfo.uid;
                        } catch (Exception ignored) {
                        }
                        if (uid < 0) continue;
                        int mode;
                        try {
                            // The op is named by its string. If the check throws for one package,
                            // only that package is skipped and the loop goes on.
                            mode = am.checkOpNoThrow("android:system_alert_window", uid, pi.packageName);
                        } catch (Exception e) {
                            continue;
                        }
                        // Only MODE_ALLOWED counts as holding the permission; every other mode,
                        // MODE_DEFAULT included, is skipped.
                        if (mode != AppOpsManager.MODE_ALLOWED) continue;
                            flagged++;
                            // flagged counts every holder, but at most 30 per-app rows are added.
                            // For example, 45 holders give 30 rows and a summary that reads 45.
                            if (emitted < 30) {
                                out.add(new Finding("overlay-" + pi.packageName,
                                        "Can draw over other apps: " + pi.packageName,
                                        "MEDIUM",
                                        "Package " + pi.packageName + " holds overlay permission.",
                                        "Overlays can show fake buttons over real apps.",
                                        "Keep only apps you trust. Revoke in Settings > Apps > Special access > Display over other apps."));
                                emitted++;
                            }
                    }
                    // No row says "none" while a per-app row exists, because this branch runs only
                    // when flagged is zero.
                    if (flagged == 0) {
                        out.add(new Finding("overlay-none",
                                "No overlay apps found",
                                "OK",
                                "No installed apps currently hold overlay permission.",
                                "No app can draw over others right now.",
                                "No action needed."));
                    } else {
                        // The summary is added after the per-app rows, which is why its text
                        // points to the list above.
                        out.add(new Finding("overlay-summary",
                                "Overlay permission: " + flagged + " app(s)",
                                "OK",
                                flagged + " app(s) can draw over other apps. See individual rows.",
                                "This is a count of overlay holders.",
                                "Review the list above."));
                    }
                }
            } catch (Exception e) {
                // Catches failures from the package list or package manager. Rows already added in
                // this block stay in the list.
                out.add(new Finding("overlay-error",
                        "Overlay check not available",
                        "OK",
                        "Not available on this device/Android version: " + e.getMessage(),
                        "The overlay list could not be read.",
                        "No action needed."));
            }
        }

        // ── Usage-access (PACKAGE_USAGE_STATS) holders ────────────────────
        if (!usageOn) {
            // The usage toggle is independent of the inventory toggle, so either section can run
            // alone.
            out.add(new Finding("usage-skipped",
                    "Usage-access check skipped",
                    "OK",
                    "Skipped — permission toggle off. No usage-access data was read.",
                    "You left the usage toggle off, so usage holders were not enumerated.",
                    "Turn the usage toggle on and run again if you want this check."));
        } else {
            try {
                // Follows the same steps as the overlay block: uid check, op check, MODE_ALLOWED
                // filter, a 30-row cap, then a none or summary row. Only the op name and row ids
                // differ.
                AppOpsManager am = (AppOpsManager) ctx.getSystemService(Context.APP_OPS_SERVICE);
                PackageManager pm = ctx.getPackageManager();
                List<PackageInfo> pkgs = pm.getInstalledPackages(0);
                int emitted = 0;
                int flagged = 0;
                if (am == null) {
                    out.add(new Finding("usage-error",
                            "Usage check not available",
                            "OK",
                            "Not available on this device/Android version: no AppOpsManager.",
                            "Android did not expose usage state.",
                            "No action needed."));
                } else {
                    for (PackageInfo pi : pkgs) {
                        int uid = -1;
                        try {
                            if (pi.applicationInfo != null) uid = pi.applicationInfo.uid;
                        } catch (Exception ignored) {
                        }
                        if (uid < 0) continue;
                        int mode;
                        try {
                            // A failure for one package skips only that package.
                            mode = am.checkOpNoThrow("android:get_usage_stats", uid, pi.packageName);
                        } catch (Exception e) {
                            continue;
                        }
                        // As with overlays, only an explicit MODE_ALLOWED is reported.
                        if (mode != AppOpsManager.MODE_ALLOWED) continue;
                            flagged++;
                            // The cap limits rows only, so the summary below still counts every
                            // holder.
                            if (emitted < 30) {
                                out.add(new Finding("usage-" + pi.packageName,
                                        "Has usage access: " + pi.packageName,
                                        "MEDIUM",
                                        "Package " + pi.packageName + " can read app-usage stats.",
                                        "Usage access reveals which apps you use and when.",
                                        "Keep only apps you trust. Revoke in Settings > Security > Usage access."));
                                emitted++;
                            }
                    }
                    // Added only when the loop found no holder.
                    if (flagged == 0) {
                        out.add(new Finding("usage-none",
                                "No usage-access apps found",
                                "OK",
                                "No installed apps currently hold usage access.",
                                "No app can read usage stats right now.",
                                "No action needed."));
                    } else {
                        // Like the overlay summary, this row is added after the per-app rows.
                        out.add(new Finding("usage-summary",
                                "Usage access: " + flagged + " app(s)",
                                "OK",
                                flagged + " app(s) hold usage access. See individual rows.",
                                "This is a count of usage-access holders.",
                                "Review the list above."));
                    }
                }
            } catch (Exception e) {
                // The usage section is the last one, so the method returns right after this row.
                out.add(new Finding("usage-error",
                        "Usage check not available",
                        "OK",
                        "Not available on this device/Android version: " + e.getMessage(),
                        "The usage list could not be read.",
                        "No action needed."));
            }
        }

        // The rows come back in section order, and within the overlay and usage sections in the
        // order of the package list.
        return out;
    }
}
