package fr.sollelio.empdtade.affichage;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import fr.sollelio.empdtade.MainActivity;

/**
 * Classe utilitaire
 */
public class Utils {
    /**
     * Test si le telephone est connecté a Internet
     * @return true si oui
     */
    public static boolean isNetworkAvailable() {
        // MainActivity.main must be set before this is called.
        ConnectivityManager connectivityManager
                = (ConnectivityManager) MainActivity.main.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    /**
     * return substring de String exactement entre les deux substring d'entre
     * @param string initial
     * @param start sub1
     * @param end sub2
     * @return String
     */
    public static String between(String string, String start, String end){
        // Takes the first start and the last end, so "a[b]c]" with "[" and "]" gives "b]c".
        int b = string.indexOf(start);
        if(b == -1)
            return "";
        int e = string.lastIndexOf(end);
        if(e == -1)
            return "";
        // Also yields "" when end comes before start or nothing lies between them.
        if(b+start.length()>=e)
            return "";
        return string.substring(b+start.length(),e);
    }
}
