/*
 * Stores feedback JSON in a per-application SQLite table and reads it back as a map keyed by row
 * id. One static instance is built by createInstance and then shared through getInstance, which
 * returns null until createInstance has run. Rows are inserted as serialized text and listed all
 * at once by getFeedbacks. They are removed one at a time by deleteFeedback, using the id string
 * that getFeedbacks returned as the map key.
 */
package com.drabefen.polli.cache;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class FeedbackSQLiteHelper {

    private static final String TAG = "com.drabefen.polli";

    private static FeedbackSQLiteHelper instance;

    public static FeedbackSQLiteHelper getInstance() {
        return instance;
    }

    public static FeedbackSQLiteHelper createInstance(Context context, String application) {
        // A second call returns the existing instance and ignores its arguments, so the table
        // chosen by the first application name stays in use.
        if (instance != null)
            return instance;
        instance = new FeedbackSQLiteHelper(context, application);
        return instance;
    }

    private static final int DATABASE_VERSION = 1;
    private static final String DATABASE_NAME = "Feedback";
    private static final String TABLE_COLUMN_ID = "LocalId";
    private static final String TABLE_COLUMN_DATA = "Data";

    private String tableName;
    private FeedbackSQLiteOpenHelper openHelper;
    private SQLiteDatabase database;

    private FeedbackSQLiteHelper(Context context, String application) {
        // Each application name gets its own table inside the shared Feedback database.
        this.tableName = "Feedbacks_" + application;
        this.openHelper = new FeedbackSQLiteOpenHelper(context.getApplicationContext());
        // The database is opened once here and kept for the instance's lifetime; the first open of
        // a new database runs onCreate.
        this.database = openHelper.getWritableDatabase();
    }

    public void saveFeedback(JSONObject data) {
        ContentValues contentValues = new ContentValues();
        contentValues.put(TABLE_COLUMN_DATA, data.toString());
        // LocalId is left out, so SQLite assigns the next integer primary key.
        database.insert(tableName, null, contentValues);
        log("Feedback saved");
    }

    public void deleteFeedback(String localId) {
        int result = database.delete(tableName,
                TABLE_COLUMN_ID + " == ?",
                new String[] { localId });
        log("Feedback removed: " + result);
    }

    public HashMap<String, Feedback> getFeedbacks() {
        Cursor cursor = database.rawQuery(String.format("SELECT * FROM %s", tableName), null);
        HashMap<String, Feedback> feedbacks = new HashMap<>();
        while(cursor.moveToNext()) {
            // Both columns are read as strings, so an integer LocalId of 7 arrives as "7", which
            // is the form deleteFeedback matches against.
            String strData = cursor.getString(cursor.getColumnIndex(TABLE_COLUMN_DATA));
            String localId = cursor.getString(cursor.getColumnIndex(TABLE_COLUMN_ID));
            try {
                JSONObject jData = new JSONObject(strData);
                Feedback feedback = new Feedback(jData);
                feedbacks.put(localId, feedback);
            } catch (JSONException ex) {
                Log.w(TAG, "[FeedbackSQLiteHelper] Feedback deserialization error. " + ex.getMessage());
            }
        }
        cursor.close();
        return feedbacks;
    }

    private void log(String log) {
        Log.i(TAG, String.format("[PollSQLiteHelper] %s", log));
    }

    private class FeedbackSQLiteOpenHelper extends SQLiteOpenHelper {

        public FeedbackSQLiteOpenHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE " + tableName + "(" +
                    " " + TABLE_COLUMN_DATA + " TEXT," +
                    " " + TABLE_COLUMN_ID + " INTEGER PRIMARY KEY)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // An upgrade drops only this application's table and recreates it empty, so cached
            // feedback is discarded.
            db.execSQL("DROP TABLE IF EXISTS " + tableName);
            onCreate(db);
        }
    }
}
