/*
 * Tests KevMatcher.run keyword matching by filling its static cache directly, which skips any
 * catalogue load, and by adding package names to Robolectric's package manager. The @After hook
 * clears the cache so entries never carry into another test. The first test pins which product
 * words are ignored and how the device name is matched. The second pins the cap on listed entries
 * and on the count.
 */
package app.evmemex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

@RunWith(RobolectricTestRunner.class)
public class KevMatcherTest {

    final Context ctx = RuntimeEnvironment.getApplication();

    @After
    public void dropCatalogue() {
        KevMatcher.clearCache();
    }

    /**
     * Sets only product and cve; the other entry fields keep their defaults.
     */
    static KevMatcher.KevEntry entry(String product, String cve) {
        KevMatcher.KevEntry e = new KevMatcher.KevEntry();
        e.product = product;
        e.cve = cve;
        return e;
    }

    @Test
    public void shortFillerAndPlatformWordsSkippedDeviceNameMatched() {
        // A package built only from short filler words. CVE-1 and CVE-2, whose product words
        // appear only here, must not match, so such words are not used as keywords.
        shadowOf(ctx.getPackageManager()).addPackage("com.the.forand.an.os");
        // With platform packages installed, "Android Framework" (CVE-5) and "Google Pixel" (CVE-6)
        // still must not match.
        shadowOf(ctx.getPackageManager()).addPackage("com.android.settings");
        shadowOf(ctx.getPackageManager()).addPackage("com.google.android.gms");
        shadowOf(ctx.getPackageManager()).addPackage("com.acme.mail");
        // Manufacturer and model form the device name that CVE-4 ("Zeta") is matched against,
        // reported as "device (Zeta Z1)".
        ShadowBuild.setManufacturer("Zeta");
        ShadowBuild.setModel("Z1");
        KevMatcher.cache = new ArrayList<>();
        KevMatcher.cache.add(entry("The And For", "CVE-1"));
        KevMatcher.cache.add(entry("An OS", "CVE-2"));
        KevMatcher.cache.add(entry("Acme Mail", "CVE-3"));
        KevMatcher.cache.add(entry("Zeta", "CVE-4"));
        KevMatcher.cache.add(entry("Android Framework", "CVE-5"));
        KevMatcher.cache.add(entry("Google Pixel", "CVE-6"));
        List<Finding> out = KevMatcher.run(ctx, true);
        // The first finding is the summary. Two matches remain: CVE-3 through com.acme.mail and
        // CVE-4 through the device.
        assertEquals("Watchlist: 2 keyword match(es)", out.get(0).title);
        assertNull(TestApp.find(out, "kev-CVE-1"));
        assertNull(TestApp.find(out, "kev-CVE-2"));
        assertNull(TestApp.find(out, "kev-CVE-5"));
        assertNull(TestApp.find(out, "kev-CVE-6"));
        assertTrue(TestApp.find(out, "kev-CVE-3").detail.contains("matched 'com.acme.mail'"));
        assertTrue(TestApp.find(out, "kev-CVE-4").detail.contains("matched 'device (Zeta Z1)'"));
    }

    @Test
    public void listsTwentyAndStopsCountingAtTwentyFive() {
        shadowOf(ctx.getPackageManager()).addPackage("com.acme");
        KevMatcher.cache = new ArrayList<>();
        // Thirty entries all match via com.acme. The output holds 21 findings, one summary plus
        // twenty listed, and the title stops counting at 25.
        for (int i = 0; i < 30; i++) KevMatcher.cache.add(entry("Acme", "CVE-" + i));
        List<Finding> out = KevMatcher.run(ctx, true);
        assertEquals(21, out.size());
        assertEquals("Watchlist: 25 keyword match(es)", out.get(0).title);
    }
}
