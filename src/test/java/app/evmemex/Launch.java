/*
 * A runnable entry point rather than a check. It starts MainActivity under Robolectric and prints
 * its component name and theme name. It then walks the content view tree and prints each visible
 * view's class, id name and text, indenting two spaces per level.
 */
package app.evmemex;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start (not a test): opens the manifest's launcher activity in Robolectric, which
 * stands in for the device, and prints the screen it shows. Run: mvn -q test -Dtest=Launch
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

    @Test
    public void start() throws Exception {
        MainActivity a = TestApp.start();
        // Reads the theme declared for the activity and prints it by its resource entry name.
        int theme = a.getPackageManager().getActivityInfo(a.getComponentName(), 0).getThemeResource();
        System.out.println(a.getComponentName().flattenToShortString()
                + " (theme " + a.getResources().getResourceEntryName(theme) + ")");
        print(a.findViewById(android.R.id.content), "");
    }

    static void print(View v, String indent) {
        // A view that is not VISIBLE is skipped along with its whole subtree.
        if (v.getVisibility() != View.VISIBLE) return;
        // The id name is printed only for views that have an id; NO_ID has no resource name to
        // look up.
        String id = v.getId() != View.NO_ID ? " #" + v.getResources().getResourceEntryName(v.getId()) : "";
        String text = v instanceof TextView ? " \"" + ((TextView) v).getText() + "\"" : "";
        System.out.println(indent + v.getClass().getSimpleName() + id + text);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                print(((ViewGroup) v).getChildAt(i), indent + "  ");
            }
        }
    }
}
