/*
 * Shows a screen where the user types free-text feedback. The title and the button text come from
 * the intent that launched it. On send, a trimmed, non-empty message is wrapped in a JSON object
 * under "Text" and handed to the shared HTTP client. If that call reports failure, the same object
 * is saved in the local feedback cache so a later sync can resend it.
 */
package com.drabefen.polli;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.drabefen.polli.cache.FeedbackSQLiteHelper;
import com.drabefen.polli.http.PolliClient;

import org.json.JSONException;
import org.json.JSONObject;

public class FeedbackActivity extends Activity {
    /**
     * Intent extra keys; PolliManager fills both before starting this activity.
     */
    public static final String EXTRA_VIEW_TITLE = "extra_feedback_activity_view_title";
    public static final String EXTRA_SEND_BUTTON_TITLE = "extra_feedback_send_button_title";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feedback);
        Log.i(Constants.Tag, "[FeedbackActivity] Created");

        Intent receivedIntent = getIntent();
        TextView title = (TextView) findViewById(R.id.feedbackTextViewTitle);
        title.setText(receivedIntent.getStringExtra(EXTRA_VIEW_TITLE));
        Button sendButton = (Button) findViewById(R.id.feedbackButtonSend);
        sendButton.setText(receivedIntent.getStringExtra(EXTRA_SEND_BUTTON_TITLE));
    }

    public void onSendFeedback(View view) throws JSONException {
        EditText messageField = (EditText) findViewById(R.id.feedbackEditTextFeedback);
        String message = messageField.getText().toString();
        message = message.trim();
        // Whitespace-only input trims to an empty string, so nothing is sent or cached, but the
        // screen still closes below.
        if (!"".equals(message)) {
            // Final so the failure callback can save this exact object to the cache.
            final JSONObject jobject = new JSONObject();
            jobject.put("Text", message);
            PolliClient.getInstance().sendFeedbackAsync(jobject, //onSuccess
                   new Callback() {
                       @Override
                       public void post() {
                           // do nothing
                       }
                   },
                    //onFailure
                    new Callback() {
                        @Override
                        public void post() {
                            FeedbackSQLiteHelper.getInstance().saveFeedback(jobject);
                        }
                    });
        }
        // Runs after every send tap, whether or not a message was sent.
        finish();
    }
}
