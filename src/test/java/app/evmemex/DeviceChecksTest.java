/*
 * Drives DeviceChecks.run by overriding Build.TIME and the keyguard and device-policy shadows,
 * writes Global settings, and reads each finding's severity by id. A secure setup must give
 * exactly eight findings, all OK. The risky setup pins each check's severity, and a final run with
 * encryption "activating" expects LOW, between the HIGH of inactive and the OK of active.
 */
package app.evmemex;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.KeyguardManager;
import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class DeviceChecksTest {

    final Context ctx = RuntimeEnvironment.getApplication();

    /**
     * Throws a NullPointerException when the id is missing, so an absent finding fails the test
     * too.
     */
    static String sev(List<Finding> findings, String id) {
        return TestApp.find(findings, id).severity;
    }

    @Test
    public void safeDeviceGivesOneOkFindingPerCheck() {
        ReflectionHelpers.setStaticField(Build.class, "TIME", System.currentTimeMillis() - 730L * 86400000);
        shadowOf(ctx.getSystemService(KeyguardManager.class)).setIsDeviceSecure(true);
        shadowOf(ctx.getSystemService(DevicePolicyManager.class))
                .setStorageEncryptionStatus(DevicePolicyManager.ENCRYPTION_STATUS_ACTIVE);
        List<Finding> out = DeviceChecks.run(ctx);
        assertEquals(8, out.size());
        // The finding id is the assertion message, so a failure names the check that was not OK.
        for (Finding f : out) assertEquals(f.id, "OK", f.severity);
    }

    @Test
    public void riskySettingsAreFlagged() {
        ReflectionHelpers.setStaticField(Build.class, "TIME", System.currentTimeMillis() - 731L * 86400000);
        shadowOf(ctx.getSystemService(KeyguardManager.class)).setIsDeviceSecure(false);
        DevicePolicyManager dpm = ctx.getSystemService(DevicePolicyManager.class);
        shadowOf(dpm).setStorageEncryptionStatus(DevicePolicyManager.ENCRYPTION_STATUS_INACTIVE);
        // Developer options, USB debugging and wireless debugging are all turned on, and the test
        // expects MEDIUM, HIGH and HIGH for them.
        Settings.Global.putInt(ctx.getContentResolver(), Settings.Global.DEVELOPMENT_SETTINGS_ENABLED, 1);
        Settings.Global.putInt(ctx.getContentResolver(), Settings.Global.ADB_ENABLED, 1);
        Settings.Global.putInt(ctx.getContentResolver(), "adb_wifi_enabled", 1);
        List<Finding> out = DeviceChecks.run(ctx);
        assertEquals("MEDIUM", sev(out, "build-age"));
        assertEquals("HIGH", sev(out, "encryption"));
        assertEquals("HIGH", sev(out, "lockscreen"));
        assertEquals("MEDIUM", sev(out, "dev-options"));
        assertEquals("HIGH", sev(out, "usb-debug"));
        assertEquals("HIGH", sev(out, "adb-wifi"));

        // Only the encryption status changes, and the rest of the risky state is reused for the
        // second run.
        shadowOf(dpm).setStorageEncryptionStatus(DevicePolicyManager.ENCRYPTION_STATUS_ACTIVATING);
        assertEquals("LOW", sev(DeviceChecks.run(ctx), "encryption"));
    }
}
