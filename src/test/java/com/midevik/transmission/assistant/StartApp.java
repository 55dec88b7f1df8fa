/*
 * Gets the launcher intent from the package manager, builds that activity through Robolectric,
 * then taps agree on the newest dialog. Each activity the current screen starts is built in turn,
 * with the main looper idled one second after each, until none is started. The last screen's
 * visible texts are then printed depth-first.
 */
package com.midevik.transmission.assistant;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

/** Starts the app in Robolectric as Android's launcher would and prints the screen it reaches (see README). */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.midevik.transmission.assistant");
        Activity screen = open(launch);
        // If no dialog has been shown, getLatestDialog returns null and this line throws, so the
        // run depends on the first screen showing the consent dialog.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_privacy_agree).performClick();
        for (Intent next; (next = shadowOf(screen).getNextStartedActivity()) != null; ) {
            screen = open(next);
            // Runs main-looper tasks due within the next second, so an activity started after a
            // delay is recorded before the loop checks again.
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        }
        System.out.println("Screen: " + screen.getClass().getSimpleName());
        print(screen.getWindow().getDecorView());
    }

    @SuppressWarnings("unchecked")
    private static Activity open(Intent intent) throws ClassNotFoundException {
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        // setup() takes the activity through create, start, resume and visible, as a real launch
        // would.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private static void print(View view) {
        // A hidden or gone view is skipped together with its whole subtree.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
        }
    }
}
