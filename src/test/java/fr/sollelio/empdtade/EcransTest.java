/*
 * Tests of the settings, information and exit screens, and of SetingsManager used directly. The
 * settings test checks that bad input is refused with a toast and saves nothing, and that accepted
 * values apply on the next start of the activity. The exit test installs a security manager so
 * that System.exit throws instead of ending the test JVM.
 */
package fr.sollelio.empdtade;

import android.graphics.Color;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.SeekBar;

import fr.sollelio.empdtade.setings.SetingsManager;

import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.security.Permission;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

public class EcransTest extends AppTest {

    /**
     * Fills the day-range and alert fields, then validates the settings form.
     */
    private void valider(String jours, String alerte) {
        ((EditText) main.findViewById(R.id.nb_param_1)).setText(jours);
        ((EditText) main.findViewById(R.id.nb_param_2)).setText(alerte);
        main.findViewById(R.id.Valider).performClick();
    }

    @Test
    public void parametresRefusesOuGardesPourLeDemarrageSuivant() throws Exception {
        ecrire("1", cours(0, "0800", "0900", "Maths", "A1"));
        demarrer("1");
        menu(R.id.param);
        // The first field shows 7 before any value has been saved.
        assertEquals("7", ((EditText) main.findViewById(R.id.nb_param_1)).getText().toString());
        valider("", "3");
        assertEquals("Veuillez remplir tous les champs", ShadowToast.getTextOfLatestToast());
        valider("10", "0");
        assertEquals("Les nombre ne peuvent pas être négatif ou nul", ShadowToast.getTextOfLatestToast());
        // Neither refused form stored anything under day_max.
        assertFalse(main.setings.isSetString("day_max"));

        ((CheckBox) main.findViewById(R.id.checkBox)).setChecked(false);
        ((CheckBox) main.findViewById(R.id.checkBox2)).setChecked(true);
        ((SeekBar) main.findViewById(R.id.seek_sensi)).setProgress(80);
        // Valid values are saved and the timetable comes back, so its day column exists again.
        valider("10", "3");
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertNotNull(main.findViewById(R.id.left_event_column));

        // A new activity starts through agir so that its fetch finishes before the saved settings
        // are read back from it.
        agir(this::lancer);
        assertEquals(10, main.db.day_max);
        assertEquals(3, main.diif_to_print);
        assertFalse(main.printAffich);
        assertEquals(80, main.sensi);
        int largeur = main.getResources().getDisplayMetrics().widthPixels;
        // A quarter of the screen plus half of 20 percent, in integer steps. Example: a 320 px
        // screen gives 80 + 32 = 112.
        assertEquals(largeur / 4 + largeur * 20 / 100 / 2, main.width);
        assertNotNull(main.findViewById(R.id.week_lundi));
    }

    @Test
    public void reglageAbsentLuVideEtCouleurGardeeParMatiere() {
        SetingsManager setings = lancer().setings;
        // No update has run in this test, so the key is absent.
        assertEquals("", setings.getString("lastupdate"));
        String maths = setings.getColor("1Maths");
        // parseColor throws on a malformed string, so this checks the form of the chosen colour.
        Color.parseColor(maths);
        assertNotEquals(maths, setings.getColor("1Anglais"));
        // A second manager on the same file returns the same colour, so getColor stored its
        // choice.
        SetingsManager relu = new SetingsManager(main);
        relu.init();
        assertEquals(maths, relu.getColor("1Maths"));
    }

    @Test
    public void informationsPuisRetourALEmploiDuTemps() throws Exception {
        ecrire("1", cours(0, "0800", "0900", "Maths", "A1"));
        demarrer("1");
        menu(R.id.infos);
        assertNull(main.findViewById(R.id.left_event_column));
        main.findViewById(R.id.ValiderInfo).performClick();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(1, blocs(R.id.left_event_column).size());
    }

    @Test
    public void retourUneFoisMontreLAideEtDeuxFoisEn5SecondesQuitte() {
        // A first back press only shows the toast. After five seconds the window has passed, so
        // the next press shows it again.
        lancer().onBackPressed();
        assertEquals("Pour quitter, appuyer  une fois de plus", ShadowToast.getTextOfLatestToast());
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        ShadowToast.reset();
        main.onBackPressed();
        assertEquals("Pour quitter, appuyer  une fois de plus", ShadowToast.getTextOfLatestToast());
        // The manager allows everything except exit, which it turns into an exception carrying the
        // status. It is removed in finally so later code can exit normally.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission permission) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        try {
            // A second press within five seconds calls System.exit with status 1.
            main.onBackPressed();
            fail();
        } catch (SecurityException sortie) {
            assertEquals("exit 1", sortie.getMessage());
        } finally {
            System.setSecurityManager(null);
        }
    }
}
