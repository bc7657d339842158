/*
 * Caches polls in a SQLite table with one row per application version string. Each row records the
 * poll body, whether it was voted on, when it is postponed until, and any answers still waiting to
 * be sent. savePoll inserts the row, and the setters then update columns on that row by version,
 * so they change nothing if savePoll has not run for that version. loadPoll rebuilds a Poll from
 * the row. One static instance is created by createInstance and later fetched with getInstance.
 */
package com.drabefen.polli.cache;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.Calendar;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class PollSQLiteHelper {

    private static final String TAG = "com.drabefen.polli";

    private static PollSQLiteHelper instance;

    public static PollSQLiteHelper getInstance() {
        return instance;
    }

    public static PollSQLiteHelper createInstance(Context context, String application) {
        // Later calls return the first instance and ignore their arguments.
        if (instance != null)
            return instance;
        instance = new PollSQLiteHelper(context, application);
        return instance;
    }

    private static final int DATABASE_VERSION = 1;
    private static final String DATABASE_NAME = "Polli";
    private static final String TABLE_COLUMN_VERSION = "Version";
    private static final String TABLE_COLUMN_BODY = "Body";
    private static final String TABLE_COLUMN_VOTED = "Voted";
    private static final String TABLE_COLUMN_POSTPONE_DATE = "PostponeDate";
    private static final String TABLE_COLUMN_ANSWERS = "Answers";

    private String tableName;
    private PollSQLiteOpenHelper openHelper;
    private SQLiteDatabase database;

    private PollSQLiteHelper(Context context, String application) {
        // Every application name gets its own table in the shared Polli database.
        this.tableName = "Polls_" + application;
        this.openHelper = new PollSQLiteOpenHelper(context.getApplicationContext());
        this.database = openHelper.getWritableDatabase();
    }

    public void savePoll(String version, JSONObject body) {
        ContentValues contentValues = new ContentValues();
        contentValues.put(TABLE_COLUMN_VERSION, version);
        contentValues.put(TABLE_COLUMN_BODY, body.toString());
        // Version is the primary key, so inserting a version that already exists fails and the
        // stored row is kept; Voted and PostponeDate start at their default of 0.
        database.insert(tableName, null, contentValues);
        log("Poll saved", version);
    }

    public void setVoted(String version) {
        ContentValues contentValues = new ContentValues();
        contentValues.put(TABLE_COLUMN_VOTED, 1);
        // The row is matched by version; an unknown version updates no rows.
        database.update(tableName,
                contentValues,
                TABLE_COLUMN_VERSION + " == ?",
                new String[] { version });
        log("Poll voted", version);
    }

    public void setPostponeDate(String version, Date postponeDate) {
        ContentValues contentValues = new ContentValues();
        // The date is stored as epoch milliseconds; loadPoll treats 0 as no postponement.
        contentValues.put(TABLE_COLUMN_POSTPONE_DATE, postponeDate.getTime());
        database.update(tableName,
                contentValues,
                TABLE_COLUMN_VERSION + " == ?",
                new String[] { version });
        log("Poll postponed until " + postponeDate.toString(), version);
    }

    /**
     * Adds the given hours to the current local time; for example, a call at 14:00 with 24 gives
     * 14:00 the next day, and negative hours give a past date.
     */
    public void setPostponeDate(String version, int hours) {
        Date now = new Date();
        Calendar nowCalendar = Calendar.getInstance();
        nowCalendar.setTime(now);
        nowCalendar.add(Calendar.HOUR_OF_DAY, hours);
        Date postponeDate = nowCalendar.getTime();
        setPostponeDate(version, postponeDate);
    }

    public void saveAnswers(String version, JSONObject answers) {
        ContentValues contentValues = new ContentValues();
        // Answers are stored as JSON text so unsent results can be read back through loadPoll.
        contentValues.put(TABLE_COLUMN_ANSWERS, answers.toString());
        database.update(tableName,
                contentValues,
                TABLE_COLUMN_VERSION + " == ?",
                new String[] { version });
        log("Stored answers for poll", version);
    }

    public Poll loadPoll(String version) {
        Cursor cursor = database.rawQuery(
                String.format("SELECT * FROM %s WHERE %s=?", tableName, TABLE_COLUMN_VERSION),
                new String[] { version });
        if (cursor.moveToFirst()) {
            String bodyString = cursor.getString(cursor.getColumnIndex(TABLE_COLUMN_BODY));
            // Any positive value counts as voted; the column defaults to 0.
            boolean voted = cursor.getInt(cursor.getColumnIndex(TABLE_COLUMN_VOTED)) > 0;
            // The column defaults to 0, which is mapped to a null date below.
            long postponeDate = cursor.getLong(cursor.getColumnIndex(TABLE_COLUMN_POSTPONE_DATE));
            String answersString = cursor.getString(cursor.getColumnIndex(TABLE_COLUMN_ANSWERS));
            // The cursor is closed before parsing, so it is released on both the success path and
            // the JSONException path.
            cursor.close();
            Date realPostponeDate = null;
            if (postponeDate > 0)
                realPostponeDate = new Date(postponeDate);
            try {
                JSONObject jBody = new JSONObject(bodyString);
                JSONObject jAnswers = null;
                // A missing or empty answers column gives a null Answers field instead of a parse
                // error.
                if (answersString != null && answersString.length() > 0)
                    jAnswers = new JSONObject(answersString);
                return new Poll(jBody, voted, realPostponeDate, jAnswers);
            } catch (JSONException ex) {
                // A row whose body or answers fail to parse is treated like a missing row, and the
                // method falls through to return null.
                Log.w(TAG, "[PollSQLiteHelper] Poll deserialization error. " + ex.getMessage());
            }
        } else {
            cursor.close();
        }
        // Null means there is no row for this version, or the row could not be parsed.
        return null;
    }

    private void log(String log, String version) {
        Log.i(TAG, String.format("[PollSQLiteHelper][%s] %s", version, log));
    }

    private class PollSQLiteOpenHelper extends SQLiteOpenHelper {

        public PollSQLiteOpenHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // Version is the primary key, which lets each update method address exactly one row
            // per version.
            db.execSQL("CREATE TABLE " + tableName + "(" +
                    " " + TABLE_COLUMN_VERSION + " TEXT PRIMARY KEY," +
                    " " + TABLE_COLUMN_BODY + " TEXT," +
                    " " + TABLE_COLUMN_VOTED + " INTEGER DEFAULT 0," +
                    " " + TABLE_COLUMN_ANSWERS + " TEXT," +
                    " " + TABLE_COLUMN_POSTPONE_DATE + " INTEGER DEFAULT 0" +
                    " )");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // An upgrade drops this application's table and recreates it empty.
            db.execSQL("DROP TABLE IF EXISTS " + tableName);
            onCreate(db);
        }
    }
}
