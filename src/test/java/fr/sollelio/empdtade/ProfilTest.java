/*
 * Covers the profile lifecycle: the first-launch update notice before the form, checks on the add
 * form, the warning for a URL naming several resources, QR scanning into the URL field, and
 * switching or deleting profiles. The current profile is the id stored as currentprofid in
 * setings, and its URL and name are looked up by that id. deuxProfils prepares two profiles on
 * separate resources for the switch and delete tests.
 */
package fr.sollelio.empdtade;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.SparseArray;
import android.widget.EditText;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.Frame;
import com.google.android.gms.vision.barcode.Barcode;

import fr.sollelio.empdtade.qr.BarcodeCaptureActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ProfilTest extends AppTest {

    @Test
    public void premierLancementMontreLaMiseAJourPuisLeFormulaire() {
        // On a first launch actual_ver is saved and an update notice fills the screen; the form
        // with its Number field only exists after ValiderUpdate is clicked.
        lancer();
        assertEquals("1.1.1", main.setings.getString("actual_ver"));
        assertNull(main.findViewById(R.id.Number));
        main.findViewById(R.id.ValiderUpdate).performClick();
        assertNotNull(main.findViewById(R.id.Number));
    }

    @Test
    public void profilAjouteDevientCourantEtSonEmploiDuTempsEstAffiche() throws Exception {
        ecrire("12", cours(0, "0800", "0930", "Algorithmique", "Salle 101"));
        demarrer("12");
        int id = main.setings.getInt("currentprofid");
        assertEquals(serveur.url("12"), main.db.getURLFromProfil(id));
        assertEquals("Profil 12", main.db.getNameFromProfil(id));
        assertEquals(1, blocs(R.id.left_event_column).size());
        assertTrue(blocs(R.id.left_event_column).get(0).getText().toString().contains("Algorithmique"));
    }

    @Test
    public void formulaireRefuseLesChampsVidesEtAvertitPourPlusieursGroupes() throws Exception {
        lancer().findViewById(R.id.ValiderUpdate).performClick();
        // The URL is checked before the name, so an empty URL gives the QR code message whatever
        // the name; neither rejected form saves a profile.
        ajouter("", "Profil");
        assertEquals("Veuillez scanner le QR code !", ShadowToast.getTextOfLatestToast());
        ajouter(serveur.url("12"), "");
        assertEquals("Le nom ne peut pas être vide !", ShadowToast.getTextOfLatestToast());
        assertTrue(main.db.getProfils().isEmpty());

        // ServeurAde uses the whole resources value as the file name, so the comma list is served
        // from one file. Such a URL asks for confirmation under ATTENTION, where the negative
        // button saves nothing and the positive one saves the profile and selects it.
        ecrire("12,13", cours(0, "0800", "0900", "Maths", "A1"));
        ajouter(serveur.url("12,13"), "Groupes");
        agir(() -> dialogue("ATTENTION").getButton(DialogInterface.BUTTON_NEGATIVE).performClick());
        assertTrue(main.db.getProfils().isEmpty());
        ajouter(serveur.url("12,13"), "Groupes");
        agir(() -> dialogue("ATTENTION").getButton(DialogInterface.BUTTON_POSITIVE).performClick());
        assertEquals(serveur.url("12,13"), main.db.getURLFromProfil(main.setings.getInt("currentprofid")));
    }

    @Test
    public void qrCodeScanneRemplitLURLSansSesDates() {
        lancer().findViewById(R.id.ValiderUpdate).performClick();
        main.findViewById(R.id.qrread).performClick();
        ShadowActivity.IntentForResult scan = shadowOf(main).getNextStartedActivityForResult();
        // 9001 is the request code the form uses to start the scan.
        assertEquals(9001, scan.requestCode);

        BarcodeCaptureActivity capture = Robolectric.buildActivity(BarcodeCaptureActivity.class, scan.intent).setup().get();
        // The capture screen asks for the camera first. The test grants it in the shadow
        // application, then delivers request code 2 with result 0, PERMISSION_GRANTED.
        assertArrayEquals(new String[]{Manifest.permission.CAMERA},
                shadowOf(capture).getLastRequestedPermission().requestedPermissions);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        capture.onRequestPermissionsResult(2, new String[]{Manifest.permission.CAMERA}, new int[]{0});

        Barcode barcode = new Barcode();
        // The scanned value is the URL followed by firstDate and lastDate parameters, and the
        // field must receive only the URL.
        barcode.displayValue = serveur.url("12") + "&firstDate=2026-09-01&lastDate=2027-07-01";
        SparseArray<Barcode> lus = new SparseArray<>();
        lus.put(0, barcode);
        capture.receiveDetections(new Detector.Detections<>(lus, new Frame.Metadata(), false));
        assertTrue(capture.isFinishing());
        assertEquals(CommonStatusCodes.SUCCESS, shadowOf(capture).getResultCode());

        Intent resultat = shadowOf(capture).getResultIntent();
        // Hands the capture's result intent back to main as if the scan activity had returned.
        shadowOf(main).receiveResult(scan.intent, CommonStatusCodes.SUCCESS, resultat);
        assertEquals(serveur.url("12"), ((EditText) main.findViewById(R.id.Number)).getText().toString());
    }

    /**
     * Leaves Profil 2, added from the ress menu, current and drawn, with Profil 1 on another
     * resource to fall back on.
     */
    private void deuxProfils() throws Exception {
        ecrire("1", cours(0, "0800", "0900", "Maths", "A1"));
        ecrire("2", cours(0, "0800", "0900", "Chimie", "B2"));
        demarrer("1");
        menu(R.id.ress);
        ajouter(serveur.url("2"), "Profil 2");
        assertTrue(blocs(R.id.left_event_column).get(0).getText().toString().contains("Chimie"));
    }

    @Test
    public void changementDeProfilRecupereSonEmploiDuTemps() throws Exception {
        deuxProfils();
        menu(R.id.change);
        choisir("Profil 1");
        // Switching points updater.ressourceID at the chosen profile's URL and redraws its one
        // lesson.
        assertEquals(serveur.url("1"), main.updater.ressourceID);
        assertEquals(1, blocs(R.id.left_event_column).size());
        assertTrue(blocs(R.id.left_event_column).get(0).getText().toString().contains("Maths"));
    }

    @Test
    public void suppressionDeProfilPasseAuSuivantPuisAuFormulaire() throws Exception {
        deuxProfils();
        menu(R.id.del);
        // Deleting the current profile moves to the one left; deleting the last one empties the
        // list and brings back the form.
        choisir("Profil 2");
        assertEquals(serveur.url("1"), main.db.getURLFromProfil(main.setings.getInt("currentprofid")));
        assertTrue(blocs(R.id.left_event_column).get(0).getText().toString().contains("Maths"));
        menu(R.id.del);
        choisir("Profil 1");
        assertTrue(main.db.getProfils().isEmpty());
        assertNotNull(main.findViewById(R.id.Number));
    }
}
