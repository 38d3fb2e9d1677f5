/*
 * Runs AccessInventoryScanner.run against Robolectric's settings, device-policy, package and
 * app-ops shadows and counts findings by id prefix and severity. The first test feeds
 * colon-separated lists full of empty pieces, registers one active admin and turns both toggles
 * off. The second installs two packages with fixed uids and sets their app-op modes so that each
 * holds exactly one of the overlay and usage accesses.
 */
package app.evmemex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.provider.Settings;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AccessInventoryScannerTest {

    final Context ctx = RuntimeEnvironment.getApplication();

    /**
     * Counts findings whose id starts with the prefix and whose severity matches exactly. The
     * match is case-sensitive, so "medium" would not count as "MEDIUM".
     */
    static int count(List<Finding> out, String prefix, String severity) {
        int n = 0;
        for (Finding f : out) if (f.id.startsWith(prefix) && f.severity.equals(severity)) n++;
        return n;
    }

    @Test
    public void servicesListenersAndAdminsSkippingEmptyPieces() {
        ContentResolver cr = ctx.getContentResolver();
        // Leading, doubled and trailing colons leave empty pieces in this list. Two a11y MEDIUM
        // findings and no a11y-none show that only com.a/.A and com.b/.B are counted.
        Settings.Secure.putString(cr, "enabled_accessibility_services", ":com.a/.A::com.b/.B:");
        // A lone colon yields only empty pieces, so no listener is counted and notif-none must
        // appear.
        Settings.Secure.putString(cr, "enabled_notification_listeners", ":");
        shadowOf(ctx.getSystemService(DevicePolicyManager.class))
                .setActiveAdmin(new ComponentName("com.mdm", "com.mdm.Admin"));
        // With both flags false the test expects the overlay and usage "-skipped" findings instead
        // of per-app ones.
        List<Finding> out = AccessInventoryScanner.run(ctx, false, false);
        assertEquals(2, count(out, "a11y-", "MEDIUM"));
        assertNull(TestApp.find(out, "a11y-none"));
        assertEquals(0, count(out, "notif-", "MEDIUM"));
        assertNotNull(TestApp.find(out, "notif-none"));
        assertEquals(1, count(out, "admin-", "MEDIUM"));
        assertNotNull(TestApp.find(out, "overlay-skipped"));
        assertNotNull(TestApp.find(out, "usage-skipped"));
    }

    /**
     * The uid set here must equal the uid passed to setMode, because app-op modes are keyed by uid
     * and package together.
     */
    void install(String name, int uid) {
        PackageInfo pi = new PackageInfo();
        pi.packageName = name;
        pi.applicationInfo = new ApplicationInfo();
        pi.applicationInfo.packageName = name;
        pi.applicationInfo.uid = uid;
        shadowOf(ctx.getPackageManager()).installPackage(pi);
    }

    @Test
    public void overlayAndUsageHoldersWithTheirToggles() {
        install("com.overlay", 10050);
        install("com.usage", 10051);
        AppOpsManager ops = ctx.getSystemService(AppOpsManager.class);
        shadowOf(ops).setMode("android:system_alert_window", 10050, "com.overlay", AppOpsManager.MODE_ALLOWED);
        shadowOf(ops).setMode("android:system_alert_window", 10051, "com.usage", AppOpsManager.MODE_IGNORED);
        shadowOf(ops).setMode("android:get_usage_stats", 10050, "com.overlay", AppOpsManager.MODE_DEFAULT);
        shadowOf(ops).setMode("android:get_usage_stats", 10051, "com.usage", AppOpsManager.MODE_ALLOWED);
        // With both flags true, each package appears only under the access it was allowed, and
        // each access gets a summary finding.
        List<Finding> out = AccessInventoryScanner.run(ctx, true, true);
        assertNotNull(TestApp.find(out, "overlay-com.overlay"));
        assertNull(TestApp.find(out, "overlay-com.usage"));
        assertNotNull(TestApp.find(out, "overlay-summary"));
        assertNotNull(TestApp.find(out, "usage-com.usage"));
        assertNull(TestApp.find(out, "usage-com.overlay"));
        assertNotNull(TestApp.find(out, "usage-summary"));
    }
}
