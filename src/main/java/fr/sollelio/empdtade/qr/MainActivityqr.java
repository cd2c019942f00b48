package fr.sollelio.empdtade.qr;

import android.app.Activity;

/**
 * Named by the profile menu entry of MainActivity, which builds an Intent for it and never starts
 * it.
 */
public class MainActivityqr extends Activity {
}
