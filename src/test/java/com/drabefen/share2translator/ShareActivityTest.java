/*
 * Robolectric tests of the share flow. A share intent aimed at a language's component starts
 * ShareActivity, which rejects bad text with a toast. Otherwise it picks a translator by weight
 * among those that are switched on and handle the language pair. It shows the result in a dialog
 * coloured by status, offering another translation, export to another app, or close. The tests
 * also check the statistics buffer that BIManager keeps in SQLite, and they reach ShareActivity's
 * private methods and fields by reflection to test filtering, weighting and status handling
 * directly.
 */
package com.drabefen.share2translator;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.drabefen.TestHelper;
import com.drabefen.polli.UserIdProvider;
import com.drabefen.polli.cache.PollSQLiteHelper;
import com.drabefen.share2translator.translators.GlosbeTranslator;
import com.drabefen.share2translator.translators.MicrosoftTranslator;
import com.drabefen.share2translator.translators.MyMemoryTranslator;
import com.drabefen.share2translator.translators.PremiumTranslator;
import com.drabefen.share2translator.translators.YandexTranslator;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.*;
import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ShareActivityTest {
    /**
     * The four switch keys; enableOnly writes all of them so that exactly one is true.
     */
    private static final String[] translatorKeys = {
            "preference_translator_glosbe", "preference_translator_mymemory",
            "preference_premium_translator_microsoft", "preference_premium_translator_yandex" };

    private Context context;
    private SharedPreferences preferences;

    @Before
    public void setUp() throws Exception {
        // Caches and the statistics singleton left by an earlier test point at files that test
        // owned.
        TestHelper.resetSingletons();
        context = RuntimeEnvironment.getApplication();
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    private void enableOnly(String key) {
        SharedPreferences.Editor editor = preferences.edit();
        for (String k : translatorKeys) {
            editor.putBoolean(k, k.equals(key));
        }
        // commit writes synchronously, so the activity started next reads the new values.
        editor.commit();
    }

    private ShareActivity share(String language, String text) {
        return Robolectric.buildActivity(ShareActivity.class, TestHelper.share(language, text)).setup().get();
    }

    /** Waits for a translation dialog other than the one shown before. */
    private AlertDialog awaitDialog(final AlertDialog previous) throws InterruptedException {
        // Compares by identity, so the dialog passed as previous is never returned again; with
        // null, any first dialog matches.
        TestHelper.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog() != previous);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        shadowOf(getMainLooper()).idle();
    }

    private static String title(AlertDialog dialog) {
        return shadowOf(dialog).getTitle().toString();
    }

    private static int color(AlertDialog dialog) {
        Spanned message = (Spanned) shadowOf(dialog).getMessage();
        // Masking with 0xFFFFFF drops the alpha byte, so the expected colours are written as six
        // hex digits; only the first span is read.
        return message.getSpans(0, message.length(), ForegroundColorSpan.class)[0].getForegroundColor() & 0xFFFFFF;
    }

    @Test
    public void badTextsGiveTheirToastAndClose() {
        // Null and whitespace count as empty, both a scheme URL and a bare www host count as URLs,
        // six words are too many, and a single 51-letter word is too long.
        Object[][] cases = {
                { null, R.string.bad_text_empty },
                { " \n ", R.string.bad_text_empty },
                { "https://example.org/page", R.string.bad_text_url },
                { "www.example.org", R.string.bad_text_url },
                { "one two three four five six", R.string.bad_text_many_words },
                { "abcdefghijklmnopqrstuvwxyzabcdefghijklmnopqrstuvwxy", R.string.bad_text_too_long },
        };
        for (Object[] c : cases) {
            // Each case starts a fresh activity, which shows its toast and finishes without
            // showing any dialog.
            ShareActivity activity = share("fr", (String) c[0]);
            assertEquals(context.getString((Integer) c[1]), ShadowToast.getTextOfLatestToast());
            assertTrue(activity.isFinishing());
        }
    }

    @Test
    public void eachServiceTranslatesAKnownWord() throws Exception {
        String[][] expected = {
                { "Glosbe", "hello, good morning" }, { "MyMemory", "hello" },
                { "Microsoft translator", "hello" }, { "Yandex translate", "hello" } };
        AlertDialog dialog = null;
        for (int i = 0; i < translatorKeys.length; i++) {
            enableOnly(translatorKeys[i]);
            // The surrounding spaces are trimmed before translating, as the title showing bonjour
            // alone confirms.
            share("fr", "  bonjour ");
            // Each round waits for a dialog other than the one from the round before.
            dialog = awaitDialog(dialog);
            assertEquals(expected[i][0] + ": bonjour", title(dialog));
            assertEquals(expected[i][1], shadowOf(dialog).getMessage().toString());
            assertEquals(0xF2F2F2, color(dialog));
        }
    }

    @Test
    public void unknownWordWalksThroughEveryServiceThenCloses() throws Exception {
        ShareActivity activity = share("fr", "zzzz");
        Set<String> services = new HashSet<>();
        AlertDialog dialog = null;
        // Negative asks for another translation, and NotFound excludes the service that gave it.
        // Four clicks therefore visit each service once, in weighted random order, which is why a
        // set is compared.
        for (int i = 0; i < 4; i++) {
            dialog = awaitDialog(dialog);
            assertEquals("no translation found", shadowOf(dialog).getMessage().toString());
            assertEquals(0xEDE900, color(dialog));
            services.add(title(dialog));
            click(dialog, AlertDialog.BUTTON_NEGATIVE);
        }
        assertEquals(new HashSet<>(Arrays.asList("Glosbe: zzzz", "MyMemory: zzzz", "Microsoft translator: zzzz", "Yandex translate: zzzz")), services);
        // With every service excluded, the activity shows the all-not-found toast and finishes.
        assertEquals(context.getString(R.string.dialog_translation_not_found_for_all), ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
        // The poll check ran: it requested the poll, which is then cached
        TestHelper.await(() -> PollSQLiteHelper.getInstance().loadPoll(Constants.ApplicationVersion) != null);
    }

    @Test
    public void anotherTranslationAsksADifferentService() throws Exception {
        share("fr", "bonjour");
        AlertDialog first = awaitDialog(null);
        // The second dialog must come from a different service than the first, although both
        // succeed.
        click(first, AlertDialog.BUTTON_NEGATIVE);
        AlertDialog second = awaitDialog(first);
        assertNotEquals(title(first), title(second));
        assertEquals(0xF2F2F2, color(second));
    }

    @Test
    public void refusedLanguagePairShowsErrorAndExcludesTheService() throws Exception {
        enableOnly("preference_premium_translator_microsoft");
        ShareActivity activity = share("tlh", "Qapla");
        AlertDialog dialog = awaitDialog(null);
        // Only one service is on, and it reports the refused pair tlh-en as an Error. That
        // excludes it, so the next Negative finds no service left.
        assertEquals("language pair not supported: tlh-en", shadowOf(dialog).getMessage().toString());
        assertEquals(0xFF000D, color(dialog));
        click(dialog, AlertDialog.BUTTON_NEGATIVE);
        assertEquals(context.getString(R.string.dialog_translation_not_found_for_all), ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
        TestHelper.await(() -> PollSQLiteHelper.getInstance().loadPoll(Constants.ApplicationVersion) != null);
    }

    @Test
    public void addToAnkiDroidSharesOriginalAndTranslation() throws Exception {
        enableOnly("preference_translator_glosbe");
        preferences.edit().putBoolean("preference_integrations_ankidroid", true).commit();
        // Registers an activity that accepts ACTION_SEND with text/plain, so that the neutral
        // button has a target; that button sends the original as subject and the translation as
        // text.
        ComponentName anki = new ComponentName("com.ichi2.anki", "com.ichi2.anki.IntentHandler");
        shadowOf(context.getPackageManager()).addActivityIfNotPresent(anki);
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataType("text/plain");
        shadowOf(context.getPackageManager()).addIntentFilterForActivity(anki, filter);

        ShareActivity activity = share("fr", "bonjour");
        click(awaitDialog(null), AlertDialog.BUTTON_NEUTRAL);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, started.getAction());
        assertEquals("bonjour", started.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("hello, good morning", started.getStringExtra(Intent.EXTRA_TEXT));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void closeRunsThePollCheckAndCloses() throws Exception {
        enableOnly("preference_translator_mymemory");
        ShareActivity activity = share("es", "hola");
        // Positive closes both the dialog and the activity, and the poll check still runs.
        click(awaitDialog(null), AlertDialog.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());
        TestHelper.await(() -> PollSQLiteHelper.getInstance().loadPoll(Constants.ApplicationVersion) != null);
        // The app's own poll (Constants' company, application and version) was cached
        assertFalse(PollSQLiteHelper.getInstance().loadPoll(Constants.ApplicationVersion).Voted);
    }

    /** The events of the statistics buffer, which holds at most one row; null when it is empty. */
    private static JSONArray bufferedEvents() throws Exception {
        // A second row would break the one-row rule asserted here.
        Cursor cursor = database().rawQuery("SELECT Data FROM BI_share2translator", null);
        assertTrue(cursor.getCount() <= 1);
        return cursor.moveToFirst() ? new JSONObject(cursor.getString(0)).getJSONArray("events") : null;
    }

    private static SQLiteDatabase database() throws Exception {
        // Reads BIManager's static instance, then that instance's private database field.
        return (SQLiteDatabase) TestHelper.getField(BIManager.class, TestHelper.getField(BIManager.class, null, "instance"), "database");
    }

    @Test
    public void eachResultAddsAnEventAndADueBatchIsSent() throws Exception {
        enableOnly("preference_translator_glosbe");
        share("fr", "bonjour");
        AlertDialog dialog = awaitDialog(null);
        final String user = UserIdProvider.id(context);
        JSONObject event = bufferedEvents().getJSONObject(0);
        assertEquals("fr", event.getString("language_from"));
        assertEquals("en", event.getString("language_to"));
        // bonjour has 7 characters and 1 word; the translated size is the length of the first
        // service's reply.
        assertEquals(7, event.getInt("original_text_size"));
        assertEquals(1, event.getInt("original_text_words_count"));
        assertEquals("hello, good morning".length(), event.getInt("translated_text_size"));
        assertEquals("OK", event.getString("status"));
        assertEquals("Glosbe", event.getString("service"));
        assertEquals(user, event.getString("user"));
        assertTrue(event.has("execution_time") && event.has("timestamp"));
        // The premium translators name the same user
        Method headers = PremiumTranslator.class.getDeclaredMethod("getHeaders");
        headers.setAccessible(true);
        assertEquals(user, ((Map<?, ?>) headers.invoke(new YandexTranslator(context))).get("X-USER-NAME"));

        // Backdating InsertDate by 43200001 ms makes the buffered row old enough that the next
        // event sends the whole batch and empties the buffer.
        database().execSQL("UPDATE BI_share2translator SET InsertDate = ?", new Object[] { System.currentTimeMillis() - 43200001L });
        share("fr", "bonjour");
        awaitDialog(dialog);
        assertNull(bufferedEvents());
        TestHelper.await(() -> TestHelper.received("stats", "/v1/share2translator").stream()
                .anyMatch(r -> r.toString().contains(user)));
        for (JSONObject batch : TestHelper.received("stats", "/v1/share2translator")) {
            if (batch.toString().contains(user)) {
                // The batch holds both events: the one from the first share and the one from the
                // second.
                assertEquals(2, batch.getJSONObject("body").getJSONArray("events").length());
            }
        }
    }

    @Test
    public void statisticsBufferKeepsOneRowAndResetsOnBadData() throws Exception {
        // A manager created directly, with its own user name.
        BIManager manager = BIManager.getInstance(context, "share2translator", "someone");
        manager.addEvent(new JSONObject().put("n", 1));
        manager.addEvent(new JSONObject().put("n", 2));
        assertEquals(2, bufferedEvents().length());

        // A second row breaks the one-row rule, so the next addEvent drops the buffer and starts
        // again with only event 3.
        database().execSQL("INSERT INTO BI_share2translator (Data, InsertDate) VALUES (?, ?)", new Object[] { "{\"events\":[]}", 1 });
        manager.addEvent(new JSONObject().put("n", 3));
        assertEquals(1, bufferedEvents().length());
        assertEquals(3, bufferedEvents().getJSONObject(0).getInt("n"));

        // Invalid JSON in the row makes addEvent clear the buffer, so even event 4 is not kept.
        database().execSQL("UPDATE BI_share2translator SET Data = ?", new Object[] { "not json" });
        manager.addEvent(new JSONObject().put("n", 4));
        assertNull(bufferedEvents());
    }

    private Object call(Object target, String name, Object... args) throws Exception {
        // Takes the first declared method with that name, with no overload matching, so the names
        // used must be unique in ShareActivity.
        for (Method method : ShareActivity.class.getDeclaredMethods()) {
            if (method.getName().equals(name)) {
                method.setAccessible(true);
                return method.invoke(target, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    private String translatorsFor(ShareActivity activity, String from, String to) throws Exception {
        // initTranslators fills the private translators list for the pair, and the class names are
        // read back in list order.
        call(activity, "initTranslators", from, to);
        StringBuilder names = new StringBuilder();
        for (Object translator : (List<?>) TestHelper.getField(ShareActivity.class, activity, "translators")) {
            names.append(translator.getClass().getSimpleName()).append(' ');
        }
        return names.toString().trim();
    }

    @Test
    public void translatorsAreFilteredByBothLanguages() throws Exception {
        ShareActivity activity = Robolectric.buildActivity(ShareActivity.class, new Intent()).setup().get();
        // Only the premium services handle auto-detect, hi as target drops Yandex, tlh keeps
        // Glosbe and Microsoft, and la drops Microsoft. With only MyMemory switched on, it alone
        // is left.
        assertEquals("MicrosoftTranslator YandexTranslator", translatorsFor(activity, "_auto_detect_", "en"));
        assertEquals("GlosbeTranslator MyMemoryTranslator MicrosoftTranslator", translatorsFor(activity, "fr", "hi"));
        assertEquals("GlosbeTranslator MicrosoftTranslator", translatorsFor(activity, "tlh", "en"));
        assertEquals("GlosbeTranslator MyMemoryTranslator YandexTranslator", translatorsFor(activity, "la", "en"));
        enableOnly("preference_translator_mymemory");
        assertEquals("MyMemoryTranslator", translatorsFor(activity, "fr", "en"));
    }

    @Test
    public void pickIsWeightedAndSkipsExcludedServices() throws Exception {
        ShareActivity activity = Robolectric.buildActivity(ShareActivity.class, new Intent()).setup().get();
        translatorsFor(activity, "fr", "en");
        Map<String, Integer> picks = new HashMap<>();
        // 3200 picks with weights 100, 100, 20 and 100 give about 200 for MicrosoftTranslator and
        // 1000 for GlosbeTranslator; the bounds leave room for random spread.
        for (int i = 0; i < 3200; i++) {
            picks.merge(call(activity, "getNextTranslator", new HashSet<Class>()).getClass().getSimpleName(), 1, Integer::sum);
        }
        // Weights 100, 100, 20 and 100 out of 320
        assertTrue(picks.toString(), picks.get("MicrosoftTranslator") > 120 && picks.get("MicrosoftTranslator") < 280);
        assertTrue(picks.toString(), picks.get("GlosbeTranslator") > 850 && picks.get("GlosbeTranslator") < 1150);

        HashSet<Class> excluded = new HashSet<Class>(Arrays.asList(GlosbeTranslator.class, MyMemoryTranslator.class, YandexTranslator.class));
        assertEquals(MicrosoftTranslator.class, call(activity, "getNextTranslator", excluded).getClass());
        excluded.add(MicrosoftTranslator.class);
        // With every service excluded there is nothing to pick, and null is returned.
        assertNull(call(activity, "getNextTranslator", excluded));

        // Premium translators held to 5% of the weight: others are scaled by coef, premium ones are not
        TestHelper.setField(ShareActivity.class, null, "premiumTranslatorsWeight", 5);
        try {
            translatorsFor(activity, "fr", "en");
            // Premium weights are 20 + 100 = 120 and the others 100 + 100 = 200, so coef = 95 ×
            // 120 / (5 × 200) = 11.4. Glosbe's 100 then becomes 1140 while the premium weights
            // stay as they are, giving 120 of 2400, or 5%.
            assertEquals(95.0 * 120 / (5 * 200), (Double) TestHelper.getField(ShareActivity.class, activity, "coef"), 1e-9);
            assertEquals(1140, call(activity, "getWeight", new GlosbeTranslator(context)));
            assertEquals(20, call(activity, "getWeight", new MicrosoftTranslator(context)));
            assertEquals(100, call(activity, "getWeight", new YandexTranslator(context)));
        } finally {
            TestHelper.setField(ShareActivity.class, null, "premiumTranslatorsWeight", 100);
        }
    }

    @Test
    public void statusSetsColourAndExclusion() throws Exception {
        ShareActivity activity = Robolectric.buildActivity(ShareActivity.class, new Intent()).setup().get();
        Class statusType = Class.forName(ShareActivity.class.getName() + "$TranslationStatus");
        // Each status with its expected colour and whether it excludes the service: only NotFound
        // and Error exclude, and TransientError shares Error's colour but leaves the service
        // eligible.
        Object[][] cases = { { "OK", 0xF2F2F2, false }, { "NotFound", 0xEDE900, true }, { "Error", 0xFF000D, true }, { "TransientError", 0xFF000D, false } };
        for (Object[] c : cases) {
            HashSet<Class> excluded = new HashSet<>();
            // Invoked reflectively with a fresh excluded set for each case, so exclusions do not
            // carry over between cases.
            call(activity, "showTranslation", activity, "word", "text", new GlosbeTranslator(context),
                    Enum.valueOf(statusType, (String) c[0]), "fr", "en", excluded);
            assertEquals((String) c[0], c[1], color(ShadowAlertDialog.getLatestAlertDialog()));
            assertEquals((String) c[0], c[2], excluded.contains(GlosbeTranslator.class));
        }
    }
}
