/*
 * Wraps one SharedPreferences file with typed getters and setters that write through apply, and
 * picks colours for courses. init must run after the constructor and before any other call,
 * because preferences stays null until then. A missing int reads as -1. getColor stores the colour
 * it picks, so each key keeps the same colour across calls and instances.
 */
package fr.sollelio.empdtade.setings;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Collection;

/**
 * Settings of the app, kept in the SharedPreferences file "mySettings", the same file that
 * MainActivity.addProfProcess writes currentprofid into.
 */
public class SetingsManager {

    /**
     * Course colours, dark enough for the white course text.
     */
    private static final String[] COULEURS = {"#1565C0", "#C62828", "#2E7D32", "#6A1B9A", "#EF6C00",
            "#00838F", "#AD1457", "#4E342E", "#283593", "#558B2F", "#D84315", "#37474F"};

    private Context context;
    private SharedPreferences preferences;

    public SetingsManager(Context context) {
        this.context = context;
    }

    /**
     * The file is opened through the application context.
     */
    public void init() {
        preferences = context.getApplicationContext().getSharedPreferences("mySettings", Context.MODE_PRIVATE);
    }

    public boolean isSetString(String key) {
        return preferences.contains(key);
    }

    /**
     * A key that is not stored reads as an empty string.
     */
    public String getString(String key) {
        return preferences.getString(key, "");
    }

    public void putString(String key, String value) {
        preferences.edit().putString(key, value).apply();
    }

    /**
     * Same check as isSetString, because contains does not look at the stored type.
     */
    public boolean isSetint(String key) {
        return preferences.contains(key);
    }

    public int getInt(String key) {
        return preferences.getInt(key, -1);
    }

    public void putInt(String key, int value) {
        preferences.edit().putInt(key, value).apply();
    }

    public void clearKey(String key) {
        // After removal, isSetString and isSetint return false for the key again.
        preferences.edit().remove(key).apply();
    }

    /**
     * Colour of a course, stored under the profile id followed by the subject name. A subject
     * without one gets the first colour that no subject uses yet (or, when all are taken, the
     * next in turn), kept for the next calls.
     */
    public String getColor(String key) {
        if (preferences.contains(key)) {
            return preferences.getString(key, COULEURS[0]);
        }
        // Every stored value counts here, not only colours, so the fallback index includes other
        // settings. Example: with 14 stored values and all twelve colours in use, the fallback is
        // COULEURS[14 % 12], that is COULEURS[2].
        Collection<?> prises = preferences.getAll().values();
        String couleur = COULEURS[prises.size() % COULEURS.length];
        // A free colour, checked in list order, wins over the fallback. The check compares values
        // with equals, so only stored strings can match.
        for (String c : COULEURS) {
            if (!prises.contains(c)) {
                couleur = c;
                break;
            }
        }
        // Once stored, the next call for this key takes the contains branch and returns the same
        // colour.
        putString(key, couleur);
        return couleur;
    }
}
