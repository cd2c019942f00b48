/*
 * Builds MainActivity through the full Robolectric lifecycle, drains the main looper, then walks
 * the window's view tree depth-first and prints the text of each shown TextView, so the opening
 * screen can be read from the console.
 */
package fr.sollelio.empdtade;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/**
 * Starts the app as Android does and prints the texts of the screen it shows:
 * mvn -B test -Dtest=Lanceur
 */
@RunWith(RobolectricTestRunner.class)
public class Lanceur {

    @Test
    public void lancer() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Runs the work posted during setup, so any views it adds or fills are in the tree before
        // printing starts.
        ShadowLooper.idleMainLooper();
        afficher(activity.getWindow().getDecorView());
    }

    private static void afficher(View view) {
        if (view instanceof TextView && view.isShown()) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                afficher(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
