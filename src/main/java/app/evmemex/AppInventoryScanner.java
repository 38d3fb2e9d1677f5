/*
 * Scans installed packages and flags those installed outside the Play Store installer, those with
 * targetSdk below 29, and those whose first signing certificate hash differs from a baseline
 * passed in by the caller. While it scans, it fills a second caller-supplied map with packageName
 * to lowercase hex SHA-256 for each package whose certificate could be read. computeSha256Hex does
 * the hashing; the package query flags must match its SDK branch, or the certificate field it
 * reads stays null. A summary row goes first, and the per-package rows share one cap counter.
 */
package app.evmemex;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.os.Build;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Real on-device app inventory read with a local signer baseline. Enumerates
 * installed packages, flags sideloads (installer not Google Play), flags very
 * old targetSdk values, and records a SHA-256 of each package's first signing
 * cert. Any later scan reporting a DIFFERENT signer for the same package is
 * flagged HIGH.
 *
 * The previous signer baseline is passed in by the caller. The scanner itself
 * only returns new findings plus an updated snapshot map of
 * packageName -> sha256(signer).
 */
public final class AppInventoryScanner {
    private AppInventoryScanner() {
    }

    /**
     * outNewBaseline is filled as a side effect and may be null, in which case no snapshot is
     * kept. A null prevBaseline turns off signer-change detection.
     */
    public static List<Finding> run(Context ctx, boolean inventoryEnabled,
                                    Map<String, String> prevBaseline,
                                    Map<String, String> outNewBaseline) {
        List<Finding> out = new ArrayList<Finding>();
        // The early return means outNewBaseline is left untouched when the scan is off.
        if (!inventoryEnabled) {
            out.add(new Finding("apps-skipped",
                    "App inventory skipped",
                    "OK",
                    "Skipped — permission toggle off. No package data was read.",
                    "You left the app-inventory toggle off, so nothing was read.",
                    "Turn the inventory toggle on and run again if you want this check."));
            return out;
        }
        try {
            PackageManager pm = ctx.getPackageManager();
            List<PackageInfo> pkgs;
            // On API 28 and up, signingInfo is filled only by GET_SIGNING_CERTIFICATES; older
            // versions fill signatures through GET_SIGNATURES. computeSha256Hex reads the field
            // that matches this branch.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                pkgs = pm.getInstalledPackages(
                        PackageManager.GET_SIGNING_CERTIFICATES
                                | PackageManager.GET_META_DATA);
            } else {
                @SuppressWarnings("deprecation")
                List<PackageInfo> old = pm.getInstalledPackages(
                        PackageManager.GET_SIGNATURES
                                | PackageManager.GET_META_DATA);
                pkgs = old;
            }

            int totalSideload = 0;
            int totalOldTarget = 0;
            int totalSignerChanged = 0;
            int outEmitted = 0;

            // Each package is checked independently. Failed reads leave defaults: installer null,
            // targetSdk 0, isSystem false.
            for (PackageInfo pi : pkgs) {
                String pkg = pi.packageName;
                String installer = null;
                int targetSdk = 0;
                boolean isSystem = false;
                try {
                    // If the installer cannot be read, it stays null, and the package then counts
                    // as a sideload unless it is a system app.
                    installer = pm.getInstallerPackageName(pkg);
                } catch (Exception ignored) {
                }
                try {
                    // Falls back to a fresh lookup when the package entry has no application info.
                    // If both fail, targetSdk stays 0 and the old-target check below is skipped.
                    ApplicationInfo ai = pi.applicationInfo != null
                            ? pi.applicationInfo
                            : pm.getApplicationInfo(pkg, 0);
                    targetSdk = ai.targetSdkVersion;
                    isSystem = (ai.flags & ApplicationInfo.FLAG_SYSTEM) != 0;
                } catch (Exception ignored) {
                }
                // versionName and version code are used only in the sideload detail text.
                String ver = pi.versionName != null ? pi.versionName : "unknown";
                long vc = 0;
                try {
                    // getLongVersionCode is used from API 28 on; older versions use the int
                    // versionCode.
                    vc = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
                            ? pi.getLongVersionCode()
                            : pi.versionCode;
                } catch (Exception ignored) {
                }

                // SHA-256 of first signing cert.
                String sha = computeSha256Hex(pi);
                // A package with no readable certificate is left out of the new baseline, so a
                // later scan has no stored hash to compare it against.
                if (sha != null && outNewBaseline != null) {
                    outNewBaseline.put(pkg, sha);
                }

                // System apps are never flagged as sideloads. For other apps, any installer other
                // than the Play Store package, or an unknown one, counts.
                boolean isSideload = !isSystem
                        && (installer == null
                        || !installer.equals("com.android.vending"));
                if (isSideload) {
                    totalSideload++;
                    // outEmitted is shared by all row kinds. Sideload rows stop once 40 rows
                    // exist, old-target rows at 60 and signer rows at 80, but the totals keep
                    // counting.
                    if (outEmitted < 40) {
                        // Shows only the first 16 hex characters plus "...", or "unknown" when no
                        // hash was computed.
                        String shortSha = sha == null ? "unknown" : sha.substring(0, Math.min(16, sha.length())) + "...";
                        out.add(new Finding("sideload-" + pkg,
                                "Installed outside Play Store: " + pkg,
                                "MEDIUM",
                                "Package " + pkg + " v" + ver + " (" + vc + "), "
                                        + "targetSdk " + targetSdk + ", "
                                        + "installer=" + (installer == null ? "unknown" : installer)
                                        + ", sha256=" + shortSha,
                                "Apps from outside the Play Store miss Play Protect review.",
                                "Only keep it if you trust the source. Remove anything you do not recognise."));
                        outEmitted++;
                    }
                }

                // targetSdk 0 means it was not read, so it is excluded. Values 1 to 28 add to the
                // total even when no row is added.
                if (targetSdk != 0 && targetSdk < 29) {
                    totalOldTarget++;
                    // Below 26, a MEDIUM row is added for any package, system apps included.
                    if (targetSdk < 26) {
                        if (outEmitted < 60) {
                            out.add(new Finding("oldtarget-" + pkg,
                                    "Very old targetSdk: " + pkg + " (" + targetSdk + ")",
                                    "MEDIUM",
                                    "Package " + pkg + " targets SDK " + targetSdk + ", "
                                            + "installer=" + (installer == null ? "unknown" : installer),
                                    "Very old targets miss modern security behaviour.",
                                    "Update the app if possible, or replace it with a maintained one."));
                            outEmitted++;
                        }
                    } else if (isSideload && outEmitted < 60) {
                        out.add(new Finding("oldtarget-" + pkg,
                                "Old targetSdk: " + pkg + " (" + targetSdk + ")",
                                "LOW",
                                "Package " + pkg + " targets SDK " + targetSdk + ".",
                                "Older targets miss some newer protections.",
                                "Update the app when you can."));
                        outEmitted++;
                    }
                }

                // Signer-change detection against the previous baseline.
                if (prevBaseline != null && sha != null) {
                    String prev = prevBaseline.get(pkg);
                    if (prev != null && !prev.equals(sha)) {
                        totalSignerChanged++;
                        if (outEmitted < 80) {
                            // Both hashes are cut to 16 characters for display. The comparison
                            // above uses the full strings.
                            String ps = prev.length() > 16 ? prev.substring(0, 16) + "..." : prev;
                            String cs = sha.length() > 16 ? sha.substring(0, 16) + "..." : sha;
                            out.add(new Finding("signer-" + pkg,
                                    "Signer changed: " + pkg,
                                    "HIGH",
                                    "Package " + pkg + " signer SHA-256 differs from the previous scan. "
                                            + "Previous=" + ps + " current=" + cs,
                                    "A changed signer can mean the app was reinstalled with a different signature.",
                                    "Update from the original source. If you did not reinstall it, remove it."));
                            outEmitted++;
                        }
                    }
                }
            }

            // pkgs.size() counts every package returned, including those with no flags.
            String summary = "Checked " + pkgs.size() + " packages. "
                    + "Outside Play Store: " + totalSideload + ". "
                    + "Old targetSdk (<29): " + totalOldTarget + ". "
                    + "Signer changes: " + totalSignerChanged + ".";
            // Inserted at index 0 after the loop, so the summary comes before all per-package rows
            // even though its totals are known only now.
            out.add(0, new Finding("apps-summary",
                    "App inventory: " + pkgs.size() + " apps",
                    "OK",
                    summary + " Installer names and signer hashes were read on this device only.",
                    "This is a count of what is installed.",
                    "Review any flagged apps below."));

            // Added only when all three totals are zero, which also means no per-package row was
            // added.
            if (totalSideload == 0 && totalOldTarget == 0 && totalSignerChanged == 0) {
                out.add(new Finding("apps-clean",
                        "No risky app flags",
                        "OK",
                        "No sideload, old-target or signer-change flags in this scan.",
                        "Your installed apps passed these checks.",
                        "No action needed."));
            }
        } catch (Exception e) {
            // A failure of the package query, or anything else not caught per package, replaces
            // the whole scan with this row; rows already added stay in the list.
            out.add(new Finding("apps-error",
                    "App inventory not available",
                    "OK",
                    "Not available on this device/Android version: " + e.getMessage(),
                    "The package list could not be read.",
                    "Try again. No data was faked."));
        }
        return out;
    }

    /** Returns a lowercase hex SHA-256 of the first signing cert, or null on failure. */
    static String computeSha256Hex(PackageInfo pi) {
        // Hashes only index 0 of the signer array. Any failure, including a missing certificate,
        // returns null instead of throwing.
        try {
            byte[] certBytes = null;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                SigningInfo si = pi.signingInfo;
                if (si != null) {
                    Signature[] sigs = si.getApkContentsSigners();
                    if (sigs != null && sigs.length > 0) {
                        // getApkContentsSigners gives the signers of the current APK contents.
                        // With several signers, only the first one is hashed.
                        certBytes = sigs[0].toByteArray();
                    }
                }
            } else {
                @SuppressWarnings("deprecation")
                Signature[] sigs = pi.signatures;
                if (sigs != null && sigs.length > 0) {
                    certBytes = sigs[0].toByteArray();
                }
            }
            // A null here means neither signer field was filled, usually because the package query
            // flags did not request it.
            if (certBytes == null) return null;
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            byte[] digest = md.digest(certBytes);
            StringBuilder sb = new StringBuilder();
            // %02x on each Byte gives two lowercase hex digits even for negative bytes, so the
            // result is always 64 characters.
            for (byte b : digest) sb.append(String.format("%02x", b));
            return sb.toString();
        } catch (Exception e) {
            return null;
        }
    }
}
