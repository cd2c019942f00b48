/*
 * Robolectric tests of the timetable screens. Each test writes an iCalendar for one resource,
 * starts the app with a profile on it, and reads the course blocks held by the day or week
 * columns. They check where blocks are placed and what they say, moving between days by buttons,
 * swipe, menu and date picker, and the week view with its cursors. They also check course details,
 * notes that survive an update, and the colour mode.
 */
package fr.sollelio.empdtade;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.android.material.navigation.NavigationView;

import fr.sollelio.empdtade.affichage.Printinterface;
import fr.sollelio.empdtade.dataBase.DatabaseHelper;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class AffichageTest extends AppTest {

    /**
     * Text of block number bloc in a column, in the order blocs returns them.
     */
    private String texte(int colonne, int bloc) {
        return blocs(colonne).get(bloc).getText().toString();
    }

    /**
     * Sets the shown view up once more on the same screen, as intit allows.
     */
    private void reouvrir() throws Exception {
        // Reflection reads the current_view field, so the Printinterface that draws the screen can
        // be set up again.
        Field vue = MainActivity.class.getDeclaredField("current_view");
        vue.setAccessible(true);
        ((Printinterface) vue.get(main)).intit(main);
        // Runs the main looper one second on, so work that intit posts is done before the
        // assertions.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }

    @Test
    public void vueDuJourPlaceLesCoursEtChangeDeJour() throws Exception {
        // Two courses today, one tomorrow and one in three days, so each day change has known
        // content; yesterday is empty.
        ecrire("5", cours(0, "0800", "0930", "Maths", "A1"), cours(0, "1000", "1200", "Anglais", "B1"),
                cours(1, "0900", "1000", "Histoire", "C1"), cours(3, "0900", "1000", "Sport", "G"));
        demarrer("5");
        // Pixel height of one hour, taken as the gap between the first two hour rows.
        float ligne = main.findViewById(R.id.hauteur1).getY() - main.findViewById(R.id.hauteur0).getY();
        List<TextView> blocs = blocs(R.id.left_event_column);
        assertEquals(2, blocs.size());
        // The 10h course is block 0 and the 8h course block 1, so the checks go by index in that
        // order.
        assertTrue(texte(R.id.left_event_column, 0).startsWith(heure(10) + "h00 à " + heure(12) + "h00\nAnglais"));
        TextView maths = blocs.get(1);
        // heure adds the Paris offset, so 08:00Z shows as 9h00 or 10h00 depending on the season.
        assertEquals(heure(8) + "h00 à " + heure(9) + "h30\nMaths \n A1", maths.getText().toString());
        // The column starts at 6h. Example: with heure(8) equal to 9 and ligne equal to 100 px,
        // the top margin is 300 and the 1h30 course is 150 px high.
        assertEquals((int) ((heure(8) - 6) * ligne), ((RelativeLayout.LayoutParams) maths.getLayoutParams()).topMargin);
        assertEquals((int) (1.5f * ligne), maths.getHeight());

        main.findViewById(R.id.next_day).performClick();
        assertTrue(texte(R.id.left_event_column, 0).contains("Histoire"));
        main.findViewById(R.id.previous_day).performClick();
        // Two steps back from tomorrow land on yesterday, which has no course.
        main.findViewById(R.id.previous_day).performClick();
        assertEquals(0, blocs(R.id.left_event_column).size());
        shadowOf(main).clickMenuItem(R.id.action_today);
        assertEquals(2, blocs(R.id.left_event_column).size());

        ViewGroup defilement = main.findViewById(R.id.displaysw);
        // A swipe from x 300 to x 0 within 10 ms moves from today to tomorrow.
        defilement.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 300, 100, 0));
        defilement.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 0, 100, 0));
        assertTrue(texte(R.id.left_event_column, 0).contains("Histoire"));

        shadowOf(main).clickMenuItem(R.id.action_pickdate);
        DatePickerDialog choix = (DatePickerDialog) ShadowDialog.getLatestDialog();
        Calendar jour = jour(3);
        // The picker is set to three days ahead; the positive button shows that day.
        choix.updateDate(jour.get(Calendar.YEAR), jour.get(Calendar.MONTH), jour.get(Calendar.DAY_OF_MONTH));
        cliquer(choix, DialogInterface.BUTTON_POSITIVE);
        assertTrue(texte(R.id.left_event_column, 0).contains("Sport"));

        reouvrir();
        assertEquals(2, blocs(R.id.left_event_column).size());
    }

    @Test
    public void vueSemaineDuLundiAuVendredi() throws Exception {
        // Counts back from today to the latest Monday, giving 0 when today is Monday. The courses
        // then fall on Monday and Wednesday of this week and on Monday of the next.
        int lundi = 0;
        for (Calendar jour = jour(0); jour.get(Calendar.DAY_OF_WEEK) != Calendar.MONDAY; jour.add(Calendar.DATE, -1)) {
            lundi--;
        }
        ecrire("6", cours(lundi, "0800", "0900", "Maths", "A1"), cours(lundi + 2, "0800", "0900", "Anglais", "B1"),
                cours(lundi + 7, "0800", "0900", "Histoire", "C1"));
        demarrer("6");
        // Switches to the week view; the drawer item then offers the day view back.
        menu(R.id.change_view);
        assertEquals("Forcer la vue par jour", ((NavigationView) main.findViewById(R.id.nav_view)).getMenu()
                .findItem(R.id.change_view).getTitle());
        assertTrue(texte(R.id.left_event_column_1, 0).contains("Maths"));
        // Tuesday's column is empty, so each course sits only in its own weekday's column.
        assertEquals(0, blocs(R.id.left_event_column_2).size());
        assertTrue(texte(R.id.left_event_column_3, 0).contains("Anglais"));
        List<Cursor> curseurs = new ArrayList<>();
        // Replaces db with a helper that keeps every cursor getData returns, so the test can check
        // afterwards that the view closed each one.
        main.db = new DatabaseHelper(main) {
            @Override
            public Cursor getData(String jour) {
                curseurs.add(super.getData(jour));
                return curseurs.get(curseurs.size() - 1);
            }
        };
        main.findViewById(R.id.next_day).performClick();
        assertTrue(texte(R.id.left_event_column_1, 0).contains("Histoire"));
        main.findViewById(R.id.previous_day).performClick();
        // Next week and then back draws five columns twice, ten cursors in all.
        assertEquals(10, curseurs.size());
        for (Cursor curseur : curseurs) {
            assertTrue(curseur.isClosed());
        }

        // Touching a block opens its detail. The negative button leads to the note dialog, whose
        // positive button saves the note shown at the end of the block.
        toucher(blocs(R.id.left_event_column_1).get(0));
        cliquer(dialogue("Matière : Maths"), DialogInterface.BUTTON_NEGATIVE);
        AlertDialog note = dialogue("Ajouter une note");
        ((EditText) note.findViewById(R.id.editTextAlert)).setText("Partiel");
        cliquer(note, DialogInterface.BUTTON_POSITIVE);
        assertTrue(texte(R.id.left_event_column_1, 0).endsWith("Note : Partiel"));

        // Portrait gives the day layout with its single column. Back in landscape, the week
        // columns return with the course.
        Configuration config = new Configuration(main.getResources().getConfiguration());
        config.orientation = Configuration.ORIENTATION_PORTRAIT;
        controleur.configurationChange(config);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertNotNull(main.findViewById(R.id.left_event_column));
        config.orientation = Configuration.ORIENTATION_LANDSCAPE;
        controleur.configurationChange(config);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertTrue(texte(R.id.left_event_column_1, 0).contains("Maths"));
        reouvrir();
        assertTrue(texte(R.id.left_event_column_1, 0).contains("Maths"));
    }

    @Test
    public void detailDUnCoursEtSaNoteGardeeApresLaMiseAJour() throws Exception {
        ecrire("4", cours(0, "0800", "0930", "Maths", "A1"));
        demarrer("4");
        toucher(blocs(R.id.left_event_column).get(0));
        AlertDialog detail = dialogue("Matière : Maths");
        // The detail ends with the subject, the description lines produced by lisible, and the
        // room.
        assertTrue(shadowOf(detail).getMessage().toString().endsWith("Maths\nGroupe A\nM. Martin\nLieu : A1"));
        cliquer(detail, DialogInterface.BUTTON_NEGATIVE);
        AlertDialog note = dialogue("Ajouter une note");
        ((EditText) note.findViewById(R.id.editTextAlert)).setText("Contrôle");
        cliquer(note, DialogInterface.BUTTON_POSITIVE);
        // action_maj fetches the same calendar again on another thread, and agir waits for it. The
        // note must still be on the block after the courses are stored again.
        agir(() -> shadowOf(main).clickMenuItem(R.id.action_maj));
        assertTrue(texte(R.id.left_event_column, 0).endsWith("Note : Contrôle"));

        toucher(blocs(R.id.left_event_column).get(0));
        // A noted course's detail is found by its note text. The note dialog opens already filled
        // with that note.
        cliquer(dialogue("Note : Contrôle"), DialogInterface.BUTTON_NEGATIVE);
        note = dialogue("Ajouter une note");
        assertEquals("Contrôle", ((EditText) note.findViewById(R.id.editTextAlert)).getText().toString());
        ((EditText) note.findViewById(R.id.editTextAlert)).setText("Examen");
        cliquer(note, DialogInterface.BUTTON_POSITIVE);
        assertTrue(texte(R.id.left_event_column, 0).endsWith("Note : Examen"));

        // With printAffich false, setMain rebuilds the screen, and touching a block must open no
        // new dialog, so the dialog count is unchanged.
        main.printAffich = false;
        main.setMain();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        int dialogues = ShadowDialog.getShownDialogs().size();
        toucher(blocs(R.id.left_event_column).get(0));
        assertEquals(dialogues, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void modeCouleurColoreToutesLesSeancesDeLaMatiere() throws Exception {
        ecrire("2", cours(0, "0800", "0900", "Maths", "A1"), cours(0, "1000", "1100", "Maths", "A2"),
                cours(0, "1200", "1300", "Anglais", "B1"));
        demarrer("2");
        // The colour item first shows an explaining dialog; accepting it turns the mode on.
        menu(R.id.color);
        cliquer(dialogue("Dans ce mode"), DialogInterface.BUTTON_POSITIVE);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // In colour mode, a touch opens a dialog with three seek bars and a button. The key
        // checked below shows that block 2 is a Maths course.
        toucher(blocs(R.id.left_event_column).get(2));
        // In the dialog's content, children 1 to 3 are the red, green and blue bars, and child 4
        // is the button that saves the colour.
        ViewGroup couleurs = (ViewGroup) ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.content)).getChildAt(0);
        ((SeekBar) couleurs.getChildAt(1)).setProgress(0x12);
        ((SeekBar) couleurs.getChildAt(2)).setProgress(0x34);
        ((SeekBar) couleurs.getChildAt(3)).setProgress(0x56);
        couleurs.getChildAt(4).performClick();
        // Stored under the profile id followed by the subject, the key getColor reads.
        assertEquals("#123456", main.setings.getString(main.setings.getInt("currentprofid") + "Maths"));

        menu(R.id.color);
        // Choosing the item again turns the mode off with a toast.
        assertEquals("Mode désactivé", ShadowToast.getTextOfLatestToast());
        assertFalse(main.colorpicker);
        for (TextView bloc : blocs(R.id.left_event_column)) {
            int fond = ((ColorDrawable) bloc.getBackground()).getColor();
            // Every Maths block, and only those, has the chosen colour as its background at full
            // alpha.
            assertEquals(bloc.getText().toString(), bloc.getText().toString().contains("Maths"), fond == 0xFF123456);
        }
    }
}
