/*
 * Persists per-day health data (steps, calories, duration, distance, water, weight and notes) in a
 * single SQLite table where each calendar day normally owns one row, identified by the integer day
 * column d_y. The save methods read the row count for that day and then either insert or update,
 * so steps, water and weight written for the same day end up side by side in one row. The read
 * methods build SQL over the text date column d_t with strftime and return either lists of period
 * keys or strings made of comma-separated fields, with each record ended by "#088#". Public
 * methods call open() themselves when the shared open flag is false. clearValues always closes the
 * connection afterwards, saveRecord does so only when asked, and every other method leaves it
 * open.
 */
package app.health;

import R.DatabaseHelper;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.ArrayList;

public class HealthDataStore {
    private final DatabaseHelper dbHelper;
    private SQLiteDatabase db;
    /**
     * Public flag that every method reads to decide whether to call open(); it is set only after a
     * database handle is obtained and cleared only after a successful close.
     */
    public boolean open = false;

    /**
     * Column names for the table; the literal SQL strings further down repeat these names (d_t,
     * d_y, s_, w_kg and so on) directly, so a rename must change both places.
     */
    private final String dateColumn = "d_t";
    private final String dayColumn = "d_y";
    private final String stepsColumn = "s_";
    private final String caloriesColumn = "c_";
    private final String durationColumn = "du_";
    private final String distanceColumn = "di_";
    private final String weightKgColumn = "w_kg";
    private final String weightLbColumn = "w_lb";
    private final String weightStColumn = "w_st";
    private final String waterMlColumn = "w_ml";
    private final String waterFlColumn = "w_fl";
    private final String noteColumn = "w_n";
    private final String stNoteColumn = "st_n";
    private final String wtNoteColumn = "wt_n";

    private final String tableName = "tb_h";

    public HealthDataStore(Context context) {
        // Numeric columns default to 0 and note columns to -1, so a row created for one kind of
        // data holds zeros for the others; the positive-value filters in the queries depend on
        // that.
        dbHelper = new DatabaseHelper(context, "db_h", tableName,
                "CREATE TABLE " + tableName +
                        "(id_ integer primary key autoincrement not null, " +
                        dateColumn + " text DEFAULT 0, " +
                        dayColumn + " int DEFAULT 0, " +
                        stepsColumn + " int DEFAULT 0, " +
                        caloriesColumn + " real DEFAULT 0, " +
                        durationColumn + " int DEFAULT 0, " +
                        distanceColumn + " real DEFAULT 0, " +
                        waterMlColumn + " real DEFAULT 0, " +
                        waterFlColumn + " real DEFAULT 0, " +
                        weightKgColumn + " real DEFAULT 0, " +
                        weightLbColumn + " real DEFAULT 0, " +
                        weightStColumn + " real DEFAULT 0, " +
                        stNoteColumn + " text DEFAULT -1, " +
                        wtNoteColumn + " text DEFAULT -1, " +
                        noteColumn + " text DEFAULT -1)");
    }

    // turns yyyyMMdd into a datetime string usable by SQLite date functions
    private String formatDate(String date) {
        // Needs at least eight characters, or substring throws StringIndexOutOfBoundsException;
        // the fixed time of day keeps the value parseable by strftime and date().
        return date.substring(0, 4) + "-" + date.substring(4, 6) + "-" + date.substring(6, 8) + " 10:00:00";
    }

    public void close() {
        // Skips both the close and the flag change when nothing was opened; if close throws, the
        // flag stays true.
        if ((db != null) && (open)) {
            try {
                db.close();
                open = false;
            } catch (SQLException ex) {
                Log.e("DB_App", "Error:", ex);
            }
        }
    }

    public void open() {
        try {
            // A read-write handle is tried first; the read-only one is used only when that throws
            // SQLException, and if both fail the flag stays false and db keeps whatever value it
            // had before.
            db = dbHelper.getWritableDatabase();
            open = true;
        } catch (SQLException ex) {
            try {
                db = dbHelper.getReadableDatabase();
                open = true;
            } catch (SQLException ex2) {
                open = false;
            }
        }
    }

    public float getTotalCalories() {
        if (!open) open();
        float res = 0;
        try {
            if (open) {
                // SUM across every row of the table, without any date filter.
                String query = "SELECT SUM(" + caloriesColumn + ") FROM " + tableName;
                Cursor c = db.rawQuery(query, null);
                // The result stays 0 when no row comes back or when any exception is thrown, which
                // is only logged.
                if (c.moveToFirst()) {
                    res = c.getFloat(0);
                }
                c.close();
            }
        } catch (Exception ex) {
            Log.e("DB_App", "Error:", ex);
        }
        return res;
    }

    public int getTotalSteps() {
        if (!open) open();
        int res = 0;
        try {
            if (open) {
                String query = "SELECT SUM(" + stepsColumn + ") FROM " + tableName;
                Cursor c = db.rawQuery(query, null);
                if (c.moveToFirst()) {
                    res = c.getInt(0);
                }
                c.close();
            }
        } catch (Exception ex) {
            Log.e("DB_App", "Error:", ex);
        }
        return res;
    }

    // data is "type_id_day"; clears the values of that type in the matching row
    public void clearValues(String data) {
        // Parsing happens outside the try block, so fewer than three parts or a non-numeric part
        // throws to the caller, and the connection is not closed in that case.
        String[] dataA = data.split("_");
        int what = Integer.parseInt(dataA[0]);
        int id = Integer.parseInt(dataA[1]);
        int day = Integer.parseInt(dataA[2]);
        try {
            if (!open) open();
            if (open) {
                ContentValues c = new ContentValues();
                // For example "3_12_7" sets steps, calories, duration and distance to 0 in the row
                // whose id_ is 12 and whose d_y is 7; a type code other than 1, 2 or 3 leaves the
                // values empty.
                if (what == 1) { //weight
                    c.put(weightKgColumn, 0);
                    c.put(weightLbColumn, 0);
                    c.put(weightStColumn, 0);
                    c.put(noteColumn, "-1");
                } else if (what == 2) { //water
                    c.put(waterMlColumn, 0);
                    c.put(waterFlColumn, 0);
                } else if (what == 3) { //stats
                    c.put(stepsColumn, 0);
                    c.put(caloriesColumn, 0);
                    c.put(durationColumn, 0);
                    c.put(distanceColumn, 0);
                }
                // Both the row id and the day must match, so a stale id paired with a different
                // day changes nothing.
                db.update(tableName, c, "id_=" + id + " AND " + dayColumn + "=" + day, null);
            }
        } catch (SQLException ex) {
            Log.e("DB_App", "Error:", ex);
        }
        // Runs whether or not the update succeeded, so the next call to any method reopens the
        // database.
        close();
    }

    public String getRecordsForMonth(String month, boolean withWeight, boolean lastWeight) {
        if (!open) open();
        StringBuilder res = new StringBuilder();
        // Rows come out oldest first only for the full listing; both weight modes sort newest
        // first so that the first row is the latest weigh-in.
        String order = !withWeight && !lastWeight ? "ASC" : "DESC";
        // month is matched against strftime('%Y%m'), so it must be a six-character year-and-month
        // string; it is escaped as an SQL literal.
        String query = "SELECT *, strftime('%d',d_t) as d_ FROM tb_h WHERE strftime('%Y%m', d_t) = " + DatabaseUtils.sqlEscapeString(month) + " ORDER BY date(d_t) " + order;
        if (withWeight) {
            query = "SELECT *, strftime('%d',d_t) as d_ FROM tb_h WHERE strftime('%Y%m', d_t) = " + DatabaseUtils.sqlEscapeString(month) + " AND w_kg > 0 ORDER BY date(d_t) " + order;
        }
        // Assigned last, so when lastWeight is set this query wins; it ignores month and takes the
        // single newest row with a weight from the whole table.
        if (lastWeight) {
            query = "SELECT * FROM tb_h WHERE w_kg > 0 ORDER BY date(d_t) " + order + " LIMIT 1";
        }
        Cursor c = db.rawQuery(query, null);
        String id, date, wt, wl, ws, wml, wfl, steps, calories, duration;
        // Weight-in-month mode returns just "kg,lb,st" from the newest weighed row of the month,
        // or an empty string if there is none.
        if (withWeight) {
            if (c.moveToFirst()) {
                String d = c.getString(c.getColumnIndex("d_"));
                wt = c.getString(c.getColumnIndex(weightKgColumn));
                wl = c.getString(c.getColumnIndex(weightLbColumn));
                ws = c.getString(c.getColumnIndex(weightStColumn));
                if (d != null && !d.contains("1970")) {
                    res.append(wt).append(",").append(wl).append(",").append(ws);
                }
            }
        } else {
            // Returns "day,kg,lb,st", where day is the stored d_y value rather than the day of the
            // month.
            if (lastWeight) {
                if (c.moveToFirst()) {
                    date = c.getString(c.getColumnIndex(dayColumn));
                    wt = c.getString(c.getColumnIndex(weightKgColumn));
                    wl = c.getString(c.getColumnIndex(weightLbColumn));
                    ws = c.getString(c.getColumnIndex(weightStColumn));
                    if (date != null && !date.contains("1970")) {
                        res.append(date).append(",").append(wt).append(",").append(wl).append(",").append(ws);
                    }
                }
            } else {
                // Each row becomes "id,dd,kg,lb,st,ml,fl,steps,calories,duration#088#"; distance
                // is not included, and dd is the two-digit day of the month from strftime('%d').
                if (c.moveToFirst()) {
                    do {
                        id = c.getString(c.getColumnIndex("id_"));
                        String d = c.getString(c.getColumnIndex("d_"));
                        wt = c.getString(c.getColumnIndex(weightKgColumn));
                        wl = c.getString(c.getColumnIndex(weightLbColumn));
                        ws = c.getString(c.getColumnIndex(weightStColumn));
                        wml = c.getString(c.getColumnIndex(waterMlColumn));
                        wfl = c.getString(c.getColumnIndex(waterFlColumn));
                        steps = c.getString(c.getColumnIndex(stepsColumn));
                        calories = c.getString(c.getColumnIndex(caloriesColumn));
                        duration = c.getString(c.getColumnIndex(durationColumn));
                        if (d != null && !d.contains("1970")) {
                            res.append(id).append(",").append(d).append(",").append(wt).append(",").append(wl).append(",").append(ws)
                                    .append(",").append(wml).append(",").append(wfl).append(",").append(steps).append(",").append(calories)
                                    .append(",").append(duration).append("#088#");
                        }
                    } while (c.moveToNext());
                }
            }
        }
        c.close();
        return res.toString();
    }

    public ArrayList<String> getAvailableMonths(boolean withWeight) {
        if (!open) open();
        ArrayList<String> res = new ArrayList<String>();
        // By default a month is listed if any of its rows has weight, water, steps, calories or
        // duration above zero; rows that hold only distance do not count.
        String d, query = "SELECT DISTINCT strftime('%Y%m',d_t) as d_ FROM tb_h WHERE w_kg > 0 OR w_ml > 0 OR s_ > 0 OR c_ > 0 OR du_ > 0 ORDER BY strftime('%Y%m',d_t) DESC";
        if (withWeight) {
            query = "SELECT DISTINCT strftime('%Y%m',d_t) as d_ FROM tb_h WHERE w_kg>0 ORDER BY strftime('%Y%m',d_t) DESC";
        }
        // Months come newest first as six-character strings that can be passed straight back as
        // the month argument of the per-month readers.
        Cursor c = db.rawQuery(query, null);
        if (c.moveToFirst()) {
            do {
                d = c.getString(c.getColumnIndex("d_"));
                // A null key means strftime could not parse d_t; such rows, values containing 1970
                // and repeats are all skipped.
                if (d != null && !d.contains("1970") && !res.contains(d)) {
                    res.add(d);
                }
            } while (c.moveToNext());
        }
        c.close();
        return res;
    }

    public String getWeightsForMonth(String month, boolean showOnlyWeightInMonth) {
        if (!open) open();
        StringBuilder res = new StringBuilder();
        // Only weighed rows are returned, newest first, because the first row is what the summary
        // mode reads.
        String query = "SELECT *, strftime('%d',d_t) as d_ FROM tb_h WHERE strftime('%Y%m', d_t) = " + DatabaseUtils.sqlEscapeString(month) + " AND w_kg > 0 ORDER BY date(d_t) DESC";
        Cursor c = db.rawQuery(query, null);
        String id, wt, wl, ws, wn;
        // Summary mode gives "kg,lb,st" from the latest weigh-in of the month; otherwise each row
        // becomes "id,dd,kg,lb,st,note#088#", and the note is "-1" when none was saved.
        if (showOnlyWeightInMonth) {
            if (c.moveToFirst()) {
                String d = c.getString(c.getColumnIndex("d_"));
                wt = c.getString(c.getColumnIndex(weightKgColumn));
                wl = c.getString(c.getColumnIndex(weightLbColumn));
                ws = c.getString(c.getColumnIndex(weightStColumn));
                if (d != null && !d.contains("1970")) {
                    res.append(wt).append(",").append(wl).append(",").append(ws);
                }
            }
        } else {
            if (c.moveToFirst()) {
                do {
                    id = c.getString(c.getColumnIndex("id_"));
                    String d = c.getString(c.getColumnIndex("d_"));
                    wt = c.getString(c.getColumnIndex(weightKgColumn));
                    wl = c.getString(c.getColumnIndex(weightLbColumn));
                    ws = c.getString(c.getColumnIndex(weightStColumn));
                    wn = c.getString(c.getColumnIndex(noteColumn));
                    if (d != null && !d.contains("1970")) {
                        res.append(id).append(",").append(d).append(",").append(wt).append(",").append(wl).append(",").append(ws)
                                .append(",").append(wn).append("#088#");
                    }
                } while (c.moveToNext());
            }
        }
        c.close();
        return res.toString();
    }

    public String getNote(int id) {
        if (!open) open();
        StringBuilder res = new StringBuilder();
        // id is an int, so concatenating it cannot change the query's shape; an unknown id gives
        // no rows and the result is an empty string.
        String query = "SELECT d_y,w_n FROM tb_h WHERE id_=" + id;
        Cursor c = db.rawQuery(query, null);
        String date, wn;

        if (c.moveToFirst()) {
            do {
                // The integer d_y is read as text only for the 1970 check; just the note itself is
                // appended.
                date = c.getString(c.getColumnIndex(dayColumn));
                wn = c.getString(c.getColumnIndex(noteColumn));
                if (date != null && !date.contains("1970")) {
                    res.append(wn);
                }
            } while (c.moveToNext());
        }
        c.close();
        return res.toString();
    }

    public String getPeriodStats(String month, int mode, int type) {
        if (!open) open();
        StringBuilder res = new StringBuilder();
        String timeStamp = "%Y%m";
        String timeStamp2 = "%d";
        // In year mode month must be a four-character year and rows are grouped by month ("01" to
        // "12"); otherwise it is a year-and-month string and rows are grouped by day of the month.
        if (mode == 2) { //year
            timeStamp = "%Y";
            timeStamp2 = "%m";
        }
        // Each aggregate is aliased to its own column name, so the getColumnIndex lookups below
        // read it under that name; the steps variant keeps only days with s_ above 0.
        String query = "SELECT *, strftime('" + timeStamp2 + "',d_t) as d_ , SUM(s_) as s_, SUM(c_) as c_, SUM(du_) as du_, SUM(di_) as di_ FROM tb_h WHERE strftime('" + timeStamp + "', d_t) = " + DatabaseUtils.sqlEscapeString(month) + " AND s_ > 0 GROUP BY strftime('" + timeStamp2 + "',d_t) ORDER BY date(d_t) ASC";
        if (type == 1) { //water
            // Water is summed per group, but weight is averaged, because several weigh-ins in one
            // month make a sum meaningless.
            query = "SELECT *, strftime('" + timeStamp2 + "',d_t) as d_ , SUM(w_ml) as w_ml, SUM(w_fl) as w_fl FROM tb_h WHERE strftime('" + timeStamp + "', d_t) = " + DatabaseUtils.sqlEscapeString(month) + " AND w_ml > 0 GROUP BY strftime('" + timeStamp2 + "',d_t) ORDER BY date(d_t) ASC";
        } else if (type == 2) { //weight
            query = "SELECT *, strftime('" + timeStamp2 + "',d_t) as d_ , AVG(w_kg) as w_kg, AVG(w_lb) as w_lb, AVG(w_st) as w_st FROM tb_h WHERE strftime('" + timeStamp + "', d_t) = " + DatabaseUtils.sqlEscapeString(month) + " AND w_kg > 0 GROUP BY strftime('" + timeStamp2 + "',d_t) ORDER BY date(d_t) ASC";
        }
        Cursor c = db.rawQuery(query, null);
        String wt, wl, ws, wml, wfl, steps, calories, duration, distance;
        if (c.moveToFirst()) {
            do {
                String d = c.getString(c.getColumnIndex("d_"));
                // Example: with mode 1 and type 0, each day that has steps produces
                // "dd,steps,calories,duration,distance#088#", in ascending date order.
                if (d != null) {
                    res.append(d).append(",");
                    if (type == 1) { //water
                        wml = c.getString(c.getColumnIndex(waterMlColumn));
                        wfl = c.getString(c.getColumnIndex(waterFlColumn));
                        res.append(wml).append(",").append(wfl);
                    } else if (type == 2) { //weight
                        wt = c.getString(c.getColumnIndex(weightKgColumn));
                        wl = c.getString(c.getColumnIndex(weightLbColumn));
                        ws = c.getString(c.getColumnIndex(weightStColumn));
                        res.append(wt).append(",").append(wl).append(",").append(ws);
                    } else { // steps
                        steps = c.getString(c.getColumnIndex(stepsColumn));
                        calories = c.getString(c.getColumnIndex(caloriesColumn));
                        duration = c.getString(c.getColumnIndex(durationColumn));
                        distance = c.getString(c.getColumnIndex(distanceColumn));
                        res.append(steps).append(",").append(calories).append(",").append(duration).append(",").append(distance);
                    }
                    res.append("#088#");
                }

            } while (c.moveToNext());
        }
        c.close();
        return res.toString();
    }

    public ArrayList<String> getStatPeriods(int type, int mode) {
        if (!open) open();
        String timeStamp = "%Y%m";
        // Any mode other than 2 gives year-and-month keys; the keys line up with the month
        // argument that getPeriodStats expects in the same mode.
        if (mode == 2) timeStamp = "%Y";

        ArrayList<String> res = new ArrayList<String>();
        // Type 0 (or any other value not 1 or 2) lists periods having steps or duration, type 1
        // periods having water and type 2 periods having weight, newest first.
        String d, query = "SELECT DISTINCT " +
                "strftime('" + timeStamp + "',d_t) as d_ " +
                "FROM tb_h WHERE s_>0 OR du_ > 0 ORDER BY strftime('" + timeStamp + "',d_t) DESC";
        if (type == 1) {
            query = "SELECT DISTINCT strftime('" + timeStamp + "',d_t) as d_ FROM tb_h WHERE w_ml>0 ORDER BY strftime('" + timeStamp + "',d_t) DESC";
        } else if (type == 2) {
            query = "SELECT DISTINCT strftime('" + timeStamp + "',d_t ) as d_ FROM tb_h WHERE w_kg>0 ORDER BY strftime('" + timeStamp + "',d_t) DESC";
        }
        Cursor c = db.rawQuery(query, null);
        if (c.moveToFirst()) {
            do {
                d = c.getString(c.getColumnIndex("d_"));
                if (d != null && !d.contains("1970") && !res.contains(d)) {
                    res.add(d);
                }
            } while (c.moveToNext());
        }
        c.close();
        return res;
    }

    public boolean saveRecord(int day, int steps, float calories, float distance, int duration, boolean close) {
        boolean res = false;
        try {
            if (!open) open();
            if (open) {
                ContentValues c = new ContentValues();
                // day is expected to be an eight-digit yyyyMMdd integer; d_t is derived from it so
                // that the strftime-based readers can filter on it.
                c.put(dateColumn, formatDate(day + ""));
                c.put(dayColumn, day);
                c.put(stepsColumn, steps);
                c.put(caloriesColumn, calories);
                c.put(distanceColumn, distance);
                c.put(durationColumn, duration);
                // The row count for this day decides between insert and update; the update
                // rewrites only the four activity columns and leaves water and weight in the same
                // row as they were.
                String query = "Select * from " + tableName + " where " + dayColumn + " = " + day;
                Cursor cursor = db.rawQuery(query, null);
                int count = cursor.getCount();
                cursor.close();
                if (count <= 0) {
                    c.put(dayColumn, day);
                    long pos = db.insert(tableName, null, c);
                    // insert returns -1 on failure and a row id otherwise, and an autoincrement id
                    // starts at 1, so any positive value means the row was added.
                    if (pos > 0) {
                        res = true;
                    }
                } else if (db.update(tableName, c, dayColumn + "=" + day, null) > 0) {
                    res = true;
                }
            }
            // Closes only when the caller asks, so a sequence of saves can reuse one connection; a
            // failed open still reaches this line and returns false.
            if (close) close();
        } catch (SQLException ex) {
            Log.e("DB_App", "Error:", ex);
        }
        return res;
    }

    public boolean saveWater(int day, float waterMl, float waterFl) {
        try {
            if (!open) open();
            if (open) {
                ContentValues c = new ContentValues();
                c.put(dateColumn, formatDate(day + ""));
                c.put(dayColumn, day);
                // With a zero or negative amount the water columns are left out, so an insert gets
                // their default 0 and an update keeps the stored water while still setting the
                // date fields.
                if (waterMl > 0) {
                    c.put(waterMlColumn, waterMl);
                    c.put(waterFlColumn, waterFl);
                }
                String query = "Select * from " + tableName + " where " + dayColumn + " = " + day;
                Cursor cursor = db.rawQuery(query, null);
                int count = cursor.getCount();
                cursor.close();
                if (count <= 0) {
                    c.put(dayColumn, day);
                    long pos = db.insert(tableName, null, c);
                    // Returns as soon as the insert or update finishes, and the connection is left
                    // open; false also covers a failed open and a logged SQLException.
                    return (pos > 0);
                } else {
                    if (db.update(tableName, c, dayColumn + "=" + day, null) > 0) {
                        return true;
                    }
                }
            }
        } catch (SQLException ex) {
            Log.e("DB_App", "Error:", ex);
        }
        return false;
    }

    // data is "day#kg#lb#st"; anything else is ignored
    public void saveWeights(String data, String note) {
        try {
            if (!open) open();
            if (open) {
                String[] dataA = data.split("#");
                // Any other number of "#"-separated parts is silently ignored, and the method
                // gives no result either way.
                if (dataA.length == 4) {
                    String day = dataA[0];
                    String weight = dataA[1];
                    String weight2 = dataA[2];
                    String weight3 = dataA[3];
                    ContentValues c = new ContentValues();
                    c.put(dateColumn, formatDate(day));
                    // The day and the weights are stored as text; the column affinities of the
                    // table decide how they are kept, and formatDate needs day to have at least
                    // eight characters.
                    c.put(dayColumn, day);
                    c.put(weightKgColumn, weight);
                    c.put(weightLbColumn, weight2);
                    c.put(weightStColumn, weight3);
                    // note must be non-null because trim() is called on it; a blank note is stored
                    // as "-1", the same value as the column default, so readers can treat it as no
                    // note.
                    c.put(noteColumn, (note.trim().isEmpty() ? "-1" : note));
                    // day is still text here, so it is escaped as an SQL literal, unlike the
                    // integer day used by the other save methods.
                    String query = "Select * from " + tableName + " where " + dayColumn + " = " + DatabaseUtils.sqlEscapeString(day);
                    Cursor cursor = db.rawQuery(query, null);
                    int count = cursor.getCount();
                    cursor.close();
                    // The results of insert and update are ignored, and the connection stays open
                    // afterwards.
                    if (count <= 0) {
                        c.put(dayColumn, day);
                        db.insert(tableName, null, c);
                    } else {
                        db.update(tableName, c, dayColumn + "=" + DatabaseUtils.sqlEscapeString(day), null);
                    }
                }
            }
        } catch (SQLException ex) {
            Log.e("DB_App", "Error:", ex);
        }
    }
}
