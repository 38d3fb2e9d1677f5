/*
 * runWith gives the active network a fresh capability set with the given transports, writes
 * private_dns_mode, and runs NetworkChecks. The tests check that a VPN transport is reported in
 * place of the plain network-type finding, and how the DNS mode maps to severity.
 */
package app.evmemex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.provider.Settings;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;

@RunWith(RobolectricTestRunner.class)
public class NetworkChecksTest {

    final Context ctx = RuntimeEnvironment.getApplication();

    List<Finding> runWith(String privateDns, int... transports) {
        ConnectivityManager cm = ctx.getSystemService(ConnectivityManager.class);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        for (int t : transports) shadowOf(caps).addTransportType(t);
        // The capabilities are attached to whatever network the shadow reports as active.
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
        Settings.Global.putString(ctx.getContentResolver(), "private_dns_mode", privateDns);
        return NetworkChecks.run(ctx);
    }

    @Test
    public void vpnAheadOfWifiAndPrivateDnsOff() {
        // VPN over Wi-Fi: net-vpn mentions Type=VPN, net-type is absent, DNS "off" is LOW, and
        // exactly four findings come back.
        List<Finding> out = runWith("off", NetworkCapabilities.TRANSPORT_WIFI, NetworkCapabilities.TRANSPORT_VPN);
        assertTrue(TestApp.find(out, "net-vpn").detail.contains("Type=VPN"));
        assertNull(TestApp.find(out, "net-type"));
        assertEquals("LOW", TestApp.find(out, "dns").severity);
        assertTrue(TestApp.find(out, "wifi").detail.startsWith("Wi-Fi connected=true"));
        assertEquals(4, out.size());
    }

    @Test
    public void wifiWithPrivateDnsOn() {
        // Mode "hostname" counts as private DNS on and gives OK.
        List<Finding> out = runWith("hostname", NetworkCapabilities.TRANSPORT_WIFI);
        assertEquals("Active network: Wi-Fi", TestApp.find(out, "net-type").title);
        assertEquals("OK", TestApp.find(out, "dns").severity);
    }
}
