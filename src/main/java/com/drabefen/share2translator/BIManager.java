/*
 * Buffers analytics events in a local SQLite table and uploads them as one JSON batch over HTTPS.
 * addEvent stamps each event with the time and the user. It keeps a single row that holds
 * {"events":[...]}, keyed by the millisecond time the batch started. When an event arrives more
 * than reportInterval after that start, sendEvents posts the whole batch, with the new event
 * included, and the table is emptied so the next event starts a fresh row. One static instance
 * owns the open writable database.
 */
package com.drabefen.share2translator;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonObjectRequest;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BIManager
{
    private static final String collectorHost = "https://stats.example:9451/v1/";
    private static final String key = "YOUR_API_KEY";

    private static final int retriesCount = 3;
    /**
     * Used by the Volley retry policy: the first attempt gets a 5000 ms timeout, there are up to
     * three retries, and each retry's timeout grows by the backoff multiplier of 2.
     */
    private static final int timeout = 5000;
    private static final float backoff = 2f;

    // Half a day in milliseconds
    private static final long reportInterval = 43200000L;

    private static final String DATABASE_NAME = "BIStats";
    private static final int DATABASE_VERSION = 1;

    private static final String TABLE_COLUMN_DATA = "Data";
    private static final String TABLE_COLUMN_INSERT_DATE = "InsertDate";

    /**
     * Produces local time with milliseconds and a numeric zone offset such as +0200. This one
     * formatter instance is used by every addEvent call.
     */
    private static final DateFormat timestampFormatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");

    private Context context;
    private BISQLiteOpenHelper openHelper;
    /**
     * Opened once in the constructor and kept for the instance's lifetime. Every query, insert,
     * update and delete goes through it.
     */
    private SQLiteDatabase database;

    /**
     * Derived from appName, so appName "Foo" gives the table BI_Foo.
     */
    private String tableName;
    private String appName;
    private String userName;

    private static BIManager instance;

    /**
     * Lazily creates the single instance. Only the first call's context, app name and user name
     * are used; later calls return the existing instance and ignore their arguments.
     */
    public static BIManager getInstance(Context context, String appName, String userName)
    {
        if (instance != null)
            return instance;
        instance = new BIManager(context, appName, userName);
        return instance;
    }

    private BIManager(Context context, String appName, String userName)
    {
        this.context = context;
        this.appName = appName;
        this.userName = userName;
        this.tableName = "BI_" + appName;
        // The helper is given the application context, while the caller's context is kept in
        // this.context for sendEvents.
        this.openHelper = new BISQLiteOpenHelper(context.getApplicationContext());
        // Opening the database here runs the helper's onCreate on first use, so the table exists
        // before any addEvent.
        this.database = openHelper.getWritableDatabase();
    }

    /**
     * Adds one event to the pending batch, and sends and clears the batch once it is older than
     * reportInterval. The event object is modified in place with "timestamp" and "user" fields.
     * Errors are not rethrown: any failure empties the table, dropping pending events, and is only
     * logged.
     */
    public void addEvent(JSONObject event) throws JSONException
    {
        Cursor cursor = null;
        try
        {
            Date date = new Date();
            String timeStamp = timestampFormatter.format(date);
            event.put("timestamp", timeStamp);
            event.put("user", userName);

            String query = String.format("SELECT * FROM %s", tableName);
            cursor = database.rawQuery(query, null);
            // More than one row breaks the one-batch-row rule, so the table is reset and this
            // event starts a new batch.
            if (cursor.getCount() > 1)
            {
                cleanTable();
                insertNewEvent(date, event);
            }
            else
            if (cursor.moveToFirst())
            {
                String data = cursor.getString(cursor.getColumnIndex(TABLE_COLUMN_DATA));

                JSONObject jObject = new JSONObject(data);
                long insertDateTicks = cursor.getLong(cursor.getColumnIndex(TABLE_COLUMN_INSERT_DATE));

                // The deadline is the start plus twelve hours. For example, with a batch started
                // at t=0, an event at t=13h is after the deadline, so the batch is sent; an event
                // at t=11h is only appended.
                Date insertDate = new Date(insertDateTicks + reportInterval);
                JSONArray events = jObject.getJSONArray("events");
                // The event is appended before the deadline check, so the event that triggers a
                // send is part of the uploaded batch.
                events.put(event);

                if (date.after(insertDate))
                {
                    sendEvents(jObject);
                    // The table is cleared as soon as the request is queued, not when the response
                    // arrives; the next event then starts a new row through insertNewEvent.
                    cleanTable();
                }
                else
                {
                    ContentValues values = new ContentValues();
                    values.put(TABLE_COLUMN_DATA, jObject.toString());
                    // InsertDate is the primary key, so matching on it rewrites just this batch
                    // row. The key keeps its original value, so the deadline does not move.
                    database.update(tableName, values, TABLE_COLUMN_INSERT_DATE + " == " + insertDateTicks, null);
                }
            }
            else
                insertNewEvent(date, event);
        }
        catch (Throwable e)
        {
            cleanTable();
            Log.d(Constants.Tag, "Error occurred", e);
        }
        finally
        {
            if (cursor != null)
                cursor.close();
        }
    }

    /**
     * Starts a new batch row keyed by this event's time, which becomes the start for the
     * reportInterval deadline.
     */
    private void insertNewEvent(Date date, JSONObject event) throws JSONException
    {
        JSONObject jObject = new JSONObject();
        JSONArray events = new JSONArray();
        events.put(event);
        jObject.put("events", events);

        ContentValues values = new ContentValues();
        values.put(TABLE_COLUMN_INSERT_DATE, date.getTime());
        values.put(TABLE_COLUMN_DATA, jObject.toString());
        database.insert(tableName, null, values);
    }

    private void cleanTable()
    {
        database.delete(tableName, null, null);
    }

    private class BISQLiteOpenHelper extends SQLiteOpenHelper
    {
        public BISQLiteOpenHelper(Context context)
        {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db)
        {
            // Declaring InsertDate as INTEGER PRIMARY KEY makes the batch start time the row id,
            // which is the row the update in addEvent targets.
            db.execSQL("CREATE TABLE " + tableName + "( " + TABLE_COLUMN_DATA + " TEXT, " + TABLE_COLUMN_INSERT_DATE + " INTEGER PRIMARY KEY )");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
        {
            // A version change drops the table, discarding any buffered events, and then recreates
            // it.
            db.execSQL("DROP TABLE IF EXISTS " + tableName);
            onCreate(db);
        }
    }

    /**
     * Posts the batch to the collector path for this app, with the API key header. The outcome
     * only stops the queue and is not reported back, so callers cannot tell success from failure.
     */
    public void sendEvents(JSONObject jsonObject)
    {
        final RequestQueue queue = SslUtils.getSslQueue(context);
        final JsonObjectRequest request = new JsonObjectPostRequest(Request.Method.POST, collectorHost + appName, jsonObject,
                new Response.Listener<JSONObject>()
                {
                    @Override
                    public void onResponse(JSONObject response)
                    {
                        // The queue is stopped once this single request finishes, whether it
                        // succeeds or fails.
                        queue.stop();
                    }
                },
                new Response.ErrorListener()
                {
                    @Override
                    public void onErrorResponse(VolleyError error)
                    {
                        queue.stop();
                    }
                })
        {
            @Override
            public Map<String, String> getHeaders()
            {
                return createHeaders();
            }
        };

        request.setRetryPolicy(new DefaultRetryPolicy(timeout, retriesCount, backoff));
        queue.add(request);
    }

    private HashMap<String, String> createHeaders()
    {
        final HashMap<String, String> headers = new HashMap<String, String>();
        headers.put("X-Api-Key", key);
        return headers;
    }

    private class JsonObjectPostRequest extends JsonObjectRequest
    {
        public JsonObjectPostRequest(int method, String url, JSONObject jsonRequest,
                                     Response.Listener<JSONObject> listener, Response.ErrorListener errorListener)
        {
            super(method, url, jsonRequest, listener, errorListener);
        }

        // The response body is ignored; only success or failure matters
        @Override
        protected Response<JSONObject> parseNetworkResponse(NetworkResponse response)
        {
            // The success listener therefore receives a null object, while cache headers are still
            // parsed from the reply.
            return Response.success(null, HttpHeaderParser.parseCacheHeaders(response));
        }
    }
}
