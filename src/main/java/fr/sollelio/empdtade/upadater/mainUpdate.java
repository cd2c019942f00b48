/*
 * Builds an iCal export address for a window of days around today and downloads it. It then
 * unfolds the lines, splits the text into VEVENT blocks and stores each block's properties as a
 * database row. Everything runs on the thread that calls readAndFetch; only the change dialog is
 * posted to the main looper. It uses MainActivity's db for the day range and storage, its setings
 * for the update date and its infos flag for the dialog. The db calls go in the order copyTable,
 * reset, addData for each event, then updateFinished, which returns the changes.
 */
package fr.sollelio.empdtade.upadater;

import android.app.AlertDialog;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import fr.sollelio.empdtade.MainActivity;
import fr.sollelio.empdtade.affichage.Utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Fetches the current profile's timetable from its ADE server, as an iCalendar export, and stores
 * its courses in the database.
 */
public class mainUpdate {

    /**
     * iCal export address of the current profile, without its dates.
     */
    public String ressourceID;
    private MainActivity main;

    public mainUpdate(MainActivity main) {
        this.main = main;
    }

    /**
     * Asks for day_max days before and after today, replaces the stored courses with the answer,
     * shows the added and removed courses and records the date of the update. When nothing or no
     * iCalendar comes back, the stored courses stay as they were.
     */
    public void readAndFetch() {
        // Example: with day_max 7 and today the 10th, the window runs from the 3rd to the 17th,
        // because the second add of 2 * day_max starts from the calendar already moved back.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.FRANCE);
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.DATE, -main.db.day_max);
        String firstDate = format.format(cal.getTime());
        cal.add(Calendar.DATE, 2 * main.db.day_max);
        String lastDate = format.format(cal.getTime());
        String ics;
        // Any failure, network or other, is logged and ends the update before the database is
        // touched.
        try {
            ics = lire(ressourceID + "&firstDate=" + firstDate + "&lastDate=" + lastDate);
        } catch (Exception e) {
            Log.e("Updater", "Récupération impossible : " + e.toString());
            return;
        }
        // A reply without BEGIN:VCALENDAR, such as an error page, also leaves the database
        // untouched.
        if (!ics.contains("BEGIN:VCALENDAR")) {
            Log.e("Updater", "Aucun calendrier reçu");
            return;
        }
        // Long lines are folded: a line break followed by a space or a tab continues the line.
        ics = ics.replace("\r\n", "\n").replace("\n ", "").replace("\n\t", "");

        // copyTable and reset run before any addData, and updateFinished runs after the last one.
        // The list of changes comes from updateFinished.
        main.db.copyTable();
        main.db.reset();
        for (String event : Utils.between(ics, "BEGIN:VEVENT", "END:VEVENT").split("BEGIN:VEVENT")) {
            Map<String, String> cours = proprietes(event);
            // An event without DTSTART, such as an empty piece left by the split, is skipped.
            if (cours.containsKey("DTSTART")) {
                // DTSTART is passed raw. The other values have their escapes undone, and the
                // description is also reduced to its non-blank lines.
                main.db.addData(cours.get("DTSTART"), valeur(cours, "DTEND"), valeur(cours, "SUMMARY"),
                        valeur(cours, "LOCATION"), lisible(valeur(cours, "DESCRIPTION")));
            }
        }
        final ArrayList<String> changements = main.db.updateFinished();
        // Written only after a usable reply has been stored, so it holds the date of the last
        // successful update.
        main.setings.putString("lastupdate", new SimpleDateFormat("dd/MM/yyyy", Locale.FRANCE).format(new Date()));

        if (main.infos && !changements.isEmpty()) {
            // Posted to the main looper because this method can run on a fetch thread. The dialog
            // uses the static MainActivity.main, not the instance held in this object.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    new AlertDialog.Builder(MainActivity.main).setTitle("Emploi du temps modifié")
                            .setMessage(TextUtils.join("\n\n", changements))
                            .setPositiveButton("OK", null).show();
                }
            });
        }
    }

    private String lire(String adresse) throws IOException {
        HttpURLConnection connexion = (HttpURLConnection) new URL(adresse).openConnection();
        // Connecting waits at most 15 s and each read at most 30 s. A timeout is an IOException,
        // which readAndFetch logs.
        connexion.setConnectTimeout(15000);
        connexion.setReadTimeout(30000);
        try (InputStream in = connexion.getInputStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            // Reads in 8192-byte chunks until the end of the stream. The whole reply is decoded as
            // UTF-8 only at the end, so a multi-byte character split between two chunks stays
            // whole.
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
            return out.toString("UTF-8");
        } finally {
            // Runs on every path, after try-with-resources has closed the stream.
            connexion.disconnect();
        }
    }

    /**
     * The properties of one event by name, parameters left out: "DTSTART;VALUE=DATE-TIME:x" gives
     * DTSTART = x.
     */
    private static Map<String, String> proprietes(String event) {
        Map<String, String> proprietes = new HashMap<>();
        for (String ligne : event.split("\n")) {
            int deuxPoints = ligne.indexOf(':');
            // Lines with no colon, or with a colon at index 0, are skipped. Only the first colon
            // splits, so values keep any colons of their own. A repeated property keeps its last
            // value.
            if (deuxPoints > 0) {
                proprietes.put(ligne.substring(0, deuxPoints).split(";")[0], ligne.substring(deuxPoints + 1));
            }
        }
        return proprietes;
    }

    /**
     * The text value of a property, its escapes undone: \n is a line break, \, \; and \\ stand for
     * the character that follows. A missing property reads as "".
     */
    private static String valeur(Map<String, String> proprietes, String nom) {
        String brut = proprietes.containsKey(nom) ? proprietes.get(nom) : "";
        StringBuilder texte = new StringBuilder();
        for (int i = 0; i < brut.length(); i++) {
            char c = brut.charAt(i);
            // A backslash at the very end is kept as it is. Example: A\, B\nC gives "A, B", a line
            // break, then "C".
            if (c == '\\' && i + 1 < brut.length()) {
                c = brut.charAt(++i);
                if (c == 'n' || c == 'N') {
                    c = '\n';
                }
            }
            texte.append(c);
        }
        return texte.toString();
    }

    /**
     * The description (groups and teacher) line by line, without the blank lines.
     */
    private static String lisible(String description) {
        ArrayList<String> lignes = new ArrayList<>();
        // Example: the test description \nGroupe A\nM. Martin\n, once unescaped, gives "Groupe A"
        // and "M. Martin" on two lines.
        for (String ligne : description.split("\n")) {
            if (!ligne.trim().isEmpty()) {
                lignes.add(ligne.trim());
            }
        }
        return TextUtils.join("\n", lignes);
    }
}
