/*
 * Checks AppInventoryScanner.run against packages installed into Robolectric with a chosen target
 * SDK, flags, installer and signing certificate. The first test runs with an empty previous
 * baseline and collects sideload and old-target findings while filling a fresh baseline map. It
 * then runs again with that map, one entry altered, and expects exactly one signer change. The
 * second test shows that with the toggle off the scanner returns only a skip finding and writes
 * nothing into the output map.
 */
package app.evmemex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;

@RunWith(RobolectricTestRunner.class)
public class AppInventoryScannerTest {

    final Context ctx = RuntimeEnvironment.getApplication();
    final PackageManager pm = ctx.getPackageManager();

    /**
     * A null installer leaves no installer recorded; the first test expects such non-system
     * packages to be flagged as sideloaded.
     */
    void install(String name, int targetSdk, int flags, String installer, String cert) {
        PackageInfo pi = new PackageInfo();
        pi.packageName = name;
        pi.applicationInfo = new ApplicationInfo();
        pi.applicationInfo.packageName = name;
        pi.applicationInfo.targetSdkVersion = targetSdk;
        pi.applicationInfo.flags = flags;
        // SigningInfo is created through Robolectric's Shadow so its signatures can be set on the
        // shadow on the next line.
        pi.signingInfo = Shadow.newInstanceOf(SigningInfo.class);
        shadowOf(pi.signingInfo).setSignatures(new Signature[] {new Signature(cert)});
        shadowOf(pm).installPackage(pi);
        if (installer != null) pm.setInstallerPackageName(name, installer);
    }

    @Test
    public void flagsSideloadsOldTargetsAndChangedSigners() {
        // Cases: no installer, F-Droid installer, system flag, and the Play installer with targets
        // 23 and 27. The assertions pin MEDIUM sideload for the first two, none for the system app
        // and Play apps, MEDIUM old-target for target 23, LOW for the sideloaded target 27, and
        // none for the Play target 27.
        install("com.side.app", 34, 0, null, "0a");
        install("com.side.old", 27, 0, "org.fdroid.fdroid", "0b");
        install("com.system.app", 34, ApplicationInfo.FLAG_SYSTEM, null, "0c");
        install("com.play.ancient", 23, 0, "com.android.vending", "0d");
        install("com.play.old", 27, 0, "com.android.vending", "0e");

        Map<String, String> baseline = new HashMap<>();
        // The third argument is the previous baseline, empty here. The fourth receives the
        // baseline this run builds.
        List<Finding> first = AppInventoryScanner.run(ctx, true, new HashMap<String, String>(), baseline);
        assertEquals("apps-summary", first.get(0).id);
        assertEquals("MEDIUM", TestApp.find(first, "sideload-com.side.app").severity);
        assertEquals("MEDIUM", TestApp.find(first, "sideload-com.side.old").severity);
        assertNull(TestApp.find(first, "sideload-com.system.app"));
        assertNull(TestApp.find(first, "sideload-com.play.ancient"));
        assertEquals("MEDIUM", TestApp.find(first, "oldtarget-com.play.ancient").severity);
        assertEquals("LOW", TestApp.find(first, "oldtarget-com.side.old").severity);
        assertNull(TestApp.find(first, "oldtarget-com.play.old"));
        // Each baseline value is a 64-character string per package.
        assertEquals(64, baseline.get("com.side.app").length());

        // Changing one stored value makes com.play.old look re-signed on the next run. Only it
        // gets a HIGH signer finding, and the summary counts exactly one change.
        baseline.put("com.play.old", "feed");
        // Passing null as the output map checks that the scanner runs without one.
        List<Finding> second = AppInventoryScanner.run(ctx, true, baseline, null);
        assertEquals("HIGH", TestApp.find(second, "signer-com.play.old").severity);
        assertNull(TestApp.find(second, "signer-com.side.app"));
        assertTrue(TestApp.find(second, "apps-summary").detail.contains("Signer changes: 1."));
    }

    @Test
    public void toggleOffReadsNothing() {
        install("com.side.app", 34, 0, null, "0a");
        Map<String, String> next = new HashMap<>();
        List<Finding> out = AppInventoryScanner.run(ctx, false, new HashMap<String, String>(), next);
        assertEquals(1, out.size());
        assertEquals("apps-skipped", out.get(0).id);
        assertTrue(next.isEmpty());
    }
}
