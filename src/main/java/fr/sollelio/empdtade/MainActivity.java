/*
 * Runs the main screen of a timetable app. onCreate loads persisted settings, detects a new app
 * version, picks a daily or weekly display and, if a profile is selected, starts a data fetch.
 * Other screens (settings, profile form, info, update notice) replace the content view, and each
 * of them returns to the timetable through setMain, which rebuilds current_view from the selected
 * profile. The activity, its static reference main, db, updater and setings are shared by all
 * handlers. update_data runs the network fetch on a worker thread and posts the dialogs and the
 * redraw back to the main looper.
 */
package fr.sollelio.empdtade;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.material.navigation.NavigationView;

import fr.sollelio.empdtade.affichage.Affichage;
import fr.sollelio.empdtade.affichage.Printinterface;
import fr.sollelio.empdtade.affichage.Utils;
import fr.sollelio.empdtade.affichage.type.base;
import fr.sollelio.empdtade.affichage.type.week_base;
import fr.sollelio.empdtade.dataBase.DatabaseHelper;
import fr.sollelio.empdtade.qr.BarcodeCaptureActivity;
import fr.sollelio.empdtade.qr.MainActivityqr;
import fr.sollelio.empdtade.setings.SetingsManager;
import fr.sollelio.empdtade.upadater.mainUpdate;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

public class MainActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener{

    /**
     * Counts back presses inside a 5-second window: 0 means the next press only warns, 1 means the
     * next press ends the process.
     */
    public int buff;
    /**
     * Active timetable display. setMain replaces it with a new instance from Affichage, chosen by
     * whether the current one is vertical.
     */
    private Printinterface current_view;
    DatePickerDialog datePickerDialog;
    /**
     * Set first thing in onCreate and used as the Context for dialogs built from anonymous
     * listeners, timers and posted runnables.
     */
    public static MainActivity main;
    /**
     * Reset to 0 by setMain each time the timetable screen is rebuilt.
     */
    int count = 0;
    public mainUpdate updater;
    /**
     * True while colour-edit mode is on. It is toggled from the navigation drawer and read by
     * other classes through main.
     */
    public boolean colorpicker = false;
    public DatabaseHelper db;
    /**
     * True while the barcode capture activity is open; onActivityResult sets it back to false.
     */
    public boolean qr = false;
    private static final String TAG = "DEBUG";
    /**
     * Pixel distances derived from screen size and sensi with the formula in onCreate. They are
     * recomputed when settings are validated.
     */
    public int height;
    public int width;
    private ProgressDialog dialog;
    public SetingsManager setings;
    public boolean infos = true;
    /**
     * Persisted as the string "true" or "false" and parsed back in onCreate.
     */
    public boolean forcePrintWeekly = false;
    /**
     * Days since the last successful update after which the offline warning dialog appears.
     */
    public int diif_to_print = 7;
    /**
     * Progress of the sensitivity seek bar, default 50. Higher values give smaller width and
     * height thresholds.
     */
    public int sensi = 50;
    public Boolean printAffich = true;
    /**
     * Compared with the stored "actual_ver" to detect the first launch after the stored value
     * changes.
     */
    private String actual_ver = "1.1.1";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Assigned before anything else because SetingsManager below and later dialogs take main
        // as their context.
        main = this;
        db = new DatabaseHelper(this);
        this.updater = new mainUpdate(this);
        this.setings = new SetingsManager(main);
        this.setings.init();
        boolean upgraded = false;

        // Runs on first launch (no stored version) and whenever the stored version differs. It
        // upgrades the database, records the version and forgets the selected profile, so the next
        // setMain opens the profile form.
        if (!this.setings.isSetString("actual_ver") || !this.setings.getString("actual_ver").equals(this.actual_ver)){
            db.upgradeDB();
            this.setings.putString("actual_ver", this.actual_ver);
            // Makes onCreate show the update message instead of the timetable and skips the
            // initial data fetch.
            upgraded = true;
            this.setings.clearKey("currentprofid");
        }

        /* ##########################
           Loading user settings
         */

        if (this.setings.isSetString("printAffich")){
            // Each setting is stored as a string and parsed back into its typed field. Keys that
            // were never saved keep the defaults above.
            this.printAffich = Boolean.parseBoolean(this.setings.getString("printAffich"));
        }
        if (this.setings.isSetString("forcePrintWeekly")){ // On définit si l'affichage hebdomadaire est forcée dans setings
            this.forcePrintWeekly = Boolean.parseBoolean(this.setings.getString("forcePrintWeekly"));
        }
        if (this.setings.isSetString("sensi")){
            this.sensi = Integer.parseInt(this.setings.getString("sensi"));
        }
        if (this.setings.isSetString("diif_to_print")){ // Nombre de jours entre chaque affichage de l'alerte de MAJ
            diif_to_print = Integer.parseInt(this.setings.getString("diif_to_print"));
        }
        if (this.setings.isSetString("day_max")){ // On ajoute day_max
            // Nombre de jours max qui seront ajoutés dans la base de données et
            // lors de la demande de données à l'ADE
            // (day_max jours avant et après <=> 2xday_max jours récupérées)
            db.day_max = Integer.parseInt(this.setings.getString("day_max"));

        }

        // Only seeds current_view so that setMain's isVertical test picks the matching display
        // type. setMain then creates a fresh instance.
        if (this.forcePrintWeekly){ // On définit la vue courrante si l'affichage hebdomadaire est forcée
            current_view = Affichage.BASE_SEMAINE.inter;
        }else {
            current_view = Affichage.BASE_JOURNALIER.inter;
        }

        DisplayMetrics displaymetrics = new DisplayMetrics();
        this.getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);

        // Integer arithmetic. With widthPixels 1080 and sensi 50: 1080/4 = 270, 1080*50/100 = 540,
        // 540/2 = 270, so width = 540. With sensi 100 the second term is 0 (width 270). With sensi
        // 0 it is 540 (width 810).
        this.width = ( displaymetrics.widthPixels / 4 ) + ( ( displaymetrics.widthPixels * (100 - this.sensi) / 100 ) / 2 );  // On prend la formule suivante (taille de l'écran / 4) + ( (taille de l'écran * (100 - sensibilité) / 100) / 2 )
        // Same formula for the vertical axis. With heightPixels 1920 and sensi 50: 480 + 960/2 =
        // 960.
        this.height = (displaymetrics.heightPixels / 4) + ( ( displaymetrics.heightPixels * (100 - this.sensi) ) / 100 ) / 2 ; // idem mais pour la hauteur

        super.onCreate(savedInstanceState);

        // After an upgrade, the notice screen's button calls setMain. No fetch is started in this
        // branch.
        if (upgraded)
            openUpdate();
        else{
            this.setMain();

            // A fetch is only started when a profile id is stored, because updater needs that
            // profile's URL.
            if (this.setings.isSetint("currentprofid")){
                /* ##########################
               MAJ des données
                */
                this.update_data(false);
            }
        }
    }
    /**
     * Returns to the timetable screen. Without a stored profile it shows the profile form instead.
     * Otherwise it builds a new view of the same orientation as current_view, initialises it with
     * this activity, updates the drawer and points updater at the profile's URL.
     */
    public void setMain(){

        this.count = 0;
        if (!this.setings.isSetint("currentprofid")){
            this.openparam();
        }
        else{
            // The new instance's type follows the view currently held: a vertical one becomes a
            // new daily view, any other a new weekly view. setAffWeekly and setAffDaily rely on
            // this by assigning the wanted type before calling setMain.
            if (this.current_view.isVertical()){
                current_view = Affichage.BASE_JOURNALIER.getnew();
            }
            else{
                current_view = Affichage.BASE_SEMAINE.getnew();
            }
            current_view.intit(this);

            // The drawer may be absent from the current layout, hence the null check. The
            // change_view item is titled with the view the user can switch to.
            NavigationView nav = findViewById(R.id.nav_view);
            if (nav != null) {
                Menu nav_menu = nav.getMenu();
                if (this.current_view instanceof base){
                    nav_menu.findItem(R.id.change_view).setTitle("Forcer la vue par semaine");
                }
                else{
                    nav_menu.findItem(R.id.change_view).setTitle("Forcer la vue par jour");
                }
                nav.setNavigationItemSelectedListener(this);
            }

            // Every fetch and debug email uses ressourceID, so it is refreshed here from the
            // stored profile id.
            updater.ressourceID = db.getURLFromProfil(this.setings.getInt("currentprofid"));
            Log.wtf("UPDATEUR",this.updater.ressourceID);

        }
    }
    /**
     * Posts setToday 250 ms later on the calling thread's looper, since Handler() without
     * arguments binds to the current thread. It must be called from a thread that has a Looper.
     */
    public void update(){

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                current_view.setToday();
            }
        }, 250);

    }


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Landscape switches to the weekly view and portrait to the daily view. Other orientation
        // values change nothing.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE){


            this.setAffWeekly();
        }
        else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT){
            this.setAffDaily();
        }
    }

    public void setAffWeekly(){
        // The type check avoids rebuilding when the weekly view is already shown. The new instance
        // makes setMain's isVertical test choose the weekly type.
        if (!(current_view instanceof week_base)){ // Si la vue n'est pas déjà la vue par semaine
            current_view = Affichage.BASE_SEMAINE.getnew();
            setMain();
            // Invalidating makes the framework call onCreateOptionsMenu again for the rebuilt
            // screen.
            invalidateOptionsMenu();            // Il suffit d'invalider le menu
        }
    }

    public void setAffDaily(){
        // Mirror of setAffWeekly: rebuilds only if the current view is not already the daily type.
        if (!(current_view instanceof base)) {
            current_view = Affichage.BASE_JOURNALIER.getnew();
            setMain();
            invalidateOptionsMenu();            // Il suffit d'invalider le menu
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    /**
     * With a network, it shows a progress dialog, fetches on a worker thread, then posts either an
     * error alert or a redraw to the main looper. Without a network, it shows the last update date
     * and warns if that date is diif_to_print or more days old. onupgrade is passed to db before
     * either branch.
     */
    public void update_data(final Boolean onupgrade){

        db.onupgrade = onupgrade;
        if (Utils.isNetworkAvailable()){
            // Shown from the calling thread before the worker starts. The worker cancels it once
            // readAndFetch returns.
            this.dialog = ProgressDialog.show(MainActivity.main, "",
                    "Récupération des données ...", true);
            final Boolean finalOnupgrade = false;
            new Thread(new Runnable() {
                public void run() {
                    // Gives the worker thread a Looper, so code running on it can create Handlers
                    // or Toasts. No loop is started afterwards.
                    Looper.prepare();

                    // Blocking network read and storage. Everything below runs only once it
                    // returns.
                    updater.readAndFetch();//Récupération des données via l'ADE
                    dialog.cancel();                            //Fin de la progressdialog
                    // Empty data after a fetch is treated as a failure. The alert is delayed 3000
                    // ms by a one-shot Timer and then posted to the main looper, because dialogs
                    // must be shown on the UI thread.
                    if (db.isDataEmpty()) {
                        Log.e("Parser", "Empty data, printing error ...");
                        final Timer t = new Timer();
                        t.schedule(new TimerTask() {
                            @Override
                            public void run() {
                                // Cancelling inside the task lets the Timer's thread end after
                                // this single run.
                                t.cancel();

                                new Handler(Looper.getMainLooper()).post(new Runnable() {
                                    @Override
                                    public void run() {

                                        Log.e("Parser", "Load alertdialog ...");

                                        AlertDialog.Builder builder1 = new AlertDialog.Builder(MainActivity.main);
                                        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int id) {
                                                // The positive button opens an email composer that
                                                // carries the failing URL. The neutral button only
                                                // closes the alert.
                                                sendDebugEmail();
                                                dialog.cancel();
                                            }
                                        };
                                        DialogInterface.OnClickListener dialogClickListener1 = new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int id) {
                                                dialog.cancel();
                                            }
                                        };
                                        builder1.setMessage("Une erreur est survenue lors de la mise à jour :/ \n" +
                                                "Si l'url : '"+updater.ressourceID+"' est bonne, cliquer sur envoyer l'erreur\n ")
                                                .setPositiveButton("Envoyer l'erreur", dialogClickListener)
                                                .setNeutralButton("Annuler",dialogClickListener1)
                                                .setCancelable(false);
                                        builder1.show();

                                    }
                                });

                            }
                        }, 3000);
                    } else {
                        // Success path: the redraw is posted to the main looper because setToday
                        // touches views that the worker thread may not modify.
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                dialog = ProgressDialog.show(MainActivity.main, "",
                                        "Affichage des données ...", true);
                                current_view.setToday();
                                dialog.cancel();
                            }
                        });

                    }

                }
            }).start();

        }else{
            // Offline branch: reads "lastupdate" from settings and shows it as stored.
            Toast.makeText(getApplicationContext(), "Dernière mise à jour le "+this.setings.getString("lastupdate"), Toast.LENGTH_LONG).show();
            try {
                // Throws ParseException when the stored text is not in dd/MM/yyyy form. The catch
                // below only logs it, and no warning is shown.
                long days = getDiffWithNow();
                // For example, with diif_to_print 7 and a last update 10 days ago, the alert
                // appears and its OK button redraws today. Below the threshold nothing else
                // happens here.
                if (days >= diif_to_print){
                    AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.main);
                    DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            current_view.setToday();
                        }
                    };
                    builder.setMessage("Attention ! \n" +
                            "\nCela fait "+days+" jours que les données n'ont pas été mises à jour ! "+
                            "Pensez à activer internet pour mettre à jours votre emploi du temps ! ")
                            .setPositiveButton("OK", dialogClickListener)
                            .setCancelable(false).show();
                }
            } catch (ParseException e) {
                Log.e("Parser", e.getMessage());
            }
        }

        /* ##########################
                Fin MAJ données
         */
    }
    /**
     * Builds a mailto: intent with a fixed recipient, subject and the current resource URL in the
     * body. ACTION_SENDTO with a mailto: URI limits the chooser to email apps, and
     * ActivityNotFoundException is reported with a short toast.
     */
    protected void sendDebugEmail() {
        Log.i("Send email", "");
        String[] TO = {"support@mail.example"};
        Intent emailIntent = new Intent(Intent.ACTION_SENDTO);

        emailIntent.putExtra(Intent.EXTRA_EMAIL, TO);
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Erreur EDT ADE");
        emailIntent.putExtra(Intent.EXTRA_TEXT,
                "ERREUR URL \n" +
                        "Aucune donnée retournée pour l'url : \n"+this.updater.ressourceID);
        emailIntent.setData(Uri.parse("mailto:"));


        try {
            // the user can choose the email client
            startActivity(emailIntent);

            Log.i("Mail", "Finished sending email...");

        } catch (android.content.ActivityNotFoundException ex) {
            Toast.makeText(this, "There is no email client installed.", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Parses the stored last update date with pattern dd/MM/yyyy, which yields local midnight of
     * that day, and returns whole days since then. DAYS.convert truncates, so 3 days and 18 hours
     * gives 3. Because of the abs, a date in the future also yields a positive count.
     */
    long getDiffWithNow() throws ParseException {
        String lastupdate = this.setings.getString("lastupdate");
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd/MM/yyyy");
        Date past = simpleDateFormat.parse(lastupdate);
        Date now = new Date();

        long diff = Math.abs(now.getTime() - past.getTime());
        long days = TimeUnit.DAYS.convert(diff, TimeUnit.MILLISECONDS);
        return days;
    }
    @Override
    public void onBackPressed() {
        // A second press while buff is 1 ends the process outright instead of finishing the
        // activity.
        if (this.buff == 1){
            android.os.Process.killProcess(android.os.Process.myPid());
            System.exit(1);
        }
        else {
            // The first press warns, sets buff to 1 and schedules a reset to 0 after 5000 ms, so
            // the second press must come within that window.
            Toast.makeText(getApplicationContext(), "Pour quitter, appuyer  une fois de plus", Toast.LENGTH_SHORT).show();
            Handler handler = new Handler();
            buff = buff + 1;
            handler.postDelayed(new Runnable() {

                @Override
                public void run() {
                    buff = 0;
                }
            }, 5000);
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        // Today returns early. Date picking and manual update fall through to the superclass call,
        // like any other item.
        if (id == R.id.action_today) {
            current_view.setToday();
            return true;
        }else if (id == R.id.action_pickdate) {
            // The picker opens on the current date. Its month is zero-based and passed unchanged
            // to setDay along with year and day.
            Calendar calendar = Calendar.getInstance();
            int year = calendar.get(Calendar.YEAR);
            int month = calendar.get(Calendar.MONTH);
            int day = calendar.get(Calendar.DAY_OF_MONTH);

            datePickerDialog = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener(){

                @Override
                public void onDateSet(DatePicker datePicker, int i, int i1, int i2) {
                    current_view.setDay(i,i1,i2);
                }
            }, year, month, day);
            datePickerDialog.show();
        }else if (id == R.id.action_maj){
            // Manual refresh with onupgrade false, same as the fetch at startup.
            update_data(false);
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Each drawer item id is tested with its own if. The method always returns true, so the
     * selection is always shown as handled.
     */
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        int id = item.getItemId();
        Log.e("ItemSelected->", id + "");
        // Opens the profile form inside this activity.
        if (id == R.id.ress) { // Ajout d'un profil
            Intent parramIntent = new Intent(this, MainActivityqr.class);
            openparam();
        }
        // Switches to whichever display type is not currently shown.
        if (id == R.id.change_view){
            if (this.current_view instanceof base){
                setAffWeekly();
            }
            else{
                setAffDaily();
            }
        }
        if (id == R.id.change) { // Changement d'un profil
            SharedPreferences preferences = getApplicationContext().getSharedPreferences("mySettings", Context.MODE_PRIVATE);  // Ouverture des préférences
            AlertDialog.Builder builder;                                                      // Création de l'alert dialog builder
            builder = new AlertDialog.Builder(this);

            // Profile names map to their ids. The same keySet order gives the list labels below
            // and the lookup by index which, so index which names the tapped entry as long as the
            // map is unchanged in between.
            final Map profils = db.getProfils();

            final DialogInterface.OnClickListener selectListener = new DialogInterface.OnClickListener() {                               // Asnwwering event

                @Override
                public void onClick(DialogInterface dialog, int which) {                                            // On answer
                    String nameProf = profils.keySet().toArray(new CharSequence[0])[which].toString();
                    Log.e("selected RadioButton->",nameProf);

                    // Switching stores the new id, refreshes the URL and resets the database
                    // before rebuilding and fetching with onupgrade true.
                    int id = (Integer) profils.get(nameProf);
                    setings.putInt("currentprofid", id);
                    updater.ressourceID = db.getURLFromProfil(id);
                    db.reset();
                    dialog.cancel();
                    setMain();
                    update_data(true);
                }


            };

            builder.setNegativeButton("Annuler", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            });

            // Shown as a multi-choice list, but any tap (checking or unchecking) acts at once
            // through selectListener and isChecked is ignored, so one tap picks one profile.
            builder.setMultiChoiceItems((CharSequence[]) profils.keySet().toArray(new CharSequence[0]),
                    null, new DialogInterface.OnMultiChoiceClickListener() {
                        public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                            selectListener.onClick(dialog, which);
                        }
                    }

            );


            AlertDialog dialog = builder.create();

            dialog.setTitle("Changer de profil");
            dialog.show();
        }
        if (id == R.id.del) { // Suppression d'un profil
            SharedPreferences preferences = getApplicationContext().getSharedPreferences("mySettings", Context.MODE_PRIVATE);  // Ouverture des préférences
            AlertDialog.Builder builder;                                                      // Création de l'alert dialog builder
            builder = new AlertDialog.Builder(this);

            final Map profils = db.getProfils();

            final DialogInterface.OnClickListener selectListener = new DialogInterface.OnClickListener() {                               // Asnwwering event

                @Override
                public void onClick(DialogInterface dialog, int which) {                                            // On answer
                    String nameProf = profils.keySet().toArray(new CharSequence[0])[which].toString();
                    int id = (Integer) profils.get(nameProf);
                    Log.e("selected RadioButton->",id+"");
                    // After deletion, getFirstProfil returns -1 when no profile remains. The
                    // stored id is then cleared, so setMain opens the profile form. Otherwise the
                    // first remaining profile becomes current and its data is fetched.
                    db.deleteProfil(id);
                    int next_id = db.getFirstProfil();

                    if ( next_id == -1 ){
                        setings.clearKey("currentprofid");
                        dialog.cancel();
                        setMain();
                    }
                    else{
                        setings.putInt("currentprofid", next_id);
                        updater.ressourceID = db.getURLFromProfil(next_id);
                        dialog.cancel();
                        setMain();
                        update_data(true);
                    }
                }
            };

            builder.setNegativeButton("Annuler", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            });

            // Same one-tap list behaviour as the profile switch: tapping a name deletes that
            // profile at once.
            builder.setMultiChoiceItems((CharSequence[]) profils.keySet().toArray(new CharSequence[0]),
                    null, new DialogInterface.OnMultiChoiceClickListener() {
                        public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                            selectListener.onClick(dialog, which);
                        }
                    }

            );


            AlertDialog dialog = builder.create();

            dialog.setTitle("Supprimer un profil");
            dialog.show();
        }
        // When the mode is on, this turns it off and rebuilds the view. When it is off, it asks
        // for confirmation first, and only the Activer button turns it on.
        if (id == R.id.color){
            if (this.colorpicker){
                setMain();
                Toast.makeText(getApplicationContext(), "Mode désactivé",Toast.LENGTH_SHORT).show();
                this.colorpicker = false;
            }
            else {
                DialogInterface.OnClickListener selectListener = new DialogInterface.OnClickListener() {                               // Asnwwering event
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Only "Activer" turns the mode on. "Annuler" does nothing.
                        if(which==DialogInterface.BUTTON_POSITIVE){
                            main.colorpicker = true;
                            Log.d("Color", "Color activated !");
                            setMain();
                        }
                    }
                };

                new AlertDialog.Builder(MainActivity.main).setMessage("Dans ce mode, vous pourrez modifier les couleurs de vos cours," +
                        " il vous suffit de cliquer sur un cour "+
                        "(cela modifiera la couleur de tous les cours de la même matière (même nom)" +
                        "\n \n Pour désactiver ce mode, vous devrez appuyer à nouveau sur le bouton \"Changer les couleurs\"")
                        .setPositiveButton("Activer",selectListener).setNegativeButton("Annuler",selectListener).show();



            }
            // Runs right away in both branches, before the user answers the confirmation dialog.
            current_view.setToday();

        }
        if (id == R.id.param) { // Paramètre
            openNewsParam();

        }
        if (id == R.id.infos) { // Informations
            openInfo();
        }

        return true;
    }

    /**
     * Replaces the content with the settings form, prefilled from the current values. Annuler
     * returns without saving. Valider saves only when both number fields are filled and greater
     * than 0.
     */
    public void openNewsParam(){

        setContentView(R.layout.params);


        final EditText nb_changement = findViewById(R.id.nb_param_1); // récupérer les differents champs
        final EditText nb_notif = findViewById(R.id.nb_param_2);
        final CheckBox cb = findViewById(R.id.checkBox);
        final CheckBox cb2 = findViewById(R.id.checkBox2);
        final SeekBar sb = findViewById(R.id.seek_sensi);
        sb.setProgress(this.sensi);
        cb.setChecked(this.printAffich);
        cb2.setChecked(this.forcePrintWeekly);
        nb_changement.setText(this.db.day_max + "");
        nb_notif.setText(this.diif_to_print + "");
        Button An = findViewById(R.id.Annuler);
        An.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setMain();
            }
        });
        Button Val = findViewById(R.id.Valider);

        Val.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Empty fields are refused before parseInt is reached, and zero or negative
                // numbers are refused in the final else.
                if (nb_changement.getText().toString().isEmpty() || nb_notif.getText().toString().isEmpty()){
                    Toast.makeText(getApplicationContext(), "Veuillez remplir tous les champs", Toast.LENGTH_SHORT).show();

                }
                else if (Integer.parseInt(nb_changement.getText().toString()) > 0 && Integer.parseInt(nb_notif.getText().toString()) > 0) {
                    // Each value is both persisted as a string and applied to the live fields, so
                    // onCreate restores the same state on the next launch.
                    setings.putString("diif_to_print",nb_notif.getText().toString());


                    setings.putString("day_max",nb_changement.getText().toString());
                    diif_to_print = Integer.parseInt(nb_notif.getText().toString());
                    db.day_max = Integer.parseInt(nb_changement.getText().toString());
                    printAffich = cb.isChecked();
                    forcePrintWeekly = cb2.isChecked();
                    setings.putString("printAffich",Boolean.toString(cb.isChecked()));
                    setings.putString("forcePrintWeekly",Boolean.toString(cb2.isChecked()));

                    sensi = sb.getProgress();
                    setings.putString("sensi" , Integer.toString(sensi));

                    // Recomputes the thresholds with the new sensi using the same formula as
                    // onCreate, so the change takes effect without a restart.
                    DisplayMetrics displaymetrics = new DisplayMetrics();
                    getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);

                    width = ( displaymetrics.widthPixels / 4 ) + ( ( displaymetrics.widthPixels * (100 - sensi) / 100 ) / 2 );  // On prend la formule suivante (taille de l'écran / 4) + ( (taille de l'écran * (100 - sensibilité) / 100) / 2 )
                    height = (displaymetrics.heightPixels / 4) + ( ( displaymetrics.heightPixels * (100 - sensi) ) / 100 ) / 2 ; // idem mais pour la hauteur


                    setMain();
                }
                else{
                    Toast.makeText(getApplicationContext(), "Les nombre ne peuvent pas être négatif ou nul", Toast.LENGTH_SHORT).show();

                }


            }
        });
    }

    /**
     * Notice screen shown after a version change. Its button is the only way back to the timetable
     * from it.
     */
    public void openUpdate(){
        setContentView(R.layout.messageupdate);

        Button Val = findViewById(R.id.ValiderUpdate); // Bouton de validation

        Val.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                setMain();
            }
        });
    }

    public void openInfo(){
        setContentView(R.layout.infos);

        Button Val = findViewById(R.id.ValiderInfo); // Bouton de validation

        Val.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                setMain();
            }
        });
    }

    /**
     * Profile creation form. The id field is filled by a QR scan (or typed) and the name field
     * names the profile. Valider checks both fields, warns when the id contains a comma and then
     * creates the profile through addProfProcess.
     */
    public void openparam(){

        setContentView(R.layout.numpickerqr);

        final EditText id = findViewById(R.id.Number); // View contenant l'ID
        final EditText name = findViewById(R.id.name); // View contenant le nom de l'emploi du temps
        // Stores the id field so onActivityResult can write the scanned value into it.
        barcodeValue = id;

        Button An = findViewById(R.id.Annuler);
        An.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setMain();
        }
        });

        Button Val = findViewById(R.id.Valider);

        Val.setOnClickListener(new View.OnClickListener() {



            public void onClick(View view) {
                if (id.getText().toString().isEmpty()){
                    Toast.makeText(getApplicationContext(), "Veuillez scanner le QR code !",Toast.LENGTH_SHORT).show();

                }
                else if (name.getText().toString().isEmpty()){
                    Toast.makeText(getApplicationContext(), "Le nom ne peut pas être vide !",Toast.LENGTH_SHORT).show();


                }
                else if (id.getText().toString().contains(",")){
                    DialogInterface.OnClickListener selectListener = new DialogInterface.OnClickListener() {                               // Asnwwering event
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            if (which == DialogInterface.BUTTON_POSITIVE){
                                try {
                                    updater.ressourceID = id.getText().toString();

                                }
                                catch(java.lang.NumberFormatException e){
                                    Toast.makeText(getApplicationContext(), "Votre id doit être un nombre !",Toast.LENGTH_SHORT).show();

                                }
                                catch (Exception e){
                                    Toast.makeText(getApplicationContext(), "Erreur veuillez réessayer ! si le problème perssiste contactez nous",Toast.LENGTH_LONG).show();

                                }
                                // Sets the URL before the profile is added, so the fetch started
                                // by addProfProcess uses it.
                                updater.ressourceID = id.getText().toString();
                                addProfProcess(name.getText().toString(),id.getText().toString());


                            }
                        }
                    };

                    new AlertDialog.Builder(MainActivity.main).setMessage("ATTENTION \nCe que vous avez scanner comprends plusieurs groupes, \n" +
                            "vérifié que vous avez sélectionné votre groupe.\n" +
                            "(L'application n'est pas faite pour gérer plusieurs groupes en un seul profil, veuillez créer un profil par groupe) \n" +
                            "Note: si vos cours sont découpé en plusieurs groiupes(sur le menu de droite plusieurs cases sélectionné) cliquer sur continuer")
                            .setPositiveButton("Continuer",selectListener).setNegativeButton("Annulé",selectListener).show();
                }
                else{
                    addProfProcess(name.getText().toString(),id.getText().toString());
                }

            }


        });
        Button Qrread = findViewById(R.id.qrread);
        Qrread.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Marks the scan as in progress. Request code 9001 must match the check in
                // onActivityResult.
                main.qr = true;
                Intent intent = new Intent(main, BarcodeCaptureActivity.class);
                intent.putExtra("AutoFocus", true);
                intent.putExtra("UseFlash", false);

                //Quand on reviendra de l'intent on appelera onActivityResult()
                startActivityForResult(intent, 9001);




            }
        });

    }

    /**
     * Adds the profile to the database and stores its returned row id, cast to int, as
     * "currentprofid" in the "mySettings" preferences. It then resets the database, rebuilds the
     * screen and fetches with onupgrade true.
     */
    public void addProfProcess(String name,String id){
        // Génération d'un profil à partir de l'ID entré
        long ResId = db.addProfil(name,id);

        SharedPreferences preferences = getApplicationContext().getSharedPreferences("mySettings", Context.MODE_PRIVATE);  // Ouverture des préférences
        SharedPreferences.Editor editor = preferences.edit();             // Ouverture de l'éditeur
        editor.putInt("currentprofid", (int) ResId);                   // On y enregistre l'id du profil courant
        editor.apply();                                                   // On applique les modifications dans l'editeur

        // Reset before setMain and update_data, so the fetch for the new profile starts from a
        // reset database.
        db.reset();

        setMain();
        update_data(true);
    }

    /**
     * Points to the id field of the profile form. It is assigned in openparam and written by
     * onActivityResult.
     */
    private TextView barcodeValue;
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        qr = false;
        if (requestCode == 9001) {    // Vérifie que c'est la bonne activité qui renvoie un résultat
            if (resultCode == CommonStatusCodes.SUCCESS) {  // Vérifie que tout c'est bien passé
                if (intent != null) {
                    Barcode barcode = intent.getParcelableExtra("Barcode");  //Récupération Du QRCODE
                    // Keeps the text before whichever marker comes first. For
                    // "A&firstDate=B&lastDate=C", barcodeValue1 is "A" and barcodeValue2 is
                    // "A&firstDate=B", so "A" is kept. If neither marker is present, both values
                    // are the whole string.
                    String barcodeValue1 = barcode.displayValue.split("&firstDate")[0];
                    String barcodeValue2 = barcode.displayValue.split("&lastDate")[0];

                    if (barcodeValue1.length() > barcodeValue2.length()){
                        barcodeValue.setText(barcodeValue2);
                    }
                    else{
                        barcodeValue.setText(barcodeValue1);
                    }
                    Log.d(TAG, "Barcode read: " + barcode.displayValue); //Debug --> aficher dans la console que ca marche
                } else {
                    Log.d(TAG, "No barcode captured, intent data is null"); //echec qr code
                }
            } else {
                Log.d(TAG, String.format(getString(R.string.barcode_error),
                        CommonStatusCodes.getStatusCodeString(resultCode)));
            }
        } else {
            super.onActivityResult(requestCode, resultCode, intent);
        }
    }
}
