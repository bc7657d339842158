/*
 * Renders a poll passed as a JSON string in the launching intent and sends the user's answers.
 * onCreate reads FormatVersion and builds the layout only for version 0; a parse error or any
 * other version leaves the screen without poll content. The builder adds a title, then one input
 * per option sorted by that option's Order, and records which view answers which option key. The
 * submit button passes that map to sendResults, which reads each view's current value into a JSON
 * object for the shared client, then returns RESULT_OK and closes.
 */
package com.drabefen.polli;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.drabefen.polli.http.PolliClient;

import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONException;
import org.json.JSONObject;

public class PollActivity extends Activity {

    /**
     * Intent extra holding the poll as a JSON string; PolliManager sets it from the cached poll
     * body.
     */
    public static final String EXTRA_JSON = "extra_poll_activity_json";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_poll);
        Log.i(Constants.Tag, "[PollActivity] Created");

        Intent receivedIntent = getIntent();
        String json = receivedIntent.getStringExtra(EXTRA_JSON);
        try {
            JSONObject jobject = new JSONObject(json);
            // getInt throws when FormatVersion is absent or not numeric, which lands in the catch
            // below.
            int version = jobject.getInt("FormatVersion");
            switch (version) {
                case 0:
                    buildLayoutV0(jobject);
                    break;
                default:
                    Log.e(Constants.Tag, "[PollActivity] Unexpected format version: " + version);
                    break;
            }
        } catch (JSONException ex) {
            Log.e(Constants.Tag, "[PollActivity] Json parse error: " + ex.getMessage());
            ex.printStackTrace();
        }
    }

    private void buildLayoutV0(JSONObject poll) throws JSONException {
        LinearLayout layoutRoot = (LinearLayout) findViewById(R.id.poll_linear_layout);

        TextView title = new TextView(this);
        title.setText(poll.getString("Title"));
        title.setTextSize(20);
        layoutRoot.addView(title);

        // Final so the submit listener can read it; keys are the input views, values the option
        // keys they answer.
        final Map<View, String> viewToId = new HashMap<View, String>();
        JSONObject options = poll.getJSONObject("Options");
        // The TreeMap sorts keys through the comparator, which looks up each key's Order in
        // options. Keys are inserted in JSON order but iterated by Order. Example: options a
        // (Order 2) and b (Order 1) come out as b, then a.
        TreeMap<String, JSONObject> orderedOptions = new TreeMap<String, JSONObject>(new OptionComparator(options));
        Iterator<String> it = options.keys();
        while(it.hasNext()) {
            String key = it.next();
            orderedOptions.put(key, options.getJSONObject(key));
        }
        for(String key: orderedOptions.keySet()) {
            JSONObject option = orderedOptions.get(key);
            // Each option needs Type and Text. A missing field throws out of this method, so later
            // options and the submit button are never added.
            switch (option.getString("Type")) {
                // A text option gets a label plus an empty EditText; only the EditText is mapped,
                // so only its content is sent.
                case "text":
                    TextView optText = new TextView(this);
                    optText.setText(option.getString("Text"));
                    layoutRoot.addView(optText);
                    EditText optEdit = new EditText(this);
                    layoutRoot.addView(optEdit);
                    viewToId.put(optEdit, key);
                    break;
                case "bool":
                    CheckBox optCheckBox = new CheckBox(this);
                    optCheckBox.setText(option.getString("Text"));
                    layoutRoot.addView(optCheckBox);
                    viewToId.put(optCheckBox, key);
                    break;
                // Unknown types are logged and skipped; they get no view and no entry in the
                // results.
                default:
                    Log.e(Constants.Tag, "[PollActivity] Found incorrect option type: " + option.getString("Type"));
                    break;
            }
        }

        Button btnSubmit = new Button(this);
        btnSubmit.setText(poll.getString("Submit"));
        btnSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Results are read from the views before finish, while they still hold the user's
                // input.
                sendResults(viewToId);
                Intent returnIntent = new Intent();
                // Returns RESULT_OK with an empty intent to the activity that started this one for
                // a result.
                setResult(RESULT_OK, returnIntent);
                finish();
            }
        });
        layoutRoot.addView(btnSubmit);
    }

    /**
     * Builds a JSON object keyed by option key: EditText views give their text, CheckBox views
     * their checked state. A JSONException ends the loop, and whatever was collected before it is
     * still sent.
     */
    private void sendResults(Map<View, String> views) {
        JSONObject results = new JSONObject();
        try {
            for(Map.Entry<View, String> element: views.entrySet()) {
                if (element.getKey() instanceof EditText) {
                    results.put(element.getValue(), ((EditText)element.getKey()).getText());
                } else if (element.getKey() instanceof CheckBox) {
                    results.put(element.getValue(), ((CheckBox)element.getKey()).isChecked());
                }
            }
        } catch (JSONException ex) {
            Log.e(Constants.Tag, "[PollActivity] Can't create jobject with results: " + ex.getMessage());
            ex.printStackTrace();
        }
        PolliClient.getInstance().sendPollResultsAsync(results);
    }

    /**
     * Orders option keys by the integer Order of the option stored under each key. Equal Orders, or
     * a value that is missing or not an int, fall back to the keys' order, so no option is dropped.
     */
    private class OptionComparator implements Comparator<String> {
        private JSONObject baseObject;

        private OptionComparator(JSONObject baseObject) {
            this.baseObject = baseObject;
        }

        @Override
        public int compare(String lhs, String rhs) {
            int result = 0;
            try {
                // A missing option or Order throws here, leaving result at 0 and logging the
                // failure for that comparison.
                int leftOrder = baseObject.getJSONObject(lhs).getInt("Order");
                int rightOrder = baseObject.getJSONObject(rhs).getInt("Order");
                // Example: Orders 3 and 1 give 2, so the right-hand key sorts first.
                result = leftOrder - rightOrder;
            } catch (JSONException ex) {
                Log.e(Constants.Tag, "[PollActivity] Can't sort options: " + ex.getMessage());
                ex.printStackTrace();
            }
            return result != 0 ? result : lhs.compareTo(rhs);
        }
    }
}
