/*
 * Runs a fixed series of read-only checks on the device and turns each result into a Finding with
 * a severity, a technical detail, a plain meaning and a suggested action. run does the checks in
 * this order: device info, build age, storage encryption, lock screen, developer options, USB
 * debugging, wireless debugging, device management. Each check has its own try block, so a failing
 * or missing system service only replaces that one entry with a not-available finding, and the
 * checks after it still run. Unavailable values are always reported with severity OK, so they
 * never raise the overall risk.
 */
package app.evmemex;

import android.app.KeyguardManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import java.util.ArrayList;
import java.util.List;

/**
 * Read-only device posture checks. Nothing here changes any device setting. Some
 * values may be unavailable on a given device; those are reported as
 * "Not available on this device" rather than faked.
 */
public final class DeviceChecks {

    private DeviceChecks() { }

    /**
     * Returns a new list each call with one finding per check. Callers can rely on the ids to tell
     * entries apart, because each check uses a fixed id in both its success path and its failure
     * path.
     */
    public static List<Finding> run(Context ctx) {
        List<Finding> out = new ArrayList<Finding>();

        try {
            String patch = Build.VERSION.SECURITY_PATCH;
            String info = "Model "
                    + Build.MANUFACTURER + " "
                    + Build.MODEL + ", Android "
                    + Build.VERSION.RELEASE + " (SDK "
                    + Build.VERSION.SDK_INT + "), patch "
                    + (patch == null ? "unknown" : patch);
            out.add(new Finding("device-info", "Device: " + Build.MANUFACTURER + " " + Build.MODEL,
                    "OK", info,
                    "This identifies the phone and how current its software is.",
                    "No action needed. Keep system updates turned on."));
        } catch (Exception e) {
            out.add(notAvailable("device-info", "Device info", e));
        }

        try {
            String fp = Build.FINGERPRINT;
            long buildTime = Build.TIME;
            long now = System.currentTimeMillis();
            // Whole days, truncated: a build 800.9 days old gives 800. A Build.TIME of 0 or below
            // means the time is unknown and gives -1.
            long ageDays = buildTime > 0 ? (now - buildTime) / (24L * 3600 * 1000) : -1;
            StringBuilder d = new StringBuilder();
            d.append("Fingerprint: ").append(fp);
            if (ageDays >= 0) d.append(", build age about ").append(ageDays).append(" days.");
            else d.append(", build time unknown.");
            // The cutoff is strictly more than 730 days. 731 days gives MEDIUM, while exactly 730
            // days, or an unknown age of -1, falls to the OK branch.
            if (ageDays >= 0 && ageDays > 730) {
                out.add(new Finding("build-age", "System build is very old", "MEDIUM",
                        d.toString(),
                        "Very old builds usually miss years of security fixes.",
                        "Check Settings > System > System update and install any update."));
            } else {
                out.add(new Finding("build-age", "System build age", "OK", d.toString(),
                        "Build age hints at how stale the software may be.",
                        "Keep automatic updates on."));
            }
        } catch (Exception e) {
            out.add(notAvailable("build-age", "Build age", e));
        }

        try {
            DevicePolicyManager dpm = (DevicePolicyManager) ctx.getSystemService(Context.DEVICE_POLICY_SERVICE);
            if (dpm == null) {
                out.add(new Finding("encryption", "Encryption status not available", "OK",
                        "Not available on this device/Android version: no DevicePolicyManager.",
                        "Android did not expose encryption status.",
                        "No action needed."));
            } else {
                int st = dpm.getStorageEncryptionStatus();
                // Severity starts at OK and is changed only for activating (LOW) and inactive
                // (HIGH). Active, unsupported and unrecognised codes stay OK.
                String s, sev = "OK";
                if (st == DevicePolicyManager.ENCRYPTION_STATUS_ACTIVE) { s = "Storage encryption is active."; }
                else if (st == DevicePolicyManager.ENCRYPTION_STATUS_ACTIVATING) { s = "Storage encryption is activating."; sev = "LOW"; }
                else if (st == DevicePolicyManager.ENCRYPTION_STATUS_INACTIVE) { s = "Storage encryption is inactive."; sev = "HIGH"; }
                else if (st == DevicePolicyManager.ENCRYPTION_STATUS_UNSUPPORTED) { s = "Storage encryption is not supported on this device."; }
                else s = "Storage encryption status code: " + st + ".";
                out.add(new Finding("encryption", "Storage encryption", sev,
                        s + " (status=" + st + ")",
                        "Encryption protects data if the phone is lost or stolen.",
                        sev.equals("OK") ? "No action needed." : "Turn on encryption in Settings > Security if offered."));
            }
        } catch (Exception e) {
            out.add(notAvailable("encryption", "Encryption status", e));
        }

        try {
            KeyguardManager km = (KeyguardManager) ctx.getSystemService(Context.KEYGUARD_SERVICE);
            if (km == null) {
                out.add(new Finding("lockscreen", "Lock screen check not available", "OK",
                        "Not available on this device/Android version: no KeyguardManager.",
                        "Android did not expose lock-screen state.",
                        "No action needed."));
            } else {
                // isDeviceSecure has its own inner try, so a failure in that call still produces a
                // lockscreen entry through the same notAvailable path as the outer catch.
                try {
                    if (km.isDeviceSecure()) {
                        out.add(new Finding("lockscreen", "Lock screen is secured", "OK",
                                "A PIN, pattern, password or biometric lock is set.",
                                "A secure lock protects data when the phone is locked.",
                                "No action needed."));
                    } else {
                        out.add(new Finding("lockscreen", "No secure lock screen", "HIGH",
                                "No secure lock screen is set.",
                                "Without a lock, anyone holding the phone can open it.",
                                "Set a PIN or stronger lock in Settings > Security."));
                    }
                } catch (Exception inner) {
                    out.add(notAvailable("lockscreen", "Lock screen", inner));
                }
            }
        } catch (Exception e) {
            out.add(notAvailable("lockscreen", "Lock screen", e));
        }

        try {
            // The default of 0 applies when the key is absent. Only the exact value 1 counts as
            // on; any other value, such as 2, is reported as off.
            if (Settings.Global.getInt(ctx.getContentResolver(),
                    Settings.Global.DEVELOPMENT_SETTINGS_ENABLED, 0) == 1) {
                out.add(new Finding("dev-options", "Developer options are on", "MEDIUM",
                        "DEVELOPMENT_SETTINGS_ENABLED=1.",
                        "Developer options expose powerful debugging features.",
                        "Turn them off in Settings > System > Developer options unless you need them."));
            } else {
                out.add(new Finding("dev-options", "Developer options are off", "OK",
                        "DEVELOPMENT_SETTINGS_ENABLED=0.",
                        "Developer options are disabled.",
                        "No action needed."));
            }
        } catch (Exception e) {
            out.add(notAvailable("dev-options", "Developer options", e));
        }

        try {
            if (Settings.Global.getInt(ctx.getContentResolver(),
                    Settings.Global.ADB_ENABLED, 0) == 1) {
                out.add(new Finding("usb-debug", "USB debugging is on", "HIGH",
                        "ADB_ENABLED=1. A computer can use ADB over USB.",
                        "USB debugging lets a connected computer run privileged commands.",
                        "Turn it off in Developer options unless you are actively using it."));
            } else {
                out.add(new Finding("usb-debug", "USB debugging is off", "OK",
                        "ADB_ENABLED=0.",
                        "No ADB access over USB.",
                        "No action needed."));
            }
        } catch (Exception e) {
            out.add(notAvailable("usb-debug", "USB debugging", e));
        }

        try {
            // Looked up by a literal key name, not by a Settings constant. An absent key reads as
            // 0 and is reported as off, as the detail text says.
            if (Settings.Global.getInt(ctx.getContentResolver(),
                    "adb_wifi_enabled", 0) == 1) {
                out.add(new Finding("adb-wifi", "Wireless debugging is on", "HIGH",
                        "adb_wifi_enabled=1. ADB over Wi-Fi is enabled.",
                        "Wireless debugging lets nearby devices use ADB without a cable.",
                        "Turn it off in Developer options > Wireless debugging unless needed."));
            } else {
                out.add(new Finding("adb-wifi", "Wireless debugging is off", "OK",
                        "adb_wifi_enabled=0 (or key absent, treated as off).",
                        "No wireless ADB access.",
                        "No action needed."));
            }
        } catch (Exception e) {
            out.add(notAvailable("adb-wifi", "Wireless debugging", e));
        }

        try {
            DevicePolicyManager dpm = (DevicePolicyManager) ctx.getSystemService(Context.DEVICE_POLICY_SERVICE);
            if (dpm == null) {
                out.add(new Finding("managed", "Management check not available", "OK",
                        "Not available on this device/Android version: no DevicePolicyManager.",
                        "Android did not expose management state.",
                        "No action needed."));
            } else {
                // These start as "not managed" defaults. Each of the three queries below has its
                // own catch, so one that throws simply leaves its default in place while the
                // others still count.
                boolean hasAdmins = false;
                String adminList = "none";
                try {
                    List<ComponentName> admins = dpm.getActiveAdmins();
                    if (admins != null && !admins.isEmpty()) {
                        hasAdmins = true;
                        adminList = admins.toString();
                    }
                } catch (Exception ignored) { /* not critical */ }
                boolean isDO = false, isPO = false;
                // Both owner checks ask about this app's own package, not about any other app that
                // might own the device.
                try { isDO = dpm.isDeviceOwnerApp(ctx.getPackageName()); } catch (Exception ignored) { }
                try { isPO = dpm.isProfileOwnerApp(ctx.getPackageName()); } catch (Exception ignored) { }
                // Any one signal is enough: an active admin, or this app as device owner or
                // profile owner. The severity stays OK either way and only the wording and advice
                // change.
                boolean managed = hasAdmins || isDO || isPO;
                String d = "Active admins: " + adminList + ". This app is device owner: "
                        + isDO + ", profile owner: " + isPO + ".";
                out.add(new Finding("managed",
                        managed ? "Device management is active" : "No device management detected", "OK",
                        (managed ? "This device has management or admin apps active. " : "No device management detected. ") + d,
                        "Management apps can enforce policies and restrictions.",
                        managed ? "If you did not expect management (for example a work phone), ask your administrator." : "No action needed."));
            }
        } catch (Exception e) {
            out.add(notAvailable("managed", "Device management", e));
        }

        return out;
    }

    /**
     * A null exception gives "unknown reason". An exception with a null message is shown as the
     * text null, because String.valueOf is applied to it.
     */
    static Finding notAvailable(String id, String label, Exception e) {
        String msg = e == null ? "unknown reason" : String.valueOf(e.getMessage());
        return new Finding(id, label + " not available", "OK",
                "Not available on this device/Android version: " + msg,
                "Android did not expose this value on this device.",
                "No action needed. No value was faked.");
    }
}
