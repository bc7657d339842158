/*
 * Robolectric tests of the poll and feedback flow. A ShareActivity started with an empty intent
 * hosts PolliManager.searchForPoll: its first call fetches and caches the poll, and later calls
 * show a greeting dialog, open PollActivity for a result, and send answers or stored feedback. The
 * tests drive the dialogs, read the SQLite caches through their singletons, switch the network off
 * to force failures, and check what reached the server through TestHelper.received. The completed
 * counter records each time PolliManager invokes the callback, and several assertions count it
 * exactly.
 */
package com.drabefen.polli;

import android.app.AlertDialog;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.preference.Preference;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.drabefen.TestHelper;
import com.drabefen.polli.cache.FeedbackSQLiteHelper;
import com.drabefen.polli.cache.Poll;
import com.drabefen.polli.cache.PollSQLiteHelper;
import com.drabefen.share2translator.ConfigurationActivity;
import com.drabefen.share2translator.Constants;
import com.drabefen.share2translator.ShareActivity;

import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@SuppressWarnings("deprecation")
public class PolliTest {
    /**
     * The app's own version; the poll fetched and cached under it is the one the tests answer.
     */
    private static final String version = Constants.ApplicationVersion;

    private ShareActivity host;
    private String user;
    /**
     * Incremented by every PolliManager callback. requestPoll expects it to be 1, so each test
     * starts from zero with a fresh instance.
     */
    private int completed;
    private final Callback onCompleted = new Callback() {
        @Override
        public void post() {
            completed++;
        }
    };

    @Before
    public void setUp() throws Exception {
        // Singletons left by an earlier test point at that test's files, so they are dropped
        // before anything touches the caches.
        TestHelper.resetSingletons();
        // A ShareActivity started with no share does nothing but host the poll, as after a translation
        host = Robolectric.buildActivity(ShareActivity.class, new Intent()).setup().get();
        // The same id forms the last part of the request paths checked by answersReceived and the
        // feedback tests.
        user = UserIdProvider.id(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        // Always restores the network, so a test that failed while offline does not break the next
        // one.
        TestHelper.offline(false);
    }

    private void searchForPoll() {
        PolliManager.searchForPoll(host, Constants.CompanyName, Constants.ApplicationName, version, onCompleted);
    }

    /** The first check requests the poll; the stand-in's is cached, not voted. */
    private Poll requestPoll() throws Exception {
        searchForPoll();
        // The callback runs before the response arrives, so the count is already 1 right after the
        // call; the next line then waits for the cache row.
        assertEquals(1, completed);
        TestHelper.await(() -> PollSQLiteHelper.getInstance().loadPoll(version) != null);
        return PollSQLiteHelper.getInstance().loadPoll(version);
    }

    private AlertDialog greeting() {
        // The latest dialog is compared by identity before and after the check, so a check that
        // shows nothing yields null.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        searchForPoll();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog == before ? null : dialog;
    }

    private static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // Idles the main looper so that work posted by the button runs before the test goes on.
        shadowOf(getMainLooper()).idle();
    }

    /** Answers Yes and opens the poll screen that the host started for a result. */
    private PollActivity openPoll(ShadowActivity.IntentForResult[] started) {
        // The started intent is written into started[0] so that the caller can later deliver
        // PollActivity's result back to the host.
        click(greeting(), AlertDialog.BUTTON_POSITIVE);
        started[0] = shadowOf(host).getNextStartedActivityForResult();
        assertEquals(PolliManager.POLL_ACTIVITY_REQUEST_CODE, started[0].requestCode);
        return Robolectric.buildActivity(PollActivity.class, started[0].intent).setup().get();
    }

    private List<JSONObject> answersReceived() {
        // Filters by the full company, application, version and user path, so uploads for other
        // versions or users are not counted.
        return TestHelper.received("poll", "/" + Constants.CompanyName + "/" + Constants.ApplicationName + "/" + version + "/" + user);
    }

    @Test
    public void pollIsRequestedThenAskedAndAnswered() throws Exception {
        // The first check only fetches and caches; it shows no greeting, and the cached poll is
        // not yet voted.
        Poll poll = requestPoll();
        assertFalse(poll.Voted);
        assertEquals("Send answers", poll.Body.getString("Submit"));

        // The second check finds the cached, unvoted poll and asks with three choices.
        AlertDialog greeting = greeting();
        assertEquals("Would you answer three questions about the app?", shadowOf(greeting).getMessage().toString());
        assertEquals("Yes", greeting.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        assertEquals("No, thanks", greeting.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
        assertEquals("Later", greeting.getButton(AlertDialog.BUTTON_NEUTRAL).getText().toString());

        ShadowActivity.IntentForResult[] started = new ShadowActivity.IntentForResult[1];
        PollActivity pollActivity = openPoll(started);
        LinearLayout layout = (LinearLayout) pollActivity.findViewById(R.id.poll_linear_layout);
        // Title, then the options by Order (0, 1, 2), then Submit
        Class<?>[] types = { TextView.class, CheckBox.class, TextView.class, EditText.class, TextView.class, EditText.class, Button.class };
        String[] texts = { "How do you use share2translator?", "I use it every day", "Which apps do you share from?", "",
                "Which language is missing?", "", "Send answers" };
        // Seven children: the title, a CheckBox for the bool option, a TextView and EditText pair
        // for each text option, and the Submit button.
        assertEquals(types.length, layout.getChildCount());
        for (int i = 0; i < types.length; i++) {
            assertEquals(types[i], layout.getChildAt(i).getClass());
            assertEquals(texts[i], ((TextView) layout.getChildAt(i)).getText().toString());
        }
        ((CheckBox) layout.getChildAt(1)).setChecked(true);
        ((EditText) layout.getChildAt(5)).setText("Serbian");
        // Submit finishes the activity at once, while the answers are sent in the background.
        layout.getChildAt(6).performClick();
        assertTrue(pollActivity.isFinishing());

        // Voted turns true only after the upload succeeds, so waiting on it also waits for the
        // request log.
        TestHelper.await(() -> PollSQLiteHelper.getInstance().loadPoll(version).Voted);
        JSONObject answers = answersReceived().get(0).getJSONObject("body");
        // Every option yields an answer, and the untouched text field is sent as an empty string.
        // The keys are option names (a_missing, b_daily, c_apps), while the screen followed Order,
        // so b_daily came first and a_missing, typed into child 5, came last.
        assertEquals(3, answers.length());
        assertEquals("Serbian", answers.getString("a_missing"));
        assertTrue(answers.getBoolean("b_daily"));
        assertEquals("", answers.getString("c_apps"));

        // Handing PollActivity's result back to the host makes the host finish, as it would after
        // a translation.
        shadowOf(host).receiveResult(started[0].intent, shadowOf(pollActivity).getResultCode(), null);
        assertTrue(host.isFinishing());
    }

    @Test
    public void optionsOfTheSameOrderAllShow() {
        // Two bool options share Order 0. The expected count of four (title, two CheckBoxes,
        // Submit) shows that neither replaces the other.
        String json = "{'FormatVersion':0,'Title':'t','Submit':'s','Options':{'a':{'Type':'bool','Text':'a','Order':0},'b':{'Type':'bool','Text':'b','Order':0}}}";
        Intent intent = new Intent().putExtra(PollActivity.EXTRA_JSON, json);
        PollActivity pollActivity = Robolectric.buildActivity(PollActivity.class, intent).setup().get();
        assertEquals(4, ((LinearLayout) pollActivity.findViewById(R.id.poll_linear_layout)).getChildCount());
    }

    @Test
    public void noPollIsCachedAsVoted() throws Exception {
        // No poll is served for version 0.9. The check still calls back once and caches a row that
        // is already voted, so the user is never asked about it.
        PolliManager.searchForPoll(host, Constants.CompanyName, Constants.ApplicationName, "0.9", onCompleted);
        assertEquals(1, completed);
        TestHelper.await(() -> PollSQLiteHelper.getInstance().loadPoll("0.9") != null);
        assertTrue(PollSQLiteHelper.getInstance().loadPoll("0.9").Voted);
    }

    @Test
    public void postponeWaitsAndNoMarksVoted() throws Exception {
        requestPoll();
        // Later calls back (count 2) and sets PostponeDate about 24 hours ahead; the 60000 ms
        // tolerance absorbs the test's own running time.
        click(greeting(), AlertDialog.BUTTON_NEUTRAL);
        assertEquals(2, completed);
        long ahead = PollSQLiteHelper.getInstance().loadPoll(version).PostponeDate.getTime() - System.currentTimeMillis();
        assertEquals(24 * 3600000L, ahead, 60000);
        // While the poll is postponed, a check shows nothing but still calls back (count 3).
        assertNull(greeting());
        assertEquals(3, completed);

        // A negative number of hours moves the date into the past, so the next check asks again.
        PollSQLiteHelper.getInstance().setPostponeDate(version, -1);
        // No, thanks marks the poll voted; after that, checks stay silent but still call back.
        click(greeting(), AlertDialog.BUTTON_NEGATIVE);
        assertEquals(4, completed);
        assertTrue(PollSQLiteHelper.getInstance().loadPoll(version).Voted);
        assertNull(greeting());
        assertEquals(5, completed);
    }

    @Test
    public void failedAnswersAreKeptAndSentByTheNextCheck() throws Exception {
        requestPoll();
        PollActivity pollActivity = openPoll(new ShadowActivity.IntentForResult[1]);
        // The network goes off only after the poll screen is open, so only the answer upload
        // fails.
        TestHelper.offline(true);
        ((LinearLayout) pollActivity.findViewById(R.id.poll_linear_layout)).getChildAt(6).performClick();
        // A failed upload stores the answers on the cached row and leaves Voted false.
        TestHelper.await(() -> PollSQLiteHelper.getInstance().loadPoll(version).Answers != null);
        assertFalse(PollSQLiteHelper.getInstance().loadPoll(version).Voted);

        TestHelper.offline(false);
        // Back online, a check with pending answers resends them instead of greeting, and exactly
        // one upload reaches the server.
        assertNull(greeting());
        TestHelper.await(() -> PollSQLiteHelper.getInstance().loadPoll(version).Voted);
        assertEquals(1, answersReceived().size());
    }

    @Test
    public void syncPollChecksInOrder() throws Exception {
        requestPoll();
        PollSQLiteHelper cache = PollSQLiteHelper.getInstance();
        String[][] rows = {
                // body, voted, answers, postpone hours; none of them asks
                { "{\"FormatVersion\":0}", "voted", "{\"a\":1}", "-1" },
                { "{\"FormatVersion\":0}", "", "{\"a\":2}", "5" },
                { "{\"FormatVersion\":0}", "", "", "5" },
                { "{\"FormatVersion\":1}", "", "", "-1" },
                { "{}", "", "", "-1" },
        };
        // Each row gets its own version, so rows do not share cache entries. The 5-hour postpone
        // keeps rows 1 and 2 from asking, while rows 3 and 4 carry a FormatVersion of 1 or none at
        // all.
        for (int i = 0; i < rows.length; i++) {
            String v = "case" + i;
            cache.savePoll(v, new JSONObject(rows[i][0]));
            if (!rows[i][1].isEmpty()) cache.setVoted(v);
            if (!rows[i][2].isEmpty()) cache.saveAnswers(v, new JSONObject(rows[i][2]));
            cache.setPostponeDate(v, Integer.parseInt(rows[i][3]));
            AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
            PolliManager.searchForPoll(host, Constants.CompanyName, Constants.ApplicationName, v, onCompleted);
            // The body text serves as the failure message; no new dialog may appear for any row.
            assertSame(rows[i][0], before, ShadowAlertDialog.getLatestAlertDialog());
            // requestPoll left the count at 1, so row i raises it to i + 2.
            assertEquals(i + 2, completed);
        }
        // Only the unvoted stored answers were sent again
        TestHelper.await(() -> answersReceived().size() > 0);
        // Row 0's answers are already voted and are not resent; row 1's answers, with a = 2, are.
        assertEquals(2, answersReceived().get(0).getJSONObject("body").getInt("a"));
    }

    @Test
    public void pollCacheRowRules() throws Exception {
        requestPoll();
        PollSQLiteHelper cache = PollSQLiteHelper.getInstance();
        // Saving again under an existing version keeps the first body, so the Submit text is
        // unchanged.
        cache.savePoll(version, new JSONObject("{\"Title\":\"other\"}"));
        assertEquals("Send answers", cache.loadPoll(version).Body.getString("Submit"));
        assertNull(cache.loadPoll(version).Answers);

        // Voting or storing answers for an unknown version creates no row.
        cache.setVoted("missing");
        cache.saveAnswers("missing", new JSONObject());
        assertNull(cache.loadPoll("missing"));

        cache.savePoll("fresh", new JSONObject());
        Poll fresh = cache.loadPoll("fresh");
        assertFalse(fresh.Voted);
        // A new row starts unvoted and has no postpone date.
        assertNull(fresh.PostponeDate);

        // The private database field is reached by reflection to plant a row whose body is not
        // JSON; loadPoll returns null for it instead of throwing.
        SQLiteDatabase database = (SQLiteDatabase) TestHelper.getField(PollSQLiteHelper.class, cache, "database");
        database.execSQL("INSERT INTO Polls_example_com_share2translator (Version, Body) VALUES (?, ?)", new Object[] { "bad", "{not json" });
        assertNull(cache.loadPoll("bad"));
    }

    @Test
    public void feedbackFromSettingsIsSent() throws Exception {
        ConfigurationActivity settings = Robolectric.buildActivity(ConfigurationActivity.class).setup().get();
        Preference entry = settings.findPreference("preference_feedback");
        // The whitespace-only text in the middle must not be sent, so only two of the three
        // submissions arrive, in their original order.
        for (String text : new String[] { "Great app", "  ", "Second note" }) {
            // Calls the settings entry's click listener directly, as a tap would.
            entry.getOnPreferenceClickListener().onPreferenceClick(entry);
            ShadowActivity.IntentForResult started = shadowOf(settings).getNextStartedActivityForResult();
            assertEquals(PolliManager.FEEDBACK_ACTIVITY_REQUEST_CODE, started.requestCode);
            FeedbackActivity feedback = Robolectric.buildActivity(FeedbackActivity.class, started.intent).setup().get();
            assertEquals("Tell us what you think", ((TextView) feedback.findViewById(R.id.feedbackTextViewTitle)).getText().toString());
            Button send = (Button) feedback.findViewById(R.id.feedbackButtonSend);
            assertEquals("Send", send.getText().toString());
            ((EditText) feedback.findViewById(R.id.feedbackEditTextFeedback)).setText(text);
            send.performClick();
            assertTrue(feedback.isFinishing());
        }
        // Waits on the user part of the path alone, then checks the full path below.
        TestHelper.await(() -> TestHelper.received("feedback", "/" + user).size() == 2);
        List<JSONObject> received = TestHelper.received("feedback", "/" + Constants.CompanyName + "/" + Constants.ApplicationName + "/" + version + "/" + user);
        assertEquals("Great app", received.get(0).getJSONObject("body").getString("Text"));
        assertEquals("Second note", received.get(1).getJSONObject("body").getString("Text"));
    }

    @Test
    public void failedFeedbackIsStoredThenResentAndDeleted() throws Exception {
        // Starts the feedback screen straight from PolliManager, without going through the
        // settings screen.
        PolliManager.sendFeedbackActivity(host, "Title", "Send", Constants.CompanyName, Constants.ApplicationName, version);
        FeedbackActivity feedback = Robolectric.buildActivity(FeedbackActivity.class, shadowOf(host).getNextStartedActivityForResult().intent).setup().get();
        ((EditText) feedback.findViewById(R.id.feedbackEditTextFeedback)).setText("Sent later");
        TestHelper.offline(true);
        feedback.findViewById(R.id.feedbackButtonSend).performClick();
        // The failed send leaves exactly one stored feedback.
        TestHelper.await(() -> FeedbackSQLiteHelper.getInstance().getFeedbacks().size() == 1);

        TestHelper.offline(false);
        // The next poll check resends the stored feedback and deletes it once the send succeeds.
        searchForPoll();
        TestHelper.await(() -> FeedbackSQLiteHelper.getInstance().getFeedbacks().isEmpty());
        assertEquals("Sent later", TestHelper.received("feedback", "/" + user).get(0).getJSONObject("body").getString("Text"));
        // The same check also fetched the poll; waiting for it lets that request finish inside
        // this test.
        TestHelper.await(() -> PollSQLiteHelper.getInstance().loadPoll(version) != null);
    }

    @Test
    public void feedbackCacheKeys() throws Exception {
        requestPoll();
        FeedbackSQLiteHelper cache = FeedbackSQLiteHelper.getInstance();
        // Keys are row ids as strings, so the first saved feedback is "1" and the second is "2".
        cache.saveFeedback(new JSONObject("{\"Text\":\"one\"}"));
        cache.saveFeedback(new JSONObject("{\"Text\":\"two\"}"));
        SQLiteDatabase database = (SQLiteDatabase) TestHelper.getField(FeedbackSQLiteHelper.class, cache, "database");
        // A row holding invalid JSON is left out of getFeedbacks, which is why only two entries
        // remain.
        database.execSQL("INSERT INTO Feedbacks_example_com_share2translator (Data) VALUES (?)", new Object[] { "{not json" });
        HashMap<String, com.drabefen.polli.cache.Feedback> stored = cache.getFeedbacks();
        assertEquals(2, stored.size());
        assertEquals("one", stored.get("1").Data.getString("Text"));
        // Deleting by key removes only that row.
        cache.deleteFeedback("1");
        assertEquals(1, cache.getFeedbacks().size());
        assertEquals("two", cache.getFeedbacks().get("2").Data.getString("Text"));
    }
}
