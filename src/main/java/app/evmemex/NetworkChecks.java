/*
 * Runs four groups of read-only network checks in order: the active network's transport, the
 * Private DNS mode, Wi-Fi connection and radio state, and whether this app may send cleartext
 * traffic. Each group has its own try block and adds one Finding, so a failure in one group
 * becomes a "not available" finding and later groups still run. Only Private DNS off and permitted
 * cleartext are marked LOW; every other outcome, errors included, is marked OK. The describe
 * helper turns a capabilities object into a short transport list for the network-type finding.
 */
package app.evmemex;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.security.NetworkSecurityPolicy;

import java.util.ArrayList;
import java.util.List;

/**
 * Network and connectivity checks. Android only. Uses ConnectivityManager,
 * NetworkCapabilities, the Private DNS setting, WifiManager for radio state,
 * and NetworkSecurityPolicy for the cleartext flag.
 *
 * Honesty note: the public API does not expose the current Wi-Fi
 * security type. We do NOT guess it. We report connected state and radio state
 * and state plainly that the security type is not available.
 */
public final class NetworkChecks {

    private NetworkChecks() {}

    /**
     * Returns a new list holding the findings in group order; the context is used only for system
     * services, the content resolver and its application context.
     */
    public static List<Finding> run(Context ctx) {
        List<Finding> out = new ArrayList<>();

        // 1. Active network type.
        try {
            ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm == null) {
                out.add(new Finding("net-active", "Network check not available", "OK",
                        "Not available on this device/Android version: no ConnectivityManager.",
                        "Android did not expose network state.", "No action needed."));
            } else {
                Network active = null;
                // A throwing lookup is treated like no active network, so the user sees "No active
                // network" rather than the generic error finding.
                try { active = cm.getActiveNetwork(); } catch (Exception ignore) {}
                if (active == null) {
                    out.add(new Finding("net-active", "No active network", "OK",
                            "No active network reported.",
                            "No traffic can leave the phone right now.", "No action needed."));
                } else {
                    NetworkCapabilities caps = null;
                    // Same pattern: an exception here leaves caps null and produces the "details
                    // not available" finding.
                    try { caps = cm.getNetworkCapabilities(active); } catch (Exception ignore) {}
                    if (caps == null) {
                        out.add(new Finding("net-caps", "Network details not available", "OK",
                                "Not available on this device/Android version: capabilities null.",
                                "Android did not expose network capabilities.", "No action needed."));
                    } else {
                        boolean wifi = caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI);
                        boolean cell = caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR);
                        boolean vpn = caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN);
                        boolean eth = caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET);
                        // The ternary order sets precedence when several transports are present:
                        // VPN beats Wi-Fi, Wi-Fi beats cellular, cellular beats Ethernet. For
                        // example, caps with both VPN and WIFI give type "VPN" and take the VPN
                        // branch below.
                        String type = vpn ? "VPN" : wifi ? "Wi-Fi" : cell ? "Cellular" : eth ? "Ethernet" : "Other";
                        if (vpn) {
                            out.add(new Finding("net-vpn", "VPN is active", "OK",
                                    "Active network uses a VPN transport. Type=" + type + ".",
                                    "A VPN routes traffic through another server. Often intentional for privacy.",
                                    "If you did not turn a VPN on, check Settings > Network > VPN."));
                        } else {
                            // The detail uses describe, which lists every transport present, while
                            // the title shows only the single chosen type.
                            out.add(new Finding("net-type", "Active network: " + type, "OK",
                                    "Active transports: " + describe(caps),
                                    "This is how the phone reaches the internet.", "No action needed."));
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Catches anything thrown in group 1, for instance a ClassCastException from the
            // system service cast, and records its message.
            out.add(new Finding("net-error", "Network check not available", "OK",
                    "Not available on this device/Android version: " + e.getMessage(),
                    "The network state could not be read.", "No action needed."));
        }

        // 2. Private DNS.
        try {
            // Reads the global setting by its raw key. A missing key returns null; any value other
            // than exactly "off" is reported as OK and shown verbatim, so an unfamiliar mode also
            // counts as on.
            String mode = Settings.Global.getString(ctx.getContentResolver(), "private_dns_mode");
            if (mode == null) {
                out.add(new Finding("dns", "Private DNS state unknown", "OK",
                        "Not available on this device/Android version: private_dns_mode returned null.",
                        "Android did not expose Private DNS mode.", "No action needed."));
            } else if (mode.equals("off")) {
                out.add(new Finding("dns", "Private DNS is off", "LOW",
                        "private_dns_mode=off. DNS queries may be visible to the network.",
                        "Private DNS encrypts name lookups.",
                        "Consider Automatic or a hostname in Settings > Network > Private DNS."));
            } else {
                out.add(new Finding("dns", "Private DNS: " + mode, "OK",
                        "private_dns_mode=" + mode + ".",
                        "Encrypted DNS protects lookups.", "No action needed."));
            }
        } catch (Exception e) {
            out.add(new Finding("dns-error", "Private DNS check not available", "OK",
                    "Not available on this device/Android version: " + e.getMessage(),
                    "Android did not expose this setting.", "No action needed."));
        }

        // 3. Wi-Fi state (best effort, security type genuinely not exposed).
        try {
            // Group 3 looks the connectivity service up again instead of reusing group 1's locals,
            // so it still runs if group 1 failed.
            ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
            boolean wifiConnected = false;
            boolean wifiApiOk = false;
            boolean wifiEnabled = false;
            NetworkCapabilities caps = null;
            // If this block throws, wifiConnected stays false, so the description reports not
            // connected rather than an error.
            try {
                Network active = (cm != null) ? cm.getActiveNetwork() : null;
                if (cm != null && active != null) caps = cm.getNetworkCapabilities(active);
                wifiConnected = caps != null && caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI);
            } catch (Exception ignore) {}
            try {
                // WifiManager is taken from the application context, since obtaining it from an
                // activity context can leak that activity on older Android versions. wifiApiOk is
                // set only after isWifiEnabled returns, so a thrown call leaves the radio state
                // reported as not available.
                WifiManager wm = (WifiManager) ctx.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                if (wm != null) { wifiEnabled = wm.isWifiEnabled(); wifiApiOk = true; }
            } catch (Exception ignore) {}

            // Example: not connected and no WifiManager gives "Wi-Fi connected=false, radio state
            // not available. Security type: not available (public APIs only)."
            String description = "Wi-Fi connected=" + wifiConnected
                    + (wifiApiOk ? ", radio enabled=" + wifiEnabled : ", radio state not available")
                    + ". Security type: not available (public APIs only).";
            out.add(new Finding("wifi", "Wi-Fi state (best effort)", "OK", description,
                    "Android public APIs do not expose the current Wi-Fi security type.",
                    "For sensitive work prefer networks you trust. Security type is reported as not available rather than guessed."));
        } catch (Exception e) {
            out.add(new Finding("wifi-error", "Wi-Fi check not available", "OK",
                    "Not available on this device/Android version: " + e.getMessage(),
                    "Wi-Fi state could not be read.", "No action needed."));
        }

        // 4. Cleartext traffic policy for this app.
        boolean permitted = true;
        // permitted starts true, so if the policy cannot be read the LOW cleartext finding is
        // reported rather than the OK one.
        try { permitted = NetworkSecurityPolicy.getInstance().isCleartextTrafficPermitted(); } catch (Exception ignore) {}
        try {
            if (permitted) {
                out.add(new Finding("cleartext", "Cleartext traffic permitted (this app)", "LOW",
                        "NetworkSecurityPolicy reports cleartext is permitted for this app.",
                        "Cleartext HTTP can be read on the network.",
                        "Prefer HTTPS. No device-wide claim is made here."));
            } else {
                out.add(new Finding("cleartext", "Cleartext blocked (this app)", "OK",
                        "NetworkSecurityPolicy reports cleartext is not permitted for this app.",
                        "This app blocks plain HTTP by policy.", "No action needed."));
            }
        } catch (Exception e) {
            out.add(new Finding("cleartext-error", "Cleartext check not available", "OK",
                    "Not available on this device/Android version: " + e.getMessage(),
                    "The cleartext policy could not be read.", "No action needed."));
        }

        return out;
    }

    /**
     * Appends a token for each of four transports in fixed order and trims the trailing space;
     * Wi-Fi plus VPN gives "WIFI VPN". If none of the four is present the result is "unknown",
     * never an empty string. The caller must pass non-null caps.
     */
    static String describe(NetworkCapabilities caps) {
        StringBuilder sb = new StringBuilder();
        if (caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) sb.append("WIFI ");
        if (caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) sb.append("CELL ");
        if (caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) sb.append("VPN ");
        if (caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) sb.append("ETH ");
        String s = sb.toString().trim();
        return s.length() == 0 ? "unknown" : s;
    }
}
