/*
 * Shows one day of a timetable as a vertical column of coloured event blocks, with labels for the
 * current, previous and next day. intit builds the screen and wires button clicks and horizontal
 * swipes to previousCalendarDate and nextCalendarDate. Every navigation method clears the blocks
 * it added before, rewrites the three labels from the shared Calendar cal, and calls
 * displayDailyEvents. That method reads the day's rows from main.db, turns start and end times
 * into pixel positions, and hands each row to createEventView, which inserts a TextView and counts
 * it in count. The volatile flag stop is shared by the swipe listener and the block touch
 * handlers, so touches on blocks open no new dialog or picker while it is set.
 */
package fr.sollelio.empdtade.affichage.type;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.ColorInt;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.navigation.NavigationView;
import com.pes.androidmaterialcolorpickerdialog.ColorPicker;
import com.pes.androidmaterialcolorpickerdialog.ColorPickerCallback;

import fr.sollelio.empdtade.MainActivity;
import fr.sollelio.empdtade.R;
import fr.sollelio.empdtade.affichage.Printinterface;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

public class base implements Printinterface {

    /**
     * Column names read from the Cursor returned by main.db.getData; "id" is read directly as a
     * literal further down.
     */
    private static final String COL2 = "debut";
    private static final String COL3 = "fin";
    private static final String COL4 = "desc";
    private static final String COL5 = "place";
    private static final String COL6 = "prof";
    private static final String COL7 = "note";

    /**
     * Column that receives the event TextViews; its children from the layout file are kept, and
     * the added blocks are inserted before the last of them.
     */
    private RelativeLayout mLayout;
    /**
     * Child count of mLayout at intit time; blocks are added and removed at eventIndex-1, so the
     * layout must start with at least one child.
     */
    private int eventIndex;
    private MainActivity main;
    private TextView currentDate;
    private TextView previousDay;
    private TextView nextDay;

    /**
     * Day being shown, shared by all navigation methods; the label code moves it back and forth by
     * a day but always leaves it on the displayed day.
     */
    private Calendar cal = Calendar.getInstance();

    private ScrollView sv;

    private ProgressDialog dialog;

    private float x1,x2;
    /**
     * Number of blocks currently inserted in mLayout; each clear loop removes exactly this many
     * views and resets it to zero.
     */
    int count=0;//event count
    /**
     * Counter that lets the navigation listener be registered only on the first intit call, even
     * if intit runs again.
     */
    int temp=0;
    public boolean qr=false;
    /**
     * Written by the UI thread and by Timer threads, hence volatile; while true, block touches are
     * ignored.
     */
    private volatile boolean stop=false;

    @Override
    public void intit(final MainActivity activity) {
        main = activity;
        activity.setContentView(R.layout.activity_main);
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        activity.setSupportActionBar(toolbar);
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                activity, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.setDrawerListener(toggle);
        toggle.syncState();

        // The drawer toggle is rebuilt on each call, but the NavigationView listener is set only
        // once.
        if(temp==0) {
            NavigationView navigationView = activity.findViewById(R.id.nav_view);
            navigationView.setNavigationItemSelectedListener(activity);
            temp++;
        }
        mLayout = activity.findViewById(R.id.left_event_column);
        // Captured before any block is added, so it marks where the inserted blocks start.
        eventIndex =mLayout.getChildCount();
        count=0;
        currentDate = activity.findViewById(R.id.display_current_date);
        currentDate.setText(activity.setings.getInt("currentprofid")+"\n"+displayDateInString(cal.getTime()));

        previousDay = activity.findViewById(R.id.previous_day);
        nextDay = activity.findViewById(R.id.next_day);
        previousDay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                previousCalendarDate();
            }
        });
        nextDay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                nextCalendarDate();
            }
        });

        sv = activity.findViewById(R.id.displaysw);
        // The touch listener returns false, so the ScrollView still scrolls vertically while the
        // listener watches for a horizontal swipe.
        sv.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                switch (motionEvent.getAction())
                {
                    case MotionEvent.ACTION_DOWN:
                        // Setting stop on finger down keeps block handlers from reacting while the
                        // gesture is in progress.
                        x1 = motionEvent.getX();
                        stop=true;
                        break;
                    case MotionEvent.ACTION_UP:
                        // stop is cleared 100 ms after the finger lifts, on the Timer's thread,
                        // and the Timer cancels itself so its thread ends.
                        final Timer mTimer = new Timer();
                        mTimer.schedule(new TimerTask() {
                            @Override
                            public void run() {
                                stop = false;
                                mTimer.cancel();
                            }
                        }, 100);
                        x2 = motionEvent.getX();
                        // A swipe counts only if the horizontal travel exceeds activity.width
                        // pixels; moving right goes to the previous day, moving left to the next
                        // day.
                        if (Math.abs(x2 - x1) > activity.width) {
                            if (x2 > x1) {
                                previousCalendarDate();
                            } else {
                                nextCalendarDate();
                            }
                        }
                        break;
                }
                return false;
            }

        });

        //Personnalisation text view
        currentDate.setText(activity.db.getNameFromProfil(activity.setings.getInt("currentprofid"))+"\n"
                +new SimpleDateFormat("EEEE", Locale.FRENCH).format(cal.getTime())+"\n"
                +displayDateInString(cal.getTime()));
        // Moves cal back a day for the previous label, forward two for the next label, then back
        // one, so cal ends on the shown day again.
        cal.add(Calendar.DATE, -1);
        previousDay.setText("\n"+displayDateInStringA(cal.getTime()));
        cal.add(Calendar.DATE, 2);
        nextDay.setText("\n"+displayDateInStringA(cal.getTime()));
        cal.add(Calendar.DATE, -1);
        // Scrolls to y=400 once the first layout pass is done, then removes itself so later
        // layouts do not reset the scroll.
        sv.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
        {
            @Override
            public void onGlobalLayout()
            {
                sv.scrollTo(0, 400);
                sv.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });
        // Reload today's events shortly after the layout is set up
        final Handler handler = new Handler();
        // setToday is delayed 300 ms after intit, so the first day's events are drawn after the
        // screen has been built.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        setToday();
                    }
                });
            }
        }, 300);
    }

    @Override
    public void setToday() {
        // Resets to now, so the shown day is today, with the current time of day kept in cal.
        cal = Calendar.getInstance();
        // The progress dialog is shown and then cancelled at the end of this same call.
        dialog = ProgressDialog.show(main, "", "Affichage des données ...", true);
        // Each block was inserted at eventIndex-1, pushing earlier ones up, so removing at
        // eventIndex-1 count times removes all blocks and leaves the layout's own children.
        while (count>0){
            mLayout.removeViewAt(eventIndex-1);
            count--;
        }
        currentDate.setText(main.db.getNameFromProfil(main.setings.getInt("currentprofid")) + "\n" + new SimpleDateFormat("EEEE", Locale.FRENCH).format(cal.getTime()) + "\n" + displayDateInString(cal.getTime()));
        cal.add(Calendar.DATE, -1);
        previousDay.setText("\n" + displayDateInStringA(cal.getTime()));
        cal.add(Calendar.DATE, 2);
        nextDay.setText("\n" + displayDateInStringA(cal.getTime()));
        cal.add(Calendar.DATE, -1);
        displayDailyEvents();
        sv.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                sv.scrollTo(0, 400);
                sv.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });
        dialog.cancel();
    }

    @Override
    public void setDay(int year, int month, int day){
        cal = Calendar.getInstance();
        // Calendar.set keeps the current time of day; month is zero-based, as in
        // java.util.Calendar, so 0 is January.
        cal.set(year, month, day);
        dialog = ProgressDialog.show(main, "", "Affichage des données ...", true);
        while (count>0){
            mLayout.removeViewAt(eventIndex-1);
            count--;
        }
        currentDate.setText(main.db.getNameFromProfil(main.setings.getInt("currentprofid"))+"\n"
                +new SimpleDateFormat("EEEE", Locale.FRANCE).format(cal.getTime())+"\n"
                +displayDateInString(cal.getTime()));
        cal.add(Calendar.DATE, -1);
        previousDay.setText("\n"+displayDateInStringA(cal.getTime()));
        cal.add(Calendar.DATE, 2);
        nextDay.setText("\n"+displayDateInStringA(cal.getTime()));
        cal.add(Calendar.DATE, -1);
        displayDailyEvents();
        sv.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                sv.scrollTo(0, 400);
                sv.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });
        dialog.cancel();
    }
    /**
     * The labels come from cal1, but displayDailyEvents loads events for the field cal; both
     * callers pass cal itself, so both agree.
     */
    public void setDay(Calendar cal1){
        dialog = ProgressDialog.show(main, "", "Affichage des données ...", true);
        while (count>0){
            mLayout.removeViewAt(eventIndex-1);
            count--;
        }
        currentDate.setText(main.db.getNameFromProfil(main.setings.getInt("currentprofid"))+"\n"
                +new SimpleDateFormat("EEEE", Locale.FRANCE).format(cal1.getTime())+"\n"
                +displayDateInString(cal1.getTime()));
        // cal1 is shifted by -1, +2 and -1, so the caller's Calendar ends on the same day it
        // started on.
        cal1.add(Calendar.DATE, -1);
        previousDay.setText("\n"+displayDateInStringA(cal1.getTime()));
        cal1.add(Calendar.DATE, 2);
        nextDay.setText("\n"+displayDateInStringA(cal1.getTime()));
        cal1.add(Calendar.DATE, -1);
        displayDailyEvents();
        sv.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                sv.scrollTo(0, 400);
                sv.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });
        dialog.cancel();
    }


    @Override
    public void previousCalendarDate() {
        dialog = ProgressDialog.show(main, "", "Affichage des données ...", true);
        while (count>0){
            mLayout.removeViewAt(eventIndex-1);
            count--;
        }
        // Steps the shared day back by one; the label code below shifts it again but leaves it on
        // this new day.
        cal.add(Calendar.DATE, -1);
        main.getApplicationContext().getSharedPreferences("mySettings", Context.MODE_PRIVATE);
        currentDate.setText(main.db.getNameFromProfil(main.setings.getInt("currentprofid"))+"\n"
                +new SimpleDateFormat("EEEE", Locale.FRANCE).format(cal.getTime())+"\n"
                +displayDateInString(cal.getTime()));
        cal.add(Calendar.DATE, -1);
        previousDay.setText("\n"+displayDateInStringA(cal.getTime()));
        cal.add(Calendar.DATE, 2);
        nextDay.setText("\n"+displayDateInStringA(cal.getTime()));
        cal.add(Calendar.DATE, -1);
        displayDailyEvents();
        sv.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                sv.scrollTo(0, 400);
                sv.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });
        dialog.cancel();
    }

    @Override
    public void nextCalendarDate() {
        dialog = ProgressDialog.show(main, "", "Affichage des données ...", true);
        while (count>0){
            mLayout.removeViewAt(eventIndex-1);
            count--;
        }
        // Steps the shared day forward by one, then redraws in the same way as
        // previousCalendarDate.
        cal.add(Calendar.DATE, 1);
        currentDate.setText(main.db.getNameFromProfil(main.setings.getInt("currentprofid"))+"\n"
                +new SimpleDateFormat("EEEE", Locale.FRANCE).format(cal.getTime())+"\n"
                +displayDateInString(cal.getTime()));
        cal.add(Calendar.DATE, -1);
        previousDay.setText("\n"+displayDateInStringA(cal.getTime()));
        cal.add(Calendar.DATE, 2);
        nextDay.setText("\n"+displayDateInStringA(cal.getTime()));
        cal.add(Calendar.DATE, -1);
        displayDailyEvents();
        sv.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Unlike the other redraws, the next-day view animates its scroll to y=400 instead
                // of jumping there.
                sv.smoothScrollTo(0, 400);
                sv.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });
        dialog.cancel();
    }

    /**
     * Long label for the current day, for example "5 mars, 2021" style text, with French month
     * names.
     */
    private String displayDateInString(Date date) {
        return new SimpleDateFormat("d MMMM, yyyy", Locale.FRANCE).format(date);
    }

    /**
     * Short day/month label, such as "05/03", used under the previous and next arrows.
     */
    private String displayDateInStringA(Date date) {
        return new SimpleDateFormat("dd/MM", Locale.FRANCE).format(date);
    }

    /**
     * Adds the blocks for cal without clearing existing ones first, so calling it twice on one day
     * would draw each event twice.
     */
    public void update(){
        displayDailyEvents();
    }

    /**
     * Queries the rows for cal's day, using a yyyyMMdd key, and adds one block per row; a row that
     * fails to parse or draw is logged and skipped, and later rows are still handled.
     */
    public void displayDailyEvents() {
        Date date = cal.getTime();
        SimpleDateFormat sdf2 = new SimpleDateFormat("yyyyMMdd");
        String formattedDate = sdf2.format(date);
        Cursor res = main.db.getData(formattedDate);
        // The trailing Z is matched as literal text, so times are parsed in the device's default
        // time zone and then formatted back with the same wall-clock hour and minute.
        SimpleDateFormat sdf1 = new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'");
        String debutstr=null;
        String finstr = null;
        while(res.moveToNext()){
            try{
                debutstr = res.getString(res.getColumnIndex(COL2));
                finstr = res.getString(res.getColumnIndex(COL3));
                Date debut = sdf1.parse(debutstr);
                Date fin = sdf1.parse(finstr);
                SimpleDateFormat sdf = new SimpleDateFormat("HH:mm", Locale.FRANCE);
                String debuts = sdf.format(debut);
                String[] debutsd = debuts.split(":");
                // The Europe/Paris offset at the start instant, in whole hours, is added to both
                // start and end hours; with a one-hour offset, a stored 08:15 start gives debutdh
                // = 8-7+1 = 2.
                TimeZone tz = TimeZone.getTimeZone("Europe/Paris");
                int offset = tz.getOffset(debut.getTime());
                int offsetH = (offset / 1000) / 60 / 60;
                // Hours are kept relative to 7:00, so the labels below add 7 back: debutdh 2 with
                // minutes 15 reads "9h15", and an end of 10:05 gives findh 4, shown as "11h05".
                int debutdh = Integer.parseInt(debutsd[0])-7+offsetH;
                int debutdm = Integer.parseInt(debutsd[1]);
                String fins = sdf.format(fin);
                String[] finsd = fins.split(":");
                int findh = Integer.parseInt(finsd[0])-7+offsetH;
                int findm = Integer.parseInt(finsd[1]);
                String datefinal;
                String datefinal2;

                // Minutes below 10 get a leading zero, so 5 minutes reads "h05" and not "h5".
                if(debutdm>=10){
                    datefinal = (debutdh+7)+"h"+debutdm ;
                } else  {
                    datefinal = (debutdh+7)+"h0"+debutdm;
                }
                if(findm>=10){
                    datefinal2 = datefinal+" à "+(findh+7)+"h"+findm;
                } else {
                    datefinal2 = datefinal+" à "+(findh+7)+"h0"+findm;
                }
                String datefinal3;
                String note;
                String toast;
                // Concatenating with "" turns a null note into the text "null", so both a null
                // column and the literal text "null" count as no note.
                if(!"null".equals(""+res.getString(res.getColumnIndex(COL7)))){
                    // datefinal3 is the full text shown in the detail dialog, and toast is the
                    // shorter text drawn on the block itself.
                    datefinal3 = "Cours de " + datefinal2
                            + "\nMatière : " + res.getString(res.getColumnIndex(COL4))
                            + "\n" + res.getString(res.getColumnIndex(COL6))
                            + "\nLieu : " + res.getString(res.getColumnIndex(COL5))
                            + "\nNote : " + res.getString(res.getColumnIndex(COL7));
                    note = res.getString(res.getColumnIndex(COL7));
                    toast = datefinal2
                            + "\n" + res.getString(res.getColumnIndex(COL4))
                            + " \n " + res.getString(res.getColumnIndex(COL5))
                            + " \nNote : " + res.getString(res.getColumnIndex(COL7));
                } else {
                    datefinal3 = "Cours de " + datefinal2
                            + "\nMatière : " + res.getString(res.getColumnIndex(COL4))
                            + "\n" + res.getString(res.getColumnIndex(COL6))
                            + "\nLieu : " + res.getString(res.getColumnIndex(COL5));
                    // A null note tells createEventView to offer "Ajouter une note" instead of
                    // "Modifier la note".
                    note = null;
                    toast = datefinal2
                            + "\n" + res.getString(res.getColumnIndex(COL4))
                            + " \n " + res.getString(res.getColumnIndex(COL5));
                }
                Log.wtf("DB PARSER : ",note);
                View start= main.findViewById(R.id.hauteur0);
                View end= main.findViewById(R.id.hauteur1);
                // findh is raised by 6 here, and the height formula subtracts debutdh+6, so the
                // two shifts cancel out.
                findh=findh+6;

                // Height of one hour on screen
                float screenhauteur=  end.getY()-start.getY();
                // Top is (hours after 7:00 + 1) in screen hours; for 9h15, (2*60+15+60)/60 = 3.25
                // hour heights down the column.
                float top= ((debutdh*60)+debutdm+60)/60.0f*(screenhauteur);
                // Height is the duration in hours times the hour height; 9h15 to 11h05 gives
                // ((4-2)*60+5-15)/60 ≈ 1.83 hours.
                float height = ((((findh-(debutdh+6))*60)+findm-(debutdm))/60.0f)*(screenhauteur);
                displayEventSection(debut, (int)height,toast,(int)top, res.getString(res.getColumnIndex(COL4)), datefinal3,res.getInt(res.getColumnIndex("id")),note);

            }catch(Exception e){
                Log.e("WebService", "Erruer répartition des données :( "+e.toString());
            }

        }
        res.close();
    }

    /**
     * Returns heure*60 + minutes*60/100, built from the HOUR and MINUTE fields of a Calendar set
     * to the difference in milliseconds, in the default time zone.
     */
    private int getEventTimeFrame(Date d1, Date d2) {
        long diffMillis = d2.getTime() - d1.getTime();
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(diffMillis);
        int heure = c.get(Calendar.HOUR);
        int minutes = c.get(Calendar.MINUTE);
        return (heure * 60 + (minutes * 60 / 100));
    }

    /**
     * Forwards position, size and texts unchanged to createEventView.
     */
    private void displayEventSection(Date date, int height, String toast, int topCoord, String matiere, String truedata, int idtable, String note) {
        TimeZone tz = TimeZone.getTimeZone("Europe/Paris");
        int offset = tz.getOffset(date.getTime());
        int offsetH = (offset / 1000) / 60 / 60;
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm", Locale.FRANCE);
        String d = sdf.format(date);
        String[] withouts = d.split(":");
        int hours = Integer.parseInt(withouts[0]);
        int minutes = Integer.parseInt(withouts[1]);
        createEventView(topCoord, height, toast,matiere,truedata,idtable, note);
    }

    /**
     * Creates one block at topCoord pixels from the top of mLayout; an invalid stored colour makes
     * Color.parseColor throw, and displayDailyEvents catches that and skips the event.
     */
    private void createEventView(int topCoord, int height, String toast,final String matiere, String truedata, final int id_table, final String note) {
        final TextView tv = new TextView(main);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        params.topMargin = topCoord;
        params.leftMargin = 0;
        tv.setLayoutParams(params);
        tv.setPadding(24, 0, 24, 0);
        tv.setHeight(height);
        tv.setGravity(Gravity.CENTER);
        // Colours are stored per profile and subject, under a key made of the current profile id
        // followed by the subject name.
        final String colors = main.setings.getColor(main.setings.getInt("currentprofid")+matiere);
        tv.setTextColor(Color.parseColor("#ffffff"));
        tv.setText(toast);
        tv.setBackgroundColor(Color.parseColor(colors));
        // Colour-picker mode takes precedence over the detail dialog; if neither mode is on, the
        // block has no touch handler.
        if(main.colorpicker){
            tv.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(final View v, MotionEvent motionEvent) {
                    // Touch events arrive several times per gesture, so stop keeps one touch from
                    // opening more than one picker.
                    if(!stop){
                        int colorint = Color.parseColor(main.setings.getColor(main.setings.getInt("currentprofid")+matiere));
                        stop = true;
                        final ColorPicker cp = new ColorPicker(main, Color.red(colorint), Color.green(colorint), Color.blue(colorint));
                        cp.show();
                        cp.setCallback(new ColorPickerCallback() {
                            @Override
                            public void onColorChosen(@ColorInt int color) {
                                // The chosen ARGB value is masked to its RGB part before saving;
                                // 0xFF3366CC becomes 0x3366CC, stored and applied as "#3366CC".
                                int color1 = color &0xffffff;
                                v.setBackgroundColor(Color.parseColor(String.format("#%06X", color1)));
                                main.setings.putString(main.setings.getInt("currentprofid") + matiere, String.format("#%06X", color1));
                                cp.dismiss();
                                // stop is released 100 ms after a colour is chosen, so the touch
                                // that closed the picker does not reopen it.
                                final Timer mTimer = new Timer();
                                mTimer.schedule(new TimerTask() {
                                    @Override
                                    public void run() {
                                        stop = false;
                                        mTimer.cancel();
                                    }
                                }, 100);
                            }
                        });
                    }
                    return true;
                }
            });
        } else if(main.printAffich){
            tv.setOnTouchListener (new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent e) {
                    // Same guard as the picker: only the first touch event opens the dialog, and
                    // stop is cleared again by a dialog button.
                    if(!stop){
                        stop = true;
                        final AlertDialog.Builder builder = new AlertDialog.Builder(main);
                        // One listener serves both buttons: OK just releases stop, and the second
                        // button opens the note editor for this event's id_table.
                        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which){
                                    case DialogInterface.BUTTON_POSITIVE:
                                        stop = false;
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                        if(note!=null){
                                            // The builder from the detail dialog is reused, so its
                                            // message and buttons are replaced before the note
                                            // editor is created.
                                            builder.setView(R.layout.alertdialog)
                                                    .setMessage("Ajouter une note")
                                                    .setPositiveButton("Modifier la note", new DialogInterface.OnClickListener() {
                                                        @Override
                                                        public void onClick(DialogInterface dialog, int which) {
                                                            EditText edt = ((AlertDialog)dialog).findViewById(R.id.editTextAlert);
                                                            // Saves the typed text as the note for this row,
                                                            // then redraws the shown day so the block and dialog
                                                            // text show the new note.
                                                            main.db.updateNote(edt.getText().toString(), id_table);
                                                            setDay(cal);
                                                            stop=false;
                                                        }
                                                    })
                                                    .setNegativeButton("Annuler", new DialogInterface.OnClickListener() {
                                                        @Override
                                                        public void onClick(DialogInterface dialog, int which) {
                                                            stop = false;
                                                        }
                                                    });
                                            Dialog dialog2 = builder.create();
                                            dialog2.show();
                                            // The EditText is looked up after show(), because the
                                            // dialog's inflated views are only available once it
                                            // has been shown.
                                            EditText edts = dialog2.findViewById(R.id.editTextAlert);
                                            edts.setText(note);
                                        } else {
                                            builder.setView(R.layout.alertdialog)
                                                    .setMessage("Ajouter une note")
                                                    .setPositiveButton("Ajouter une note", new DialogInterface.OnClickListener() {
                                                        @Override
                                                        public void onClick(DialogInterface dialog, int which) {
                                                            EditText edt = ((AlertDialog)dialog).findViewById(R.id.editTextAlert);
                                                            main.db.updateNote(edt.getText().toString(), id_table);
                                                            setDay(cal);
                                                            stop=false;
                                                        }
                                                    })
                                                    .setNegativeButton("Annuler", new DialogInterface.OnClickListener() {
                                                        @Override
                                                        public void onClick(DialogInterface dialog, int which) {
                                                            stop = false;
                                                        }
                                                    })
                                                    .show();
                                        }
                                        break;
                                }
                            }
                        };
                        // Not cancelable, so the dialog can only be closed with a button, and
                        // every button path clears stop.
                        builder.setMessage(""+truedata).setPositiveButton("OK", dialogClickListener).setCancelable(false);
                        if(note!=null){
                            builder.setNegativeButton("Modifier la note", dialogClickListener);
                        } else {
                            builder.setNegativeButton("Ajouter une note", dialogClickListener);
                        }
                        builder.show();
                    }
                    return true;
                }
            });
        }
        // Inserting at eventIndex-1 keeps the blocks before the layout's last original child;
        // count must grow with each insert for the clear loops to match.
        mLayout.addView(tv, eventIndex-1);
        count++;
    }

    @Override
    public void destroy() {

    }

    /**
     * Reports this display as vertical only; the two methods below return false.
     */
    public boolean isVertical(){
        return true;
    }

    public boolean isHorizontal() {
        return false;
    }

    public boolean isHorizontalAndVertical() {
        return false;
    }

}
