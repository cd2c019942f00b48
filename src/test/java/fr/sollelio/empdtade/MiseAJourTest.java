/*
 * Drives timetable fetches end to end. Each test writes iCal lessons for a resource with ecrire,
 * starts on that resource with demarrer, then checks the rows stored per day, the lastupdate
 * setting and the dialogs or toasts shown. stockes and colonne read one day's rows back through a
 * cursor. Every expected date goes through date, so the assertions follow the same day offsets as
 * the fixtures.
 */
package fr.sollelio.empdtade;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;

import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MiseAJourTest extends AppTest {

    /**
     * Formats jour(jours) with SimpleDateFormat in the default locale and time zone, so one offset
     * yields both the yyyyMMdd key of stored rows and the dd/MM text of messages.
     */
    private static String date(int jours, String format) {
        return new SimpleDateFormat(format).format(jour(jours).getTime());
    }

    private Cursor stockes(int jours) {
        Cursor cours = main.db.getData(date(jours, "yyyyMMdd"));
        cours.moveToFirst();
        return cours;
    }

    private static String colonne(Cursor cours, String nom) {
        return cours.getString(cours.getColumnIndex(nom));
    }

    @Test
    public void recuperationStockeLesCoursEtSignaleLesChangements() throws Exception {
        ecrire("7", cours(1, "0800", "1000", "Maths", "A1"), cours(1, "1200", "1400", "Physique", "B2"),
                cours(30, "0800", "0900", "Stage", "Z"));
        demarrer("7");
        assertNull(dialogue("Cours ajouté"));
        assertEquals(date(0, "dd/MM/yyyy"), main.setings.getString("lastupdate"));
        // The lesson 30 days ahead must not be stored, so the fetched range ends before it.
        assertEquals(0, stockes(30).getCount());
        Cursor maths = stockes(1);
        assertEquals(2, maths.getCount());
        assertEquals("Groupe A\nM. Martin", colonne(maths, "prof"));
        // This note must survive the refresh below, which keeps Maths, drops Physique and adds
        // Chimie.
        main.db.updateNote("Calculatrice", maths.getInt(maths.getColumnIndex("id")));

        ecrire("7", cours(1, "0800", "1000", "Maths", "A1"), cours(1, "1500", "1600", "Chimie", "C3"));
        agir(() -> shadowOf(main).clickMenuItem(R.id.action_maj));
        // Both changes arrive in one message. Hours go through heure, and each change reads as the
        // day, the span, then the summary and the location.
        String changements = shadowOf(dialogue("Cours ajouté")).getMessage().toString();
        assertTrue(changements, changements.contains("Cours ajouté:\nLe " + date(1, "dd/MM") + " de "
                + heure(15) + "h00 à " + heure(16) + "h00\nChimie \n C3"));
        assertTrue(changements, changements.contains("Cours supprimé:\nLe " + date(1, "dd/MM") + " de "
                + heure(12) + "h00 à " + heure(14) + "h00\nPhysique \n B2"));
        assertEquals("Calculatrice", colonne(stockes(1), "note"));

        // Read again because the earlier cursor predates the refresh; the rename must then reach
        // exactly one row.
        maths = stockes(1);
        main.db.updateName("renommé", maths.getInt(maths.getColumnIndex("id")), colonne(maths, "debut"));
        assertEquals(1, main.db.getItemID("renommé").getCount());
    }

    @Test
    public void lignesRepliesEtEchappementsSontLus() throws Exception {
        String jour = date(0, "yyyyMMdd");
        // SUMMARY is folded, and the continuation line loses its leading space to give orientée.
        // In the iCal text a backslash before a comma or semicolon is removed, a doubled backslash
        // becomes one, and backslash-n becomes a line break. The empty lines this leaves around
        // the description are expected to be dropped.
        ecrire("8", "BEGIN:VEVENT\nDTSTART:" + jour + "T080000Z\nDTEND:" + jour + "T090000Z\n"
                + "SUMMARY:Programmation orient\n ée objet\nLOCATION:Amphi A\\, bâtiment 2\\; RDC\n"
                + "DESCRIPTION:\\n\\nL3 Info\\nM. Durand\\\\Dupont\\n\nEND:VEVENT\n");
        demarrer("8");
        Cursor cours = stockes(0);
        assertEquals("Programmation orientée objet", colonne(cours, "desc"));
        assertEquals("Amphi A, bâtiment 2; RDC", colonne(cours, "place"));
        assertEquals("L3 Info\nM. Durand\\Dupont", colonne(cours, "prof"));
    }

    @Test
    public void reponseVideMontreLErreurQuiEnvoieUnCourriel() throws Exception {
        demarrer("inconnu");
        // The error dialog only shows after work that idling the looper alone does not finish, so
        // the test waits up to 100 × 100 ms, about 10 s. The unknown resource gets an empty
        // VCALENDAR from ServeurAde, which the app treats as an error.
        for (int i = 0; i < 100 && dialogue("Une erreur est survenue") == null; i++) {
            Thread.sleep(100);
            ShadowLooper.idleMainLooper();
        }
        cliquer(dialogue("Une erreur est survenue"), DialogInterface.BUTTON_POSITIVE);
        Intent courriel = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, courriel.getAction());
        assertEquals("mailto:", courriel.getDataString());
        assertTrue(courriel.getStringExtra(Intent.EXTRA_TEXT).contains(serveur.url("inconnu")));
    }

    @Test
    public void echecDeLaRecuperationGardeLesCours() throws Exception {
        ecrire("9", cours(0, "0800", "0900", "Maths", "A1"));
        demarrer("9");
        // With the server gone the refresh fails, and both the stored row and its drawn block must
        // remain.
        serveur.stop();
        agir(() -> shadowOf(main).clickMenuItem(R.id.action_maj));
        assertEquals(1, stockes(0).getCount());
        assertEquals(1, blocs(R.id.left_event_column).size());
    }

    @Test
    public void horsLigneMontreLaDerniereMiseAJourEtAvertitQuandElleEstAncienne() throws Exception {
        ecrire("3", cours(0, "0800", "0900", "Maths", "A1"));
        demarrer("3");
        ConnectivityManager reseau = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network takes the offline path, which toasts the last update date and
        // warns only when that date is old enough. Here 10 days warns and 6 does not, while a
        // missing date toasts an empty date with no warning.
        shadowOf(reseau).setActiveNetworkInfo(null);
        main.setings.putString("lastupdate", date(-10, "dd/MM/yyyy"));
        shadowOf(main).clickMenuItem(R.id.action_maj);
        assertEquals("Dernière mise à jour le " + date(-10, "dd/MM/yyyy"), ShadowToast.getTextOfLatestToast());
        cliquer(dialogue("Cela fait 10 jours"), DialogInterface.BUTTON_POSITIVE);

        main.setings.putString("lastupdate", date(-6, "dd/MM/yyyy"));
        shadowOf(main).clickMenuItem(R.id.action_maj);
        assertNull(dialogue("Cela fait"));
        main.setings.clearKey("lastupdate");
        shadowOf(main).clickMenuItem(R.id.action_maj);
        assertEquals("Dernière mise à jour le ", ShadowToast.getTextOfLatestToast());
        assertNull(dialogue("Cela fait"));
    }
}
