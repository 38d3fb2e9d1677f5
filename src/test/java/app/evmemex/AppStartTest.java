/*
 * Boots the app under Robolectric and checks the application class, forced night mode, and that
 * the default crash handler is a class nested in CrashStore. It then checks the texts of the idle
 * main screen. After saving consent and a report, it starts a fresh MainActivity and expects both
 * restored: consent checked, score and verdict shown, and one row in the list.
 */
package app.evmemex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.View;

import androidx.appcompat.app.AppCompatDelegate;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void launcherShowsIdleScreenThenRestoresSavedState() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        assertTrue(ctx instanceof EvmemexApp);
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
        // getEnclosingClass is used because the handler is a nested class of CrashStore rather
        // than CrashStore itself.
        assertEquals(CrashStore.class, Thread.getDefaultUncaughtExceptionHandler().getClass().getEnclosingClass());

        MainActivity idle = TestApp.start();
        assertEquals("Security check", ((android.widget.TextView) idle.findViewById(R.id.headerTitleEl)).getText().toString());
        // "--" is the ring's default string, since no score has been set yet.
        assertEquals("--", idle.scoreRing.getText().toString());
        assertEquals("No scan yet.", idle.verdictEl.getText().toString());
        assertEquals("Ready.", idle.statusEl.getText().toString());
        assertEquals(View.GONE, idle.crashBanner.getVisibility());

        Prefs.setConsentAccepted(ctx, true);
        // Timestamp 5, score 85, verdict "Good" and one finding. The restored verdict line joins
        // the stored verdict and stored score as "Good (Score 85)".
        ReportStore.save(ctx, new ScanReport(5L, 85, "Good", Arrays.asList(
                new Finding("x", "Old build", "MEDIUM", "", "", ""))));
        MainActivity restored = TestApp.start();
        assertTrue(restored.consentCheck.isChecked());
        assertEquals("85", restored.scoreRing.getText().toString());
        assertEquals("Good (Score 85)", restored.verdictEl.getText().toString());
        assertEquals(1, restored.findingsList.getAdapter().getItemCount());
    }
}
