/*
 * Robolectric check that the app's launcher intent targets RegisterActivity and that the intro
 * screen's OK button ends up visible.
 */
package se.tormevik.stadsbiljetten;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class AppStartTest extends AppTestCase {

    @Test
    public void launcherShowsTheIntroScreen() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // Checks the launcher target first, so a changed entry activity fails here before any
        // activity is built.
        assertEquals(RegisterActivity.class.getName(), launcher.getComponent().getClassName());

        final Activity activity = Robolectric.buildActivity(RegisterActivity.class, launcher).setup().get();
        // Waits until the OK button exists before the check below, which requires the view and all
        // its ancestors to be visible, not just present.
        waitFor("the intro screen", () -> activity.findViewById(R.id.register_init_fragment_ok_button) != null);
        assertTrue(activity.findViewById(R.id.register_init_fragment_ok_button).isShown());
    }
}
