/*
 * Keeps a timetable of courses and a list of named profiles in one SQLite database called
 * "totaldata". The database has a main course table, a snapshot table with the same columns, and a
 * profils table. A refresh runs in order: copyTable snapshots the current courses, the main table
 * is refilled through reset and addData, and updateFinished compares the two tables. It returns
 * readable messages for courses removed or added within the next day_max days, moves notes across
 * to matching rows and then empties the snapshot. The onupgrade flag, set when the tables are
 * rebuilt, makes the next comparison return nothing.
 */
package fr.sollelio.empdtade.dataBase;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;
import android.widget.Toast;

import fr.sollelio.empdtade.MainActivity;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

public class DatabaseHelper extends SQLiteOpenHelper {

    private static final String TABLE_NAME = "totaldata";
    /**
     * Snapshot table with the same columns in the same order as TABLE_NAME, so copyTable can use a
     * plain INSERT ... SELECT *.
     */
    private static final String TABLE_NAME_copy = "TABLE_NAME_copy";
    private static final String COL1 = "id";
    private static final String COL2 = "debut";
    private static final String COL3 = "fin";
    private static final String COL4 = "desc";
    private static final String COL5 = "place";
    private static final String COL6 = "prof";
    private static final String COL7 = "note";
    /**
     * Size in whole days of the window updateFinished reports on, measured from now to a course's
     * end time.
     */
    public int day_max = 7;
    /**
     * Set whenever the tables are dropped and rebuilt, and cleared by the next updateFinished,
     * which then returns an empty list because its comparison ran against freshly emptied tables.
     */
    public Boolean onupgrade = false;

    public DatabaseHelper(Context context) {
        // The table name also serves as the database file name, with schema version 1.
        super(context, TABLE_NAME, null, 1);
        SQLiteDatabase db = this.getWritableDatabase();
        // onCreate is called directly so the tables exist even when the database file was already
        // there; every statement uses IF NOT EXISTS, so a repeated call changes nothing.
        onCreate(db);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {

        // The course times in debut and fin are kept as text and are sorted and compared as text,
        // so they need a fixed-width format for that order to match time order.
        String createTable = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " ( `" + COL1 + "` INTEGER PRIMARY KEY, `" + COL2 + "` VARCHAR(50) NOT NULL , `" + COL3 + "` VARCHAR(50) NOT NULL , `" + COL4 + "` VARCHAR(250) NOT NULL , `" + COL5 + "` VARCHAR(250) NOT NULL, `" + COL6 + "` VARCHAR(250) NOT NULL, `" + COL7 + "` VARCHAR(250))";
        db.execSQL(createTable);

        String createTable_copy = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME_copy + " ( `" + COL1 + "` INTEGER PRIMARY KEY, `" + COL2 + "` VARCHAR(50) NOT NULL , `" + COL3 + "` VARCHAR(50) NOT NULL , `" + COL4 + "` VARCHAR(250) NOT NULL , `" + COL5 + "` VARCHAR(250) NOT NULL, `" + COL6 + "` VARCHAR(250) NOT NULL, `" + COL7+"` VARCHAR(250))";
        db.execSQL(createTable_copy);

        // Profile timestamps are stored as text from Timestamp.toString, so the ORDER BY
        // date_created below sorts these strings.
        String createTable_profils = "CREATE TABLE IF NOT EXISTS `profils` ( `id` INTEGER PRIMARY KEY, `name` VARCHAR(100) NOT NULL , `url` VARCHAR(255) NOT NULL , `last_update` TIMESTAMP NOT NULL , `date_created` TIMESTAMP NOT NULL )";
        db.execSQL(createTable_profils);

    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Any version change drops all three tables, with their notes and profiles, and rebuilds
        // them empty.
        onupgrade = true;
        deleteBases(db);
        onCreate(db);
    }

    /**
     * Forces the same drop and rebuild as onUpgrade without a version change.
     */
    public void upgradeDB() {
        onupgrade = true;
        SQLiteDatabase db = this.getWritableDatabase();
        deleteBases(db);
        onCreate(db);
    }

    public void deleteBases(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME_copy);
        db.execSQL("DROP TABLE IF EXISTS profils");
    }

    public boolean addData(String debut, String fin, String desc, String place, String prof) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put(COL2, debut);
        contentValues.put(COL3, fin);
        contentValues.put(COL4, desc);
        contentValues.put(COL5, place);
        contentValues.put(COL6, prof);
        // A new course gets the literal text "null" as its note, not an SQL NULL.
        contentValues.put(COL7, "null");

        long result = db.insert(TABLE_NAME, null, contentValues);

        // SQLiteDatabase.insert returns -1 on failure, so success is any other row id.
        if (result == -1) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Returns the new profile's row id, or 0 when the insert fails; a caller can't tell that 0
     * from a real id unless ids start above 0.
     */
    public long addProfil(String name, String url) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put("name", name);
        contentValues.put("url", url);
        // One timestamp fills both columns, so a new profile's last_update equals its creation
        // time.
        Timestamp timestamp = new Timestamp(System.currentTimeMillis());
        contentValues.put("last_update", timestamp.toString());
        contentValues.put("date_created", timestamp.toString());

        long result = db.insert("profils", null, contentValues);

        if (result == -1) {
            Log.e("DB", "Create profil failed, content values :  " + contentValues.toString());
            return 0;
        } else {
            return result;
        }
    }

    public void deleteProfil(int id) {
        SQLiteDatabase db = this.getWritableDatabase();
        db.execSQL("DELETE FROM profils WHERE id =  '" + id + "'");
    }

    /**
     * Builds a map from profile name to id. When names repeat, the later put wins: with the
     * newest-first order that is the oldest profile of that name. Returns null if reading the
     * cursor throws.
     */
    public Map<String, Integer> getProfils() {

        SQLiteDatabase db = this.getWritableDatabase();
        String sql = "SELECT * FROM profils ORDER BY date_created DESC";
        Cursor data = db.rawQuery(sql, null);
        try {
            Map<String, Integer> Profils = new HashMap<String, Integer>();
            while (data.moveToNext()) {
                int id = data.getInt(data.getColumnIndex("id"));
                String name = data.getString(data.getColumnIndex("name"));
                Profils.put(name, id);

            }
            return Profils;
        } catch (Exception e) {
            Log.e("WebService", "Erruer répartition des profils :( " + e.toString());
        } finally {
            data.close();
        }
        return null;
    }

    /**
     * The LIMIT 1 query orders newest first, so this returns the id of the most recently created
     * profile, or -1 when the table is empty or reading fails.
     */
    public int getFirstProfil() {

        SQLiteDatabase db = this.getWritableDatabase();
        String sql = "SELECT * FROM profils ORDER BY date_created DESC LIMIT 1";
        Cursor data = db.rawQuery(sql, null);
        try {
            while (data.moveToNext()) {
                return data.getInt(data.getColumnIndex("id"));
            }
        } catch (Exception e) {
            Log.e("WebService", "Erruer répartition des profils :( " + e.toString());
        } finally {
            data.close();
        }
        return -1;
    }

    /**
     * Returns null and logs when no profile has this id; the cursor is closed in finally on both
     * paths.
     */
    public String getURLFromProfil(int id) {

        SQLiteDatabase db = this.getWritableDatabase();
        String sql = "SELECT * FROM profils WHERE id = '" + id + "'";
        Cursor data = db.rawQuery(sql, null);

        try {
            if (data.moveToNext()) {
                return data.getString(data.getColumnIndex("url"));
            }
        } finally {
            data.close();
        }
        Log.wtf("DB", "Get url failded with the id : " + id + " (0 column returned)");
        return null;
    }

    public String getNameFromProfil(int id) {

        SQLiteDatabase db = this.getWritableDatabase();
        String sql = "SELECT * FROM profils WHERE id = '" + id + "'";
        Cursor data = db.rawQuery(sql, null);

        try {
            if (data.moveToNext()) {
                return data.getString(data.getColumnIndex("name"));
            }
        } finally {
            data.close();
        }
        Log.wtf("DB", "Get name failded with the id : " + id + " (0 column returned)");
        return null;
    }

    /**
     * Selects courses whose debut text contains the given string anywhere, through instr, so
     * passing a date prefix in debut's own format picks out that period. The caller owns the
     * returned cursor and must close it.
     */
    public Cursor getData(String weeks) {
        SQLiteDatabase db = this.getWritableDatabase();
        String sql = "SELECT * FROM `" + TABLE_NAME + "` WHERE instr(" + COL2 + ", ?) > 0 ORDER BY  debut";
        Cursor data = db.rawQuery(sql, new String[]{weeks});
        return data;
    }

    public boolean isDataEmpty() {
        SQLiteDatabase db = this.getWritableDatabase();
        String sql = "SELECT * FROM `" + TABLE_NAME + "` ORDER BY "+COL2;
        Cursor data = db.rawQuery(sql, null);
        try {
            // getCount on an unfiltered query of the whole table gives its row count, so empty
            // means zero courses.
            if (data.getCount() == 0) {
                return true;
            }
            return false;
        } finally {
            data.close();
        }
    }

    /**
     * Replaces the snapshot with the current courses; call it before the main table is refilled so
     * updateFinished has something to compare against.
     */
    public void copyTable() {
        SQLiteDatabase db = this.getWritableDatabase();
        db.execSQL("DELETE FROM " + TABLE_NAME_copy);
        db.execSQL("INSERT INTO " + TABLE_NAME_copy + " SELECT * FROM " + TABLE_NAME);
    }


    /**
     * Returns one message per course that differs between snapshot and current data. A course
     * counts as the same only if debut, fin, desc and place all match; prof and note are ignored.
     * When a course changes, for example in its room, it appears once as removed and once as
     * added.
     */
    public ArrayList<String> updateFinished() {
        SQLiteDatabase db = this.getWritableDatabase();
        // Courses present in the previous copy but no longer in the current data
        Cursor data = db.rawQuery("SELECT * FROM " + TABLE_NAME_copy + " td WHERE 0 = (SELECT COUNT(*) FROM " + TABLE_NAME + " cp WHERE cp.debut = td.debut AND cp.fin = td.fin AND cp.desc = td.desc AND cp.place = td.place)", null);
        ArrayList<String> cours = new ArrayList<>();
        // A row whose dates don't parse is logged and skipped, and the loop goes on with the next
        // row.
        while (data.moveToNext()) {
            try {
                SimpleDateFormat dataformat = new SimpleDateFormat("yyyyMMdd");
                // The dates are parsed in the device's default time zone, because the quoted Z is
                // matched as literal text and not read as a zone.
                SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'");
                String start = data.getString(data.getColumnIndex("debut"));
                String end = data.getString(data.getColumnIndex("fin"));
                Date debut = format.parse(start);
                Date fin = format.parse(end);
                Date now = new Date();
                long diffInMillies = fin.getTime() - now.getTime();
                SimpleDateFormat heure = new SimpleDateFormat("HH:mm", Locale.FRANCE);
                SimpleDateFormat diplayformat = new SimpleDateFormat("dd/MM", Locale.FRANCE);
                String hdebut = heure.format(debut);
                String hfin = heure.format(fin);

                String days = "Cours supprimé:" + '\n' + "Le " + diplayformat.format(debut) + " de ";

                String hdebutTab[] = hdebut.split(":");
                TimeZone tz = TimeZone.getTimeZone("Europe/Paris"); //PARIS
                // The Paris offset is turned into whole hours by integer division: 3600000 ms
                // gives 1, 7200000 ms gives 2.
                int offsetFromUtc = (tz.getOffset(debut.getTime()) / 1000) / 60 / 60;
                // The subtraction of 7 here is undone by the later += 7, so the hour shown is the
                // formatted hour plus the Paris offset. For example, 08:00 with an offset of 1
                // gives 8 - 7 + 1 = 2, then 2 + 7 = 9.
                int deb_hmin = Integer.parseInt(hdebutTab[0]) - 7 + offsetFromUtc;
                int deb_min = Integer.parseInt(hdebutTab[1]);

                String hfinTab[] = hfin.split(":");
                int end_hmin = Integer.parseInt(hfinTab[0]) - 7 + offsetFromUtc;
                int end_min = Integer.parseInt(hfinTab[1]);

                // Minutes under 10 get a leading zero, so 9:05 prints as "9h05" rather than "9h5".
                if (deb_min >= 10) {
                    days += (deb_hmin += 7) + "h" + (deb_min);
                } else {
                    days += (deb_hmin += 7) + "h0" + (deb_min);
                }

                if (end_min >= 10) {
                    days += " à " + (end_hmin += 7) + "h" + (end_min);
                } else {
                    days += " à " + (end_hmin += 7) + "h0" + (end_min);
                }

                days += '\n' + data.getString(data.getColumnIndex("desc")) + " \n " + data.getString(data.getColumnIndex("place"));
                Log.wtf("DELTA DAYS:", "" + TimeUnit.DAYS.convert(diffInMillies, TimeUnit.MILLISECONDS));
                // DAYS.convert truncates toward zero, so an end 7.9 days away counts as 7 and is
                // left out when day_max is 7. The start must also still be in the future.
                if (TimeUnit.DAYS.convert(diffInMillies, TimeUnit.MILLISECONDS) < day_max && debut.after(now)) {
                    Log.wtf("DB PARSER : ", "Pris ! ");
                    cours.add(days);
                }
            } catch (Exception e) {
                Log.e("WebService", "Erruer répartition des données 1 :( " + e.toString());
            }
        }
        data.close();

        // Courses present in the current data but not in the previous copy
        Cursor data2 = db.rawQuery("SELECT * FROM " + TABLE_NAME + " td WHERE 0 = (SELECT COUNT(*) FROM " + TABLE_NAME_copy + " cp WHERE cp.debut = td.debut AND cp.fin = td.fin AND cp.desc = td.desc AND cp.place = td.place)", null);
        while (data2.moveToNext()) {
            try {
                SimpleDateFormat dataformat = new SimpleDateFormat("yyyyMMdd");
                SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'");
                String start = data2.getString(data2.getColumnIndex("debut"));
                String end = data2.getString(data2.getColumnIndex("fin"));
                Date debut = format.parse(start);
                Date fin = format.parse(end);
                Date now = new Date();
                long diffInMillies = fin.getTime() - now.getTime();
                SimpleDateFormat heure = new SimpleDateFormat("HH:mm", Locale.FRANCE);
                SimpleDateFormat diplayformat = new SimpleDateFormat("dd/MM", Locale.FRANCE);
                String hdebut = heure.format(debut);
                String hfin = heure.format(fin);

                String days = "Cours ajouté:" + '\n' + "Le " + diplayformat.format(debut) + " de ";

                String hdebutTab[] = hdebut.split(":");
                TimeZone tz = TimeZone.getTimeZone("Europe/Paris"); //PARIS
                int offsetFromUtc = (tz.getOffset(debut.getTime()) / 1000) / 60 / 60;
                int deb_hmin = Integer.parseInt(hdebutTab[0]) - 7 + offsetFromUtc;
                int deb_min = Integer.parseInt(hdebutTab[1]);

                String hfinTab[] = hfin.split(":");
                int end_hmin = Integer.parseInt(hfinTab[0]) - 7 + offsetFromUtc;
                int end_min = Integer.parseInt(hfinTab[1]);

                if (deb_min >= 10) {
                    days += (deb_hmin += 7) + "h" + (deb_min);
                } else {
                    days += (deb_hmin += 7) + "h0" + (deb_min);
                }

                if (end_min >= 10) {
                    days += " à " + (end_hmin += 7) + "h" + (end_min);
                } else {
                    days += " à " + (end_hmin += 7) + "h0" + (end_min);
                }

                days += '\n' + data2.getString(data2.getColumnIndex("desc")) + " \n " + data2.getString(data2.getColumnIndex("place"));
                Log.wtf("DELTA DAYS before print info", "" + TimeUnit.DAYS.convert(diffInMillies, TimeUnit.MILLISECONDS));
                Log.wtf("DB PARSER", "data : " + data2.getString(data2.getColumnIndex("id")) + " - " + data2.getString(data2.getColumnIndex("debut")) + " - " + data2.getString(data2.getColumnIndex("fin")) + " - " + data2.getString(data2.getColumnIndex("desc")) + " - " + data2.getString(data2.getColumnIndex("place")) + " - " + data2.getString(data2.getColumnIndex("prof")) + " - " + data2.getString(data2.getColumnIndex("note")));
                if (TimeUnit.DAYS.convert(diffInMillies, TimeUnit.MILLISECONDS) < day_max && debut.after(now)) {
                    Log.wtf("DB PARSER : ", "Pris ! ");
                    cours.add(days);
                }

            } catch (Exception e) {
                // Unlike the first loop, a parse failure here also shows a Toast on the activity
                // held in MainActivity.main, then skips the row.
                Toast mToastError = Toast.makeText(MainActivity.main, "Une erreur est survenue ! " + e.toString(), Toast.LENGTH_LONG);
                mToastError.show();
                Log.e("WebService", "Erruer répartition des données 2 :( " + e.toString());
            }
        }
        data2.close();

        // After a rebuild every current course would look newly added, so the list is emptied once
        // and the flag is reset.
        if (onupgrade) {
            cours.clear();
            onupgrade = false;
            Log.wtf("CHANGE", "VECTOR VIDé");
        }

        Log.wtf("DBSortie size", "" + cours.size());

        // Carries each note over from the snapshot to the matching current course. Inside the
        // subquery, the bare column names resolve to the snapshot table. A course with no match
        // gets NULL, which replaces the "null" text set by addData.
        db.execSQL("UPDATE " + TABLE_NAME + " SET " + COL7 + " = (SELECT " + COL7 + " FROM " + TABLE_NAME_copy + " WHERE " + TABLE_NAME + ".debut = " + COL2 + " AND " + TABLE_NAME + ".fin = " + COL3 + " AND " + TABLE_NAME + ".desc = " + COL4 + " AND " + TABLE_NAME + ".place = " + COL5 + ")");
        // Emptying the snapshot means a second call without a fresh copyTable would report every
        // current course in the window as added.
        db.execSQL("DELETE FROM `" + TABLE_NAME_copy + "`");

        return cours;
    }

    /**
     * The returned cursor holds only the debut column of rows whose debut equals the argument
     * exactly; the caller must close it.
     */
    public Cursor getItemID(String name) {
        SQLiteDatabase db = this.getWritableDatabase();
        String sql = "SELECT " + COL2 + " FROM " + TABLE_NAME + " WHERE " + COL2 + " = ?";
        Cursor data = db.rawQuery(sql, new String[]{name});
        return data;
    }

    /**
     * Changes debut only when both the id and the current debut match, so a stale oldName leaves
     * the row unchanged.
     */
    public void updateName(String newName, int id, String oldName) {
        SQLiteDatabase db = this.getWritableDatabase();
        String sql = "UPDATE `" + TABLE_NAME + "` SET " + COL2 + " = ? WHERE " + COL1 + " = ? AND " + COL2 + " = ?";
        db.execSQL(sql, new Object[]{newName, String.valueOf(id), oldName});
    }

    /**
     * Matches on id alone. An id with no row changes nothing and raises no error.
     */
    public void updateNote(String newNote, int id) {
        SQLiteDatabase db = this.getWritableDatabase();
        String sql = "UPDATE `" + TABLE_NAME + "` SET " + COL7 + " = ? WHERE " + COL1 + " = ?";
        db.execSQL(sql, new Object[]{newNote, String.valueOf(id)});
    }

    /**
     * Empties only the main course table; the snapshot and the profiles stay, which lets
     * updateFinished compare the refilled table against the earlier copy.
     */
    public void reset(){
        SQLiteDatabase db = this.getWritableDatabase();
        String sql = "DELETE FROM " + TABLE_NAME ;
        db.execSQL(sql);
    }
}
