/*
 * Robolectric tests of the settings screen. They check that every expected entry exists and that
 * the translator switches refuse to leave none on. They check the warnings about enabled source
 * languages a translator lacks, and that each language module turns its share entry component on
 * or off. They also check that the help, limitations and rate entries open their screen, dialog or
 * market page. Switches are changed through their CheckBoxPreference, and clicks go through each
 * entry's own click listener.
 */
package com.drabefen.share2translator;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.widget.TextView;

import com.drabefen.share2translator.activities.HelpActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@SuppressWarnings("deprecation")
public class ConfigurationActivityTest {
    private Context context;
    private ConfigurationActivity activity;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        activity = Robolectric.buildActivity(ConfigurationActivity.class).setup().get();
    }

    /**
     * Goes through the preference object, as a tap on the checkbox would, rather than writing the
     * stored flag.
     */
    private void setChecked(String key, boolean checked) {
        ((CheckBoxPreference) activity.findPreference(key)).setChecked(checked);
    }

    private Intent click(String key) {
        Preference preference = activity.findPreference(key);
        // Runs the listener directly and returns the next started activity, which is null when the
        // entry starts none.
        preference.getOnPreferenceClickListener().onPreferenceClick(preference);
        return shadowOf(activity).getNextStartedActivity();
    }

    private int aliasState(String language) {
        // A language's share entry is a component named after its code in the app package; for
        // example, la maps to com.drabefen.share2translator.la.
        return context.getPackageManager().getComponentEnabledSetting(
                new ComponentName(context, "com.drabefen.share2translator." + language));
    }

    @Test
    public void launcherOpensSettingsWithEveryEntry() {
        // The launcher intent must resolve to ConfigurationActivity, so the app opens on its
        // settings.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        assertEquals(ConfigurationActivity.class.getName(), launch.getComponent().getClassName());
        for (String key : new String[] { "preference_translator_glosbe", "preference_translator_mymemory",
                "preference_premium_translator_microsoft", "preference_premium_translator_yandex",
                "preference_modules__auto_detect_", "preference_native_language", "preference_slow_internet_connection",
                "preference_integrations_ankidroid", "preference_help", "preference_limitations", "preference_feedback", "preference_rate" }) {
            assertNotNull(key, activity.findPreference(key));
        }
        // One module entry per native language key, named preference_modules_ plus the key.
        for (String language : context.getResources().getStringArray(R.array.native_languages_keys)) {
            assertNotNull(language, activity.findPreference("preference_modules_" + language));
        }
    }

    @Test
    public void lastTranslatorCannotBeTurnedOff() {
        // Switching off one by one leaves yandex as the last one on. Turning it off is refused
        // with a toast and it stays checked, while microsoft, switched off before it, stays off.
        setChecked("preference_translator_glosbe", false);
        setChecked("preference_translator_mymemory", false);
        setChecked("preference_premium_translator_microsoft", false);
        setChecked("preference_premium_translator_yandex", false);
        assertEquals(context.getString(R.string.info_disabled_all_translators), ShadowToast.getTextOfLatestToast());
        assertTrue(((CheckBoxPreference) activity.findPreference("preference_premium_translator_yandex")).isChecked());
        assertFalse(((CheckBoxPreference) activity.findPreference("preference_premium_translator_microsoft")).isChecked());
        // Other entries still work after the refusal.
        assertEquals(HelpActivity.class.getName(), click("preference_help").getComponent().getClassName());
    }

    @Test
    public void translatorTurnedOnNamesEnabledLanguagesItLacks() {
        // Yandex goes off first so that the later switch counts as turning it on.
        setChecked("preference_premium_translator_yandex", false);
        setChecked("preference_modules_hi", true);
        setChecked("preference_modules_fr", true);
        setChecked("preference_modules_yi", true);
        ShadowToast.reset();
        setChecked("preference_premium_translator_yandex", true);
        // Of the three enabled modules, fr is supported and left out; hi and yi are named by their
        // display names, in that order.
        assertEquals("Yandex translate does not support: Hindi, Yiddish", ShadowToast.getTextOfLatestToast());

        ShadowToast.reset();
        setChecked("preference_translator_glosbe", false);
        // Glosbe lacks none of the enabled languages, so turning it on shows no toast.
        setChecked("preference_translator_glosbe", true);
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void languageModuleSwitchesItsShareEntry() {
        // Before anything is touched, the component has its default state.
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DEFAULT, aliasState("la"));
        setChecked("preference_modules_la", true);
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, aliasState("la"));
        // Enabling Latin warns which enabled translator cannot handle it.
        assertEquals("Latin is not supported by: Microsoft translator", ShadowToast.getTextOfLatestToast());

        setChecked("preference_modules__auto_detect_", true);
        assertEquals("Auto detect is not supported by: Glosbe, MyMemory", ShadowToast.getTextOfLatestToast());

        setChecked("preference_modules_la", false);
        // Turning the module off sets an explicit disabled state rather than going back to the
        // default.
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, aliasState("la"));
    }

    @Test
    public void helpOpensHelpActivity() {
        Intent intent = click("preference_help");
        assertEquals(HelpActivity.class.getName(), intent.getComponent().getClassName());
        Robolectric.buildActivity(HelpActivity.class, intent).setup();
    }

    @Test
    public void limitationsShowsItsDialog() {
        click("preference_limitations");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(context.getString(R.string.dialog_limitations_title), shadowOf(dialog).getTitle().toString());
        // The dialog's custom view is a TextView holding the limitations text.
        assertEquals(context.getString(R.string.limitations_text), ((TextView) shadowOf(dialog).getView()).getText().toString());
    }

    @Test
    public void rateOpensTheMarket() {
        // The rate entry opens an ACTION_VIEW intent whose data is a market details URI.
        Intent intent = click("preference_rate");
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("market://details?id=com.example.share2translator", intent.getDataString());
    }
}
