/*
 * Base of the app tests. Each test gets a temporary folder handed to a ServeurAde, which is built
 * before the test and stopped after it. The helpers write calendars into that folder, start
 * MainActivity through an ActivityController, add a profile through its form, and drive drawer
 * items, dialogs and touches. The main looper is run after each step so that posted work finishes
 * before the checks. agir also joins the threads a fetch starts, because downloads run off the
 * main thread.
 */
package fr.sollelio.empdtade;

import android.app.AlertDialog;
import android.app.Dialog;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.material.navigation.NavigationView;

import ade.ServeurAde;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as Android does, with a stand-in ADE server whose timetables the tests write.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    @Rule
    public TemporaryFolder dossier = new TemporaryFolder();
    ServeurAde serveur;
    ActivityController<MainActivity> controleur;
    MainActivity main;

    @Before
    public void demarrerServeur() throws Exception {
        serveur = new ServeurAde(0, dossier.getRoot());
    }

    @After
    public void arreterServeur() {
        serveur.stop();
    }

    /**
     * Today plus jours days, at the current time of day; negative values go back in time.
     */
    static Calendar jour(int jours) {
        Calendar jour = Calendar.getInstance();
        jour.add(Calendar.DATE, jours);
        return jour;
    }

    /**
     * A course on today + jours, from debut to fin (HHmm, UTC as ADE sends them).
     */
    static String cours(int jours, String debut, String fin, String matiere, String salle) {
        // The date comes from the local calendar and the times carry Z. The description holds
        // escaped line breaks around its two lines, which valeur turns into real ones.
        String date = new SimpleDateFormat("yyyyMMdd").format(jour(jours).getTime());
        return "BEGIN:VEVENT\nDTSTART:" + date + "T" + debut + "00Z\nDTEND:" + date + "T" + fin + "00Z\nSUMMARY:"
                + matiere + "\nLOCATION:" + salle + "\nDESCRIPTION:\\nGroupe A\\nM. Martin\\n\nEND:VEVENT\n";
    }

    /**
     * The hour shown for an hour sent in UTC today: the Paris offset is added.
     */
    static int heure(int utc) {
        // getOffset is in milliseconds, so dividing by 3600000 gives whole hours. Example: in
        // summer the offset is 7200000 and heure(8) is 10.
        return utc + TimeZone.getTimeZone("Europe/Paris").getOffset(System.currentTimeMillis()) / 3600000;
    }

    void ecrire(String ressource, String... cours) throws Exception {
        // The file is named after the resource, the same name demarrer passes to serveur.url.
        Files.write(new File(dossier.getRoot(), ressource + ".ics").toPath(),
                ("BEGIN:VCALENDAR\nVERSION:2.0\n" + String.join("", cours) + "END:VCALENDAR\n").getBytes(StandardCharsets.UTF_8));
    }

    MainActivity lancer() {
        controleur = Robolectric.buildActivity(MainActivity.class);
        // setup takes the activity through create, start and resume; idling the looper then runs
        // what those steps posted.
        main = controleur.setup().get();
        ShadowLooper.idleMainLooper();
        return main;
    }

    /**
     * First start: the update message, then a profile added through the form.
     */
    MainActivity demarrer(String ressource) throws Exception {
        // The first start shows the update message, whose button must be clicked before the
        // profile form can be used.
        lancer().findViewById(R.id.ValiderUpdate).performClick();
        ajouter(serveur.url(ressource), "Profil " + ressource);
        return main;
    }

    void ajouter(String url, String nom) throws Exception {
        ((EditText) main.findViewById(R.id.Number)).setText(url);
        ((EditText) main.findViewById(R.id.name)).setText(nom);
        // Validating the form starts a fetch, so it goes through agir.
        agir(() -> main.findViewById(R.id.Valider).performClick());
    }

    /**
     * Runs the action, waits for the fetch threads it starts, then runs the main looper one
     * second on.
     */
    void agir(Runnable action) throws Exception {
        // Threads that existed before the action are left alone. New threads whose names start
        // with Thread-, the default for unnamed threads, are joined for at most 20 s each.
        Set<Thread> avant = Thread.getAllStackTraces().keySet();
        action.run();
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (!avant.contains(thread) && thread.getName().startsWith("Thread-")) {
                thread.join(20000);
            }
        }
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }

    /**
     * Picks an item of the drawer.
     */
    void menu(int item) {
        // Calls the activity's listener directly instead of clicking inside the drawer view.
        main.onNavigationItemSelected(((NavigationView) main.findViewById(R.id.nav_view)).getMenu().findItem(item));
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }

    /**
     * Taps a profile in the dialog that lists them.
     */
    void choisir(String profil) throws Exception {
        // Finds the profile by its text in the list of the latest alert dialog and taps it through
        // agir. A missing name fails the test with that name as the message.
        AlertDialog dialogue = ShadowAlertDialog.getLatestAlertDialog();
        ListView liste = dialogue.getListView();
        for (int i = 0; i < liste.getCount(); i++) {
            if (profil.equals(liste.getItemAtPosition(i).toString())) {
                final int item = i;
                agir(() -> shadowOf(dialogue).clickOnItem(item));
                return;
            }
        }
        throw new AssertionError(profil);
    }

    /**
     * Clicks a button of a dialog; the dialog handles it on the main looper.
     */
    static void cliquer(AlertDialog dialogue, int bouton) {
        dialogue.getButton(bouton).performClick();
        ShadowLooper.idleMainLooper();
    }

    static void toucher(View view) {
        // Only ACTION_DOWN is sent, at 0,0; the tests rely on a block reacting to that event
        // alone.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
    }

    /**
     * The course blocks of a day column: they stand between its hour rows 6h-20h and its last
     * row, 21h.
     */
    List<TextView> blocs(int colonne) {
        ViewGroup vue = main.findViewById(colonne);
        List<TextView> blocs = new ArrayList<>();
        // Children 0 to 14 are the hour rows 6h to 20h and the last child is the 21h row, so the
        // blocks are indices 15 to count - 2.
        for (int i = 15; i < vue.getChildCount() - 1; i++) {
            blocs.add((TextView) vue.getChildAt(i));
        }
        return blocs;
    }

    /**
     * The last shown dialog whose message holds the text, or null.
     */
    static AlertDialog dialogue(String texte) {
        List<Dialog> dialogues = ShadowDialog.getShownDialogs();
        // Scans from the newest dialog so that a dialog shown again is found before older ones.
        // Hidden dialogs are passed over, and the message is matched with contains.
        for (int i = dialogues.size() - 1; i >= 0; i--) {
            Dialog dialogue = dialogues.get(i);
            if (dialogue instanceof AlertDialog && dialogue.isShowing()
                    && String.valueOf(shadowOf((AlertDialog) dialogue).getMessage()).contains(texte)) {
                return (AlertDialog) dialogue;
            }
        }
        return null;
    }
}
