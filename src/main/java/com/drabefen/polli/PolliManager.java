/*
 * Entry points the host app calls to run a poll check or open the feedback screen. Both paths
 * first create the SQLite helpers for this company and application and the shared HTTP client as
 * singletons. They then try to resend cached feedback, deleting each entry once its send succeeds.
 * The poll path loads the cached poll for the given version and, depending on its state, requests
 * one, skips it, resends stored answers, or asks the user through a dialog whether to answer,
 * decline or postpone. When the user chooses to answer, the poll screen is started instead of
 * posting onCompleted.
 */
package com.drabefen.polli;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.Log;

import com.drabefen.polli.cache.Feedback;
import com.drabefen.polli.cache.FeedbackSQLiteHelper;
import com.drabefen.polli.cache.Poll;
import com.drabefen.polli.cache.PollSQLiteHelper;
import com.drabefen.polli.http.PolliClient;

import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class PolliManager {

    /**
     * Request codes the host activity can match in onActivityResult to tell poll and feedback
     * results apart.
     */
    public static final int POLL_ACTIVITY_REQUEST_CODE = 537953;
    public static final int FEEDBACK_ACTIVITY_REQUEST_CODE = 537954;
    /**
     * Highest poll FormatVersion this code accepts; checkFormatVersion rejects any poll above it.
     */
    private static final int formatVersion = 0;

    /**
     * Overload that derives the user id from the application context through UserIdProvider.id.
     */
    public static void searchForPoll(Context context, String company, String application, String version, Callback onCompleted) {
        String userId = UserIdProvider.id(context.getApplicationContext());
        searchForPoll(context, company, application, version, onCompleted, userId);
    }

    public static void searchForPoll(Context context, String company, String application, String version, Callback onCompleted, String userId) {
        Log.i(Constants.Tag, "[Manager] User decided to answer poll");
        // Must run first: syncPoll reads the poll helper and client singletons that initialize
        // creates.
        initialize(context, company, application, version, userId);
        syncPoll(context, version, onCompleted);
    }

    public static void sendFeedbackActivity(Context context, String viewTitle, String sendButtonTitle, String company, String application, String version) {
        String userId = UserIdProvider.id(context.getApplicationContext());
        sendFeedbackActivity(context, viewTitle, sendButtonTitle, company, application, version, userId);
    }

    public static void sendFeedbackActivity(Context context, String viewTitle, String sendButtonTitle, String company, String application, String version, String userId) {
        Log.i(Constants.Tag, "[Manager] User decided to send feedback");
        initialize(context, company, application, version, userId);
        // context must be an Activity, because the intent is started for a result through a cast
        // that otherwise throws ClassCastException.
        Intent feedbackIntent = new Intent(context, FeedbackActivity.class);
        feedbackIntent.putExtra(FeedbackActivity.EXTRA_VIEW_TITLE, viewTitle);
        feedbackIntent.putExtra(FeedbackActivity.EXTRA_SEND_BUTTON_TITLE, sendButtonTitle);
        ((Activity)context).startActivityForResult(feedbackIntent, FEEDBACK_ACTIVITY_REQUEST_CODE);
    }

    private static void initialize(Context context, String company, String application, String version, String userId) {
        // Both caches get the same name, company and application joined by an underscore; e.g.
        // "shop" and "app" give "shop_app".
        PollSQLiteHelper.createInstance(context, company + "_" + application);
        FeedbackSQLiteHelper.createInstance(context, company + "_" + application);
        // Only the language part of the default locale is passed, for example "en" rather than
        // "en_US".
        String locale = Locale.getDefault().getLanguage();
        // The client receives the poll helper, so it has to be created after the helpers above.
        PolliClient.createInstance(company, application, version, userId, locale, context, PollSQLiteHelper.getInstance());
        // Every initialize, and so every entry call, retries any feedback left over from earlier
        // failed sends.
        syncFeedback();
    }

    private static void syncFeedback() {
        HashMap<String, Feedback> feedbacks = FeedbackSQLiteHelper.getInstance().getFeedbacks();
        Log.i(Constants.Tag, String.format("[Manager] Found %s not sent feedbacks. Syncing them.", feedbacks.size()));
        // key is final so the success callback deletes exactly the entry it sent; entries that
        // fail stay cached for the next sync.
        for(final String key: feedbacks.keySet()) {
            final JSONObject jobject = feedbacks.get(key).Data;
            PolliClient.getInstance().sendFeedbackAsync(jobject, //onSuccess
                    new Callback() {
                        @Override
                        public void post() {
                            FeedbackSQLiteHelper.getInstance().deleteFeedback(key);
                        }
                    },
                    //onFailure
                    new Callback() {
                        @Override
                        public void post() {
                            // do nothing
                        }
                    });
        }
    }


    /**
     * Checks run in a fixed order: no poll, already voted, stored answers, postponed, unsupported
     * version, then show. A voted poll is therefore never resent, and stored answers are sent even
     * if a postpone date is set.
     */
    private static void syncPoll(Context context, final String version, Callback onCompleted) {
        Poll poll = PollSQLiteHelper.getInstance().loadPoll(version);
        if (poll == null) {
            // With no cached poll, a fetch is started and the callback is posted right away
            // without waiting for it, so this call shows nothing.
            PolliClient.getInstance().requestPollAsync();
            onCompleted.post();
        } else if (poll.Voted) {
            Log.i(Constants.Tag, "[Manager] Already polled");
            onCompleted.post();
        } else if (poll.Answers != null) {
            // Answers saved earlier are sent again without asking the user.
            PolliClient.getInstance().sendPollResultsAsync(poll.Answers);
            onCompleted.post();
        } else {
            Date today = new Date();
            // A null postpone date means never postponed; a date still in the future skips the
            // poll until it passes.
            if (poll.PostponeDate != null && today.before(poll.PostponeDate)) {
                Log.i(Constants.Tag, "[Manager] Waiting for postponed date");
                onCompleted.post();
            } else if (!checkFormatVersion(poll.Body)) {
                Log.i(Constants.Tag, "[Manager] Not supported poll version");
                onCompleted.post();
            } else {
                Log.i(Constants.Tag, "[Manager] Poll found");
                openPollActivity(context, poll.Body, version, onCompleted);
            }
        }
    }

    /**
     * Builds the greeting dialog from the poll's Greeting object: Text is the message, and Yes, No
     * and Postpone are the button labels.
     */
    private static void openPollActivity(final Context context, final JSONObject json, final String version, final Callback onCompleted) {
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Log.i(Constants.Tag, "[Manager] Positive decision");
                        // context must be an Activity here as well, since the poll screen is
                        // started for a result through a cast.
                        Intent intent = new Intent(context, PollActivity.class);
                        intent.putExtra(PollActivity.EXTRA_JSON, json.toString());
                        ((Activity)context).startActivityForResult(intent, POLL_ACTIVITY_REQUEST_CODE);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        Log.i(Constants.Tag, "[Manager] Negative decision");
                        // Declining marks this version as voted, so syncPoll skips it on every
                        // later call.
                        PollSQLiteHelper.getInstance().setVoted(version);
                        onCompleted.post();
                        break;
                    case DialogInterface.BUTTON_NEUTRAL:
                        try {
                            Log.i(Constants.Tag, "[Manager] Neutral decision");
                            // Reads the hour count from the greeting and stores a postpone date
                            // for this version. If the count is missing, nothing is stored, but
                            // the callback is still posted.
                            int hours = json.getJSONObject("Greeting").getInt("PostponeForHours");
                            PollSQLiteHelper.getInstance().setPostponeDate(version, hours);
                        } catch (JSONException jex) {
                            Log.w(Constants.Tag, "[Manager] Bad json received: " + jex.getMessage());
                            jex.printStackTrace();
                        }
                        onCompleted.post();
                        break;
                    default:
                        break;
                }
            }
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        try {
            // Each label is looked up in Greeting; if any is missing, no dialog is shown and
            // onCompleted is not posted.
            builder.setMessage(json.getJSONObject("Greeting").getString("Text"))
                    .setPositiveButton(json.getJSONObject("Greeting").getString("Yes"), dialogClickListener)
                    .setNegativeButton(json.getJSONObject("Greeting").getString("No"), dialogClickListener)
                    .setNeutralButton(json.getJSONObject("Greeting").getString("Postpone"), dialogClickListener)
                    .show();
        } catch (JSONException jex) {
            Log.w(Constants.Tag, "[Manager] Bad json received: " + jex.getMessage());
            jex.printStackTrace();
        }
    }

    /**
     * Returns true only when FormatVersion is present and at most formatVersion. For example, 0
     * passes, 1 fails, and a missing field fails through the catch.
     */
    private static boolean checkFormatVersion(JSONObject json) {
        boolean result = false;
        try {
            int jsonVersion = json.getInt("FormatVersion");
            result = jsonVersion <= formatVersion;
        } catch (JSONException jex) {
            Log.i(Constants.Tag, "[Manager] Bad json: " + jex.getMessage());
            jex.printStackTrace();
        }
        return result;
    }
}
