/*
 * Shows a five-column week timetable for the current profile, with one colored text box per course
 * read from the database. intit inflates the layout, sizes the columns, wires the week buttons and
 * the swipe, then calls setDay after a short delay. setDay snaps the shared calendar to Monday and
 * clears the boxes it added before, then updates the header and the neighbor-week labels. It fills
 * each weekday column through displayWeeklyEvents, displayEventSection and createEventView. update
 * redraws the same week, for example after a note is saved, so the calendar field must hold the
 * displayed Monday between calls. A volatile stop flag, shared by the scroll view, the event boxes
 * and timer threads, keeps one touch from opening several dialogs.
 */
package fr.sollelio.empdtade.affichage.type;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Handler;
import android.util.Log;
import android.view.Display;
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

/**
 * Week view of the timetable, Monday to Friday, one column per day.
 */

public class week_base implements Printinterface  {

    /**
     * Event columns for Monday through Friday; course sections are inserted into these and later
     * removed from them.
     */
    private RelativeLayout mLayout_1;
    private RelativeLayout mLayout_2;
    private RelativeLayout mLayout_3;
    private RelativeLayout mLayout_4;
    private RelativeLayout mLayout_5;

    public boolean qr = false;

    /**
     * Shared day cursor. After setDay or update returns it holds the Monday of the displayed week;
     * those methods move it forward and back while drawing and restore it at the end.
     */
    private Calendar cal = Calendar.getInstance();

    /**
     * Child count of each column as inflated. Sections are inserted at this index minus one, just
     * before the column's last original child, so removing at the same index takes them out one by
     * one.
     */
    private int eventIndex_1;
    private int eventIndex_2;
    private int eventIndex_3;
    private int eventIndex_4;
    private int eventIndex_5;

    private MainActivity main;

    private TextView currentDate;
    private TextView nextDay;
    private TextView previousDay;

    private ScrollView sv;

    /**
     * Number of sections currently inserted into each column. The clearing loops remove exactly
     * this many views, so the layout's own children stay.
     */
    int count_1 = 0;
    int count_2 = 0;
    int count_3 = 0;
    int count_4 = 0;
    int count_5 = 0;

    /**
     * Column names read from the course cursor returned by getData.
     */
    private static final String COL2 = "debut";
    private static final String COL3 = "fin";
    private static final String COL4 = "desc";
    private static final String COL5 = "place";
    private static final String COL6 = "prof";
    private static final String COL7 = "note";

    private ProgressDialog dialog;

    /**
     * Set while a touch or a dialog is in progress so that taps on sections are ignored. It is
     * volatile because Timer threads clear it after a delay and the UI thread reads it.
     */
    private volatile boolean stop = false;

    /**
     * Sets up the layout, the drawer, the day columns and the swipe handling,
     * then displays the current week.
     */

    @Override
    public void intit(final MainActivity activity) {
        main = activity;
        activity.setContentView(R.layout.activity_week_main);

        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        activity.setSupportActionBar(toolbar);

        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(activity,
                drawer, toolbar, R.string.navigation_drawer_open,
                R.string.navigation_drawer_close);
        drawer.setDrawerListener(toggle);
        toggle.syncState();

        NavigationView nv = activity.findViewById(R.id.nav_view);
        nv.setNavigationItemSelectedListener(activity);

        Display display = activity.getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int width = size.x;
        int height = size.y;

        // Each day column gets a fifth of the screen width; for example, a 1080 px wide screen
        // gives 216 px per column.
        width = width / 5;
        ViewGroup.LayoutParams par = activity.findViewById(R.id.week_lundi)
                .getLayoutParams();
        par.width = width;
        activity.findViewById(R.id.week_lundi).setLayoutParams(par);
        par = activity.findViewById(R.id.week_mardi).getLayoutParams();
        par.width = width;
        activity.findViewById(R.id.week_mardi).setLayoutParams(par);
        par = activity.findViewById(R.id.week_mercredi).getLayoutParams();
        par.width = width;
        activity.findViewById(R.id.week_mercredi).setLayoutParams(par);
        par = activity.findViewById(R.id.week_jeudi).getLayoutParams();
        par.width = width;
        activity.findViewById(R.id.week_jeudi).setLayoutParams(par);
        par = activity.findViewById(R.id.week_vendredi).getLayoutParams();
        par.width = width;
        activity.findViewById(R.id.week_vendredi).setLayoutParams(par);

        mLayout_1 = activity.findViewById(R.id.left_event_column_1);
        eventIndex_1 = mLayout_1.getChildCount();

        mLayout_2 = activity.findViewById(R.id.left_event_column_2);
        eventIndex_2 = mLayout_2.getChildCount();

        mLayout_3 = activity.findViewById(R.id.left_event_column_3);
        eventIndex_3 = mLayout_3.getChildCount();

        mLayout_4 = activity.findViewById(R.id.left_event_column_4);
        eventIndex_4 = mLayout_4.getChildCount();

        mLayout_5 = activity.findViewById(R.id.left_event_column_5);
        eventIndex_5 = mLayout_5.getChildCount();
        // No section has been added yet to the freshly inflated layout.
        count_1 = count_2 = count_3 = count_4 = count_5 = 0;

        currentDate = activity.findViewById(R.id.display_current_date);
        // Initial header with the profile id and today's date; setDay overwrites it with the
        // profile name and the week range.
        currentDate.setText(activity.setings.getInt("currentprofid") + "\n"
                + displayDateInString(cal.getTime()));

        previousDay = activity.findViewById(R.id.previous_day);
        nextDay = activity.findViewById(R.id.next_day);

        previousDay.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                previousCalendarDate();
            }
        });

        nextDay.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                nextCalendarDate();
            }
        });
        sv = activity.findViewById(R.id.displaysw);
        // A press records the start x and blocks taps on sections. On release the block is lifted
        // after 100 ms, and a horizontal travel of more than activity.width pixels changes the
        // week. Returning false leaves the ScrollView's own vertical scrolling working.
        sv.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction())
                {
                    case MotionEvent.ACTION_DOWN :
                    {
                        x1 = event.getX();
                        stop = true;
                        break;
                    }
                    case MotionEvent.ACTION_UP:
                    {
                        // The Timer runs on its own thread, cancels itself once it has fired, and
                        // clears stop so that later taps on sections open dialogs again.
                        final Timer timer = new Timer();
                        timer.schedule(new TimerTask() {
                            @Override
                            public void run() {
                                stop = false;
                                timer.cancel();
                            }
                        }, 100);
                        x2 = event.getX();

                        float deltaX = Math.abs(x2 - x1);

                        // horizontal swipe changes the week
                        if (deltaX > activity.width) {

                            // A finger moving right (x2 > x1) shows the previous week; moving left
                            // shows the next one.
                            if (x2 > x1) {
                                previousCalendarDate();
                            } else {
                                nextCalendarDate();
                            }
                        }
                        break;
                    }
                }
                return false;
            }
        });

        // Display the week once the layout is ready
        Handler handler = new Handler();
        Runnable r = new Runnable() {
            public void run() {

                activity.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        // On first display cal is still today, so the current week is drawn.
                        int year = cal.get(Calendar.YEAR);
                        int month = cal.get(Calendar.MONTH);
                        int day = cal.get(Calendar.DAY_OF_MONTH);

                        week_base.this.setDay(year, month, day);
                    }
                });
            }
        };
        handler.postDelayed(r, 300);
    }

    private float x1,x2;

    @Override
    public void setToday() {
        // Resets cal to now, so setDay below snaps it to this week's Monday.
        cal = Calendar.getInstance();
        int year = cal.get(Calendar.YEAR);
        int month = cal.get(Calendar.MONTH);
        int day = cal.get(Calendar.DAY_OF_MONTH);
        setDay(year, month, day);
    }

    @SuppressLint("SetTextI18n")
    @Override
    public void setDay(int year2, int month2, int date2) {
        cal = Calendar.getInstance();
        // A fresh instance keeps the current time of day, and only year, month and day are set;
        // month2 is zero-based, as Calendar.MONTH is. A Sunday steps back six days to the Monday
        // before it and a Saturday five, so weekend dates show the week just ended.
        cal.set(year2, month2, date2);

        // Move back to the Monday of the week
        while (cal.get(Calendar.DAY_OF_WEEK) != Calendar.MONDAY)
            cal.add(Calendar.DAY_OF_MONTH, -1);

        // The progress dialog is shown and cancelled within this same call on the UI thread.
        dialog = ProgressDialog.show(main,"", "Affichage des données ...", true);


        // Removes the sections drawn for the previous week. Each removal at eventIndex_1 - 1 pulls
        // the next inserted view into that slot, so count_1 removals take out every inserted view
        // and leave the layout's own children.
        while (count_1 > 0) {
            mLayout_1.removeViewAt(eventIndex_1 - 1);
            count_1--;
        }

        while (count_2 > 0) {
            mLayout_2.removeViewAt(eventIndex_2 - 1);
            count_2--;
        }

        while (count_3 > 0) {
            mLayout_3.removeViewAt(eventIndex_3 - 1);
            count_3--;
        }

        while (count_4 > 0) {
            mLayout_4.removeViewAt(eventIndex_4 - 1);
            count_4--;
        }

        while (count_5 > 0) {
            mLayout_5.removeViewAt(eventIndex_5 - 1);
            count_5--;
        }

        // printer is the Friday of the week, four days after the Monday in cal.
        Calendar printer = (Calendar) cal.clone();
        printer.add(Calendar.DAY_OF_MONTH, 4);

        // Header: the profile name in brackets, then the French weekday names of Monday and
        // Friday, each followed by its dd/MM form.
        currentDate.setText("(" + main.db.getNameFromProfil(main.setings.getInt("currentprofid")) + ") Semaine du " + new SimpleDateFormat("EEEE", Locale.FRANCE).format(cal.getTime()) + " " + displayDateInStringA(cal.getTime()) + " au " + new SimpleDateFormat("EEEE", Locale.FRANCE).format(printer.getTime()) + " " + displayDateInStringA(printer.getTime()));
        // cal and printer go back a week for the previous-week label and forward two weeks for the
        // next-week label. cal then returns to Monday; printer is not used afterwards.
        cal.add(Calendar.DAY_OF_MONTH, -7);
        printer.add(Calendar.DAY_OF_MONTH, -7);
        previousDay.setText("\n" + displayDateInStringA(cal.getTime()) + " au " + displayDateInStringA(printer.getTime()));
        cal.add(Calendar.DAY_OF_MONTH, 14);
        printer.add(Calendar.DAY_OF_MONTH, 14);
        nextDay.setText("\n" + displayDateInStringA(cal.getTime()) + " au " + displayDateInStringA(printer.getTime()));
        cal.add(Calendar.DAY_OF_MONTH, -7);

        // Columns 1 to 5 are filled for Monday to Friday. cal advances one day per column and
        // steps back five days afterwards, so it is again the displayed Monday.
        for (int i = 1; i < 6; i++) {
            displayWeeklyEvents(i);
            cal.add(Calendar.DAY_OF_MONTH, 1);

        }
        cal.add(Calendar.DAY_OF_MONTH, -5);

        // Scrolls the grid down to y = 400 after the next layout pass, when the new sections have
        // their positions.
        sv.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {
                // Runs once: the listener removes itself after the first layout pass.
                sv.scrollTo(0, 400);
                sv.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });
        dialog.cancel();
    }

    @SuppressLint("SetTextI18n")
    @Override
    public void update(){
        // Redraws the week in cal without moving it. cal must already be a Monday, as setDay
        // leaves it, because the date arithmetic below assumes it.
        dialog = ProgressDialog.show(main,"", "Affichage des données ...", true);


        while (count_1 > 0) {
            mLayout_1.removeViewAt(eventIndex_1 - 1);
            count_1--;
        }

        while (count_2 > 0) {
            mLayout_2.removeViewAt(eventIndex_2 - 1);
            count_2--;
        }

        while (count_3 > 0) {
            mLayout_3.removeViewAt(eventIndex_3 - 1);
            count_3--;
        }

        while (count_4 > 0) {
            mLayout_4.removeViewAt(eventIndex_4 - 1);
            count_4--;
        }

        while (count_5 > 0) {
            mLayout_5.removeViewAt(eventIndex_5 - 1);
            count_5--;
        }

        Calendar printer = (Calendar) cal.clone();
        printer.add(Calendar.DAY_OF_MONTH, 4);

        currentDate.setText("(" + main.db.getNameFromProfil(main.setings.getInt("currentprofid")) + ") Semaine du " + new SimpleDateFormat("EEEE", Locale.FRANCE).format(cal.getTime()) + " " + displayDateInStringA(cal.getTime()) + " au " + new SimpleDateFormat("EEEE", Locale.FRANCE).format(printer.getTime()) + " " + displayDateInStringA(printer.getTime()));
        cal.add(Calendar.DAY_OF_MONTH, -7);
        printer.add(Calendar.DAY_OF_MONTH, -7);
        previousDay.setText("\n" + displayDateInStringA(cal.getTime()) + " au " + displayDateInStringA(printer.getTime()));
        cal.add(Calendar.DAY_OF_MONTH, 14);
        printer.add(Calendar.DAY_OF_MONTH, 14);
        nextDay.setText("\n" + displayDateInStringA(cal.getTime()) + " au " + displayDateInStringA(printer.getTime()));
        cal.add(Calendar.DAY_OF_MONTH, -7);

        for (int i = 1; i < 6; i++) {
            displayWeeklyEvents(i);
            cal.add(Calendar.DAY_OF_MONTH, 1);

        }
        cal.add(Calendar.DAY_OF_MONTH, -5);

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
        // cal is the displayed Monday, so stepping back 7 days lands on the previous Monday and
        // setDay's snap loop does not move it.
        cal.add(Calendar.DAY_OF_MONTH, -7);
        setDay(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH),
                cal.get(Calendar.DAY_OF_MONTH));

    }

    @Override
    public void nextCalendarDate() {
        // Same as the previous-week step, seven days forward.
        cal.add(Calendar.DAY_OF_MONTH, 7);
        setDay(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH),
                cal.get(Calendar.DAY_OF_MONTH));

    }

    /*
     * displayDateInString2 method display day and month name in string from
     * java.util.Date
     */

    // ex. 5 janvier
    private String displayDateInString2(Date java_util_date) {
        SimpleDateFormat dateFormat = new SimpleDateFormat("d MMMM", Locale.FRANCE);
        return dateFormat.format(java_util_date);
    }

    /*
     * displayDateInString method display day, month name and year in string from
     * java.util.Date
     */
    // ex. 5 janvier, 2014
    private String displayDateInString(Date java_util_date) {
        SimpleDateFormat dateFormat = new SimpleDateFormat("d MMMM, yyyy", Locale.FRANCE);
        return dateFormat.format(java_util_date);
    }

    /**
     * Two-digit day and month separated by a slash, as used in the header and on both week
     * buttons.
     */
    private String displayDateInStringA(Date java_util_date) {
        SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM", Locale.FRANCE);
        return dateFormat.format(java_util_date);
    }

    /*
     * This method displays the courses of the current day of cal in the
     * given column (1 = Monday ... 5 = Friday).
     */

    private void displayWeeklyEvents(int day_of_week) {
        // Reads the courses of the day cal currently points at; getData is queried with that day
        // formatted as yyyyMMdd.
        Date now = cal.getTime();

        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");

        Cursor expectedCursor = main.db.getData(sdf.format(now));

        // The T and the Z are literal in this pattern, so each timestamp is parsed in the device's
        // default time zone.
        SimpleDateFormat icalFormat = new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'");

        while (expectedCursor.moveToNext()) {
            try {

                String debuta, finh;
                Date da;
                Date df;

                debuta = expectedCursor.getString(expectedCursor.getColumnIndex(COL2));
                finh = expectedCursor.getString(expectedCursor.getColumnIndex(COL3));

                da = icalFormat.parse(debuta);
                df = icalFormat.parse(finh);

                String contentActivity = "Cours de ";
                String contentActivity2 = "";
                String note;

                String current_time1;
                String current_time2;
                SimpleDateFormat FormattedTime = new SimpleDateFormat("HH:mm", Locale.FRANCE);

                // The start time is split into hour and minute. The hour is shifted by the Paris
                // UTC offset and stored as du, counted from 7h. For example, a start hour of 8
                // with a one-hour offset gives du = 2 and the label 9h00.
                String[] out2 = FormattedTime.format(da).split(":");

                TimeZone tz = TimeZone.getTimeZone("Europe/Paris");
                // getOffset returns milliseconds, and the divisions turn it into whole hours:
                // 3600000 ms becomes 1.
                int offset = tz.getOffset(da.getTime()) / 1000 / 60 / 60;
                int du = Integer.parseInt(out2[0]) - 7 + offset;
                int hu = Integer.parseInt(out2[1]);
                current_time1 = "" + (du+7);

                // Minutes below 10 get a leading zero, so 5 is written as h05.
                if (hu >= 10) {
                    current_time1 += "h" + hu;
                } else
                    current_time1 += "h0" + hu;

                String[] out3 = FormattedTime.format(df).split(":");

                // The end time is computed the same way, and the label becomes start à end, for
                // example 9h00 à 10h30.
                int duEnd = Integer.parseInt(out3[0]) - 7 + offset;
                int huEnd = Integer.parseInt(out3[1]);
                current_time2 = "" + (duEnd+7);

                if (huEnd >= 10) {
                    current_time1 += " à " + current_time2 + "h" + huEnd;
                } else
                    current_time1 += " à " + current_time2 + "h0" + huEnd;

                // The string concatenation turns a SQL NULL note into the text null, so this
                // branch covers a missing note as well as a stored literal null. note then stays
                // null, and the tap dialog offers to add a note instead of editing one.
                if ("null".equals("" + expectedCursor.getString(expectedCursor.getColumnIndex(COL7)))){
                    // contentActivity2 is the short text drawn inside the box. contentActivity,
                    // which starts with Cours de, is the fuller text with subject, the prof column
                    // and place, shown when the box is tapped.
                    contentActivity2 += current_time1 + "\n"
                            + expectedCursor.getString(expectedCursor.getColumnIndex(COL4))
                            + " \n " + expectedCursor.getString(expectedCursor.getColumnIndex(COL5));

                    contentActivity += current_time1
                            + "\nMatière : "
                            + expectedCursor.getString(expectedCursor.getColumnIndex(COL4))
                            + "\n" + expectedCursor.getString(expectedCursor.getColumnIndex(COL6))
                            + "\nLieu : " + expectedCursor.getString(expectedCursor.getColumnIndex(COL5));
                    note = null;
                } else {
                    contentActivity2 += current_time1 + "\n"
                            + expectedCursor.getString(expectedCursor.getColumnIndex(COL4))
                            + " \n " + expectedCursor.getString(expectedCursor.getColumnIndex(COL5))
                            + " \nNote : " + expectedCursor.getString(expectedCursor.getColumnIndex(COL7));

                    contentActivity += current_time1
                            + "\nMatière : "
                            + expectedCursor.getString(expectedCursor.getColumnIndex(COL4))
                            + "\n" + expectedCursor.getString(expectedCursor.getColumnIndex(COL6))
                            + "\nLieu : " + expectedCursor.getString(expectedCursor.getColumnIndex(COL5))
                            + "\nNote : " + expectedCursor.getString(expectedCursor.getColumnIndex(COL7));

                    note = expectedCursor.getString(expectedCursor.getColumnIndex(COL7));
                }

                // two hour markers of the column give the height of one hour
                View startMark = main.findViewById(R.id.hauteur0_1);
                View endMark = main.findViewById(R.id.hauteur1_1);

                // Picks the hour markers of the section's own column; the values set before the
                // switch are column 1's.
                switch (day_of_week) {
                    case 1:
                        startMark = main.findViewById(R.id.hauteur0_1);
                        endMark = main.findViewById(R.id.hauteur1_1);
                        break;
                    case 2:
                        startMark = main.findViewById(R.id.hauteur0_2);
                        endMark = main.findViewById(R.id.hauteur1_2);
                        break;
                    case 3:
                        startMark = main.findViewById(R.id.hauteur0_3);
                        endMark = main.findViewById(R.id.hauteur1_3);
                        break;
                    case 4:
                        startMark = main.findViewById(R.id.hauteur0_4);
                        endMark = main.findViewById(R.id.hauteur1_4);
                        break;
                    case 5:
                        startMark = main.findViewById(R.id.hauteur0_5);
                        endMark = main.findViewById(R.id.hauteur1_5);
                        break;
                }

                // Duration in minutes; for example, 9h30 to 11h00 gives (4 - 2) * 60 + 0 - 30 =
                // 90.
                float afterm = (duEnd - du) * 60 + huEnd - hu;
                // Top offset: the minutes since 6h (du counts from 7h, plus 60) times the pixels
                // per hour. With du = 2, hu = 30 and markers 100 px apart, (120 + 30 + 60) / 60 *
                // 100 gives 350 px, and a 90-minute course is 150 px high. The markers must
                // already be laid out, or their y values would not give the hour height.
                float before = (du * 60 + hu + 60)
                        / 60f * (endMark.getY() - startMark.getY());
                float sectionSize = afterm / 60f * (endMark.getY() - startMark.getY());

                // The arguments are, in order: height, short text, top margin, subject (the color
                // key), column, long text, row id (used when a note is saved), and the note or
                // null.
                displayEventSection(da, (int) sectionSize,
                        contentActivity2, (int) before,
                        expectedCursor.getString(expectedCursor.getColumnIndex(COL4)), day_of_week, contentActivity, expectedCursor.getInt(expectedCursor.getColumnIndex("id")),note);

            } catch (Exception e) {
                // A row that fails to parse is skipped; the other courses of the day are still
                // shown.
                Log.e("WebService", "Erreur répartition des données :( " + e.toString());
            }
        }
        // The cursor is closed after all rows, including rows skipped by the catch.
        expectedCursor.close();
    }

    /**
     * @return length between the two dates: hours in minutes plus the
     * minutes scaled by 60 / 100
     */
    private int getEventTimeFrame(Date ds, Date de) {
        long diff = de.getTime() - ds.getTime();

        Calendar datec = Calendar.getInstance();
        datec.setTimeInMillis(diff);

        int count = datec.get(Calendar.HOUR)*60 + datec.get(Calendar.MINUTE)*60 / 100;
        return count;
    }

    /*
     * Displays one course section from the database data
     */

    private void displayEventSection(Date da, int height, String contentActivity, int topMargin, String coursen, int week_class, String displayontaped, int tableId,String note) {

        TimeZone tz;
        int offset;
        tz = TimeZone.getTimeZone("Europe/Paris");
        offset = tz.getOffset(da.getTime()) / 1000 / 60 / 60;
        SimpleDateFormat FormattedTime = new SimpleDateFormat("HH:mm", Locale.FRANCE);
        String[] out = FormattedTime.format(da).split(":");
        int du = Integer.parseInt(out[0]) - 7 + offset;
        int hu = Integer.parseInt(out[1]);
        // The top margin and the height of the section are both in pixels.
        createEventView(topMargin, height, contentActivity, coursen, week_class, displayontaped,tableId, note);
    }

    /*
     * createEventView Method is used to create the view of one course section
     * and add it to the column of its day
     */
    private void createEventView(int topMargin, int height,
                                 String contentActivity, String coursen, int week_class, String displayontaped,int tableId,String note) {

        // Each section is a new centered TextView with white text, placed topMargin pixels below
        // the column's top with the computed pixel height.
        TextView ev = new TextView(main);

        RelativeLayout.LayoutParams evp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);

        evp.addRule(RelativeLayout.ALIGN_PARENT_TOP);

        evp.topMargin = topMargin;
        evp.leftMargin = 0;
        ev.setTextSize(13.0f);
        ev.setLayoutParams(evp);
        ev.setPadding(24, 0, 24, 0);
        ev.setHeight(height);
        ev.setGravity(Gravity.CENTER);
        // The background color is stored per profile and subject, keyed by the profile id followed
        // by the subject text. Color.parseColor throws on a string it cannot read, and the catch
        // in displayWeeklyEvents then skips the row.
        String color = main.setings.getColor(main.setings.getInt("currentprofid") + coursen);
        ev.setTextColor(Color.parseColor("#ffffff"));
        ev.setText(contentActivity);
        ev.setBackgroundColor(Color.parseColor(color));

        // In color-picker mode a tap opens a picker instead of the details dialog. At most one of
        // the two listeners is attached, and none when both flags are off.
        if (main.colorpicker) {
            ev.setOnTouchListener(new View.OnTouchListener() {

                @Override
                public boolean onTouch(View v, MotionEvent arg1) {
                    if (!stop) {
                        final TextView touchedView = (TextView) v;
                        // The picker starts from the saved color, split into red, green and blue.
                        int currentColor = Color.parseColor(main.setings.getColor(main.setings.getInt("currentprofid") + coursen));
                        stop = true;
                        final ColorPicker cp = new ColorPicker(main, Color.red(currentColor),
                                Color.green(currentColor), Color.blue(currentColor));
                        cp.show();
                        cp.setCallback(new ColorPickerCallback() {
                            @Override
                            public void onColorChosen(@ColorInt int color) {
                                // The alpha byte is dropped and the rest is written as #RRGGBB, so
                                // 0xFF3366CC becomes #3366CC. Only the touched box changes at
                                // once; other boxes of that subject take the new color when the
                                // week is next drawn.
                                int chosen = color & 0x00ffffff;
                                touchedView.setBackgroundColor(Color.parseColor(String.format("#%06X", chosen)));
                                main.setings.putString(main.setings.getInt("currentprofid") + coursen, String.format("#%06X", chosen));
                                cp.dismiss();
                                // Clears stop 100 ms later on a Timer thread, after which taps
                                // open the picker again.
                                final Timer timer = new Timer();
                                timer.schedule(new TimerTask() {
                                    public void run() {
                                        stop = false;
                                        timer.cancel();
                                    }
                                }, 100);
                            }
                        });
                    }
                    // Returning true consumes the touch event in this view.
                    return true;
                }
            });
        } else if (main.printAffich) {
            // Details mode: a tap shows the long text with an OK button and a note button. The
            // dialog is not cancelable, so only its buttons close it, and each path ends by
            // resetting stop.
            ev.setOnTouchListener(new View.OnTouchListener() {

                @Override
                public boolean onTouch(View v, MotionEvent event) {

                    if (!stop) {
                        stop = true;
                        AlertDialog.Builder builder = new AlertDialog.Builder(main);

                        // Shared by both buttons: OK (positive) clears stop, and the note button
                        // (negative) opens a second dialog with an edit field.
                        DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(final DialogInterface dialogInterface, int i) {
                                switch (i) {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        if(note!=null){
                                            // The same builder is reused for the second dialog;
                                            // its setView, message and both buttons replace those
                                            // of the first dialog.
                                            builder.setView(R.layout.alertdialog).setMessage("Ajouter une note")
                                                    .setPositiveButton("Modifier la note", new DialogInterface.OnClickListener() {
                                                        @Override
                                                        public void onClick(DialogInterface dialogInterface, int i) {
                                                            EditText editText = ((AlertDialog) dialogInterface).findViewById(R.id.editTextAlert);

                                                            // The note is saved under the row's id, and update
                                                            // redraws the week so the box text and the note
                                                            // state reflect it.
                                                            main.db.updateNote(editText.getText().toString(),tableId);

                                                            update();
                                                            stop = false;
                                                        }
                                                    })
                                                    .setNegativeButton("Annuler", new DialogInterface.OnClickListener() {
                                                        @Override
                                                        public void onClick(DialogInterface dialogInterface, int i) {
                                                            stop = false;
                                                        }
                                                    });

                                            // The edit field is filled only after show(), once the
                                            // dialog's custom layout has been installed.
                                            AlertDialog dialog = builder.create();
                                            dialog.show();
                                            ((EditText)(dialog.findViewById(R.id.editTextAlert))).setText(note);
                                        } else
                                            builder.setView(R.layout.alertdialog).setMessage("Ajouter une note")
                                                    .setPositiveButton("Ajouter une note", new DialogInterface.OnClickListener() {
                                                        @Override
                                                        public void onClick(DialogInterface dialogInterface, int i) {
                                                            EditText editText = ((AlertDialog) dialogInterface).findViewById(R.id.editTextAlert);

                                                            main.db.updateNote(editText.getText().toString(),tableId);

                                                            update();
                                                            stop = false;
                                                        }
                                                    })
                                                    .setNegativeButton("Annuler", new DialogInterface.OnClickListener() {
                                                        @Override
                                                        public void onClick(DialogInterface dialogInterface, int i) {
                                                            stop = false;
                                                        }
                                                    }).show();
                                        break;

                                    case DialogInterface.BUTTON_POSITIVE:
                                        stop = false;
                                        break;
                                }
                            }
                        };
                        builder.setMessage(""+displayontaped).setPositiveButton("OK", dialogListener)
                                .setCancelable(false);
                        // The negative button's label depends on whether the course already has a
                        // note.
                        if(note!=null)
                            builder.setNegativeButton("Modifier la note",dialogListener);
                        else
                            builder.setNegativeButton("Ajouter une note",dialogListener);
                        AlertDialog alert = builder.create();
                        alert.show();
                    }
                    return true;
                }
            });
        }

        // The section goes into its day's column at eventIndex - 1, and that column's counter is
        // raised so the next redraw removes it. A week_class outside 1 to 5 adds nothing.
        switch (week_class) {
            case 1:

                mLayout_1.addView(ev, eventIndex_1 - 1);
                count_1++;
                break;
            case 2:

                mLayout_2.addView(ev, eventIndex_2 - 1);
                count_2++;
                break;
            case 3:

                mLayout_3.addView(ev, eventIndex_3 - 1);
                count_3++;
                break;
            case 4:

                mLayout_4.addView(ev, eventIndex_4 - 1);
                count_4++;
                break;
            case 5:

                mLayout_5.addView(ev, eventIndex_5 - 1);
                count_5++;
                break;
        }
    }

    /**
     * Reports this view as horizontal only: isHorizontal returns true and the two other
     * orientation checks return false.
     */
    @Override
    public boolean isHorizontal() {
        return true;
    }

    @Override
    public boolean isVertical() {
        return false;
    }

    @Override
    public boolean isHorizontalAndVertical() {
        return false;
    }

    @Override
    public void destroy() {

    }
}
