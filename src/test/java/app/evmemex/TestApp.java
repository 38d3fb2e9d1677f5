/*
 * Test helpers that launch the manifest's launcher activity under Robolectric, wait for its
 * background executor and main-looper posts to drain, and look up findings by id.
 */
package app.evmemex;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import java.util.List;
import java.util.concurrent.ExecutorService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Test helper: starts the manifest's launcher activity as Robolectric does and lets its worker finish. */
final class TestApp {
    private TestApp() {}

    static Intent launchIntent() {
        Context ctx = RuntimeEnvironment.getApplication();
        // getLaunchIntentForPackage returns null when the package declares no launcher activity.
        return ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName());
    }

    static MainActivity start(Intent intent) throws Exception {
        // The class is loaded from the intent's component, so the test follows whatever the
        // manifest declares; setup() drives create, start and resume.
        Activity a = Robolectric.buildActivity(
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent)
                .setup().get();
        // The cast requires the launcher to be MainActivity, whose executor field is drained
        // before returning.
        settle(((MainActivity) a).executor);
        return (MainActivity) a;
    }

    static MainActivity start() throws Exception {
        return start(launchIntent());
    }

    /** The finding with this id, or null. */
    static Finding find(List<Finding> findings, String id) {
        // The first match wins; each finding's id must be non-null.
        for (Finding f : findings) if (f.id.equals(id)) return f;
        return null;
    }

    /** Runs an activity's worker queue and the UI thread's posts until both are empty. */
    static void settle(ExecutorService worker) throws Exception {
        // Three rounds cover worker tasks that post to the UI thread, which may submit more work;
        // waiting on an empty task flushes tasks queued before it when the executor runs them in
        // order.
        for (int i = 0; i < 3; i++) {
            worker.submit(() -> { }).get();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
