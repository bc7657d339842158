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

import com.drabefen.TestHelper;
import com.drabefen.polli.cache.PollSQLiteHelper;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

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
    private static final String[] translatorKeys = {
            "preference_translator_glosbe", "preference_translator_mymemory",
            "preference_premium_translator_microsoft", "preference_premium_translator_yandex" };

    private Context context;
    private SharedPreferences preferences;

    @Before
    public void setUp() throws Exception {
        TestHelper.resetSingletons();
        context = RuntimeEnvironment.getApplication();
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    private void enableOnly(String key) {
        SharedPreferences.Editor editor = preferences.edit();
        for (String k : translatorKeys) {
            editor.putBoolean(k, k.equals(key));
        }
        editor.commit();
    }

    private ShareActivity share(String language, String text) {
        return Robolectric.buildActivity(ShareActivity.class, TestHelper.share(language, text)).setup().get();
    }

    /** Waits for a translation dialog other than the one shown before. */
    private AlertDialog awaitDialog(final AlertDialog previous) throws InterruptedException {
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
        return message.getSpans(0, message.length(), ForegroundColorSpan.class)[0].getForegroundColor() & 0xFFFFFF;
    }

    @Test
    public void badTextsGiveTheirToastAndClose() {
        Object[][] cases = {
                { null, R.string.bad_text_empty },
                { " \n ", R.string.bad_text_empty },
                { "https://example.org/page", R.string.bad_text_url },
                { "www.example.org", R.string.bad_text_url },
                { "one two three four five six", R.string.bad_text_many_words },
                { "abcdefghijklmnopqrstuvwxyzabcdefghijklmnopqrstuvwxy", R.string.bad_text_too_long },
        };
        for (Object[] c : cases) {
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
            share("fr", "  bonjour ");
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
        for (int i = 0; i < 4; i++) {
            dialog = awaitDialog(dialog);
            assertEquals("no translation found", shadowOf(dialog).getMessage().toString());
            assertEquals(0xEDE900, color(dialog));
            services.add(title(dialog));
            click(dialog, AlertDialog.BUTTON_NEGATIVE);
        }
        assertEquals(new HashSet<>(Arrays.asList("Glosbe: zzzz", "MyMemory: zzzz", "Microsoft translator: zzzz", "Yandex translate: zzzz")), services);
        assertEquals(context.getString(R.string.dialog_translation_not_found_for_all), ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
        // The poll check ran: it requested the poll, which is then cached
        TestHelper.await(() -> PollSQLiteHelper.getInstance().loadPoll(Constants.ApplicationVersion) != null);
    }

    @Test
    public void anotherTranslationAsksADifferentService() throws Exception {
        share("fr", "bonjour");
        AlertDialog first = awaitDialog(null);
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
        click(awaitDialog(null), AlertDialog.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());
        TestHelper.await(() -> PollSQLiteHelper.getInstance().loadPoll(Constants.ApplicationVersion) != null);
    }
}
