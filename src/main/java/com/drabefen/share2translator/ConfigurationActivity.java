/*
 * Settings screen built from the preferences XML that reacts to every preference change.
 * Translator checkboxes are guarded so at least one stays on, and enabling one warns when it
 * cannot handle an enabled language module. Module checkboxes enable or disable a matching app
 * component by class name and warn when some translators lack that language. setupButtons attaches
 * click actions to four preferences (help, a limitations dialog, feedback and the store rating
 * page) and must run again whenever the screen is rebuilt.
 */
package com.drabefen.share2translator;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.widget.Toast;

import com.drabefen.polli.PolliManager;
import com.drabefen.share2translator.activities.HelpActivity;
import com.drabefen.share2translator.translators.BaseTranslator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ConfigurationActivity extends PreferenceActivity implements
        SharedPreferences.OnSharedPreferenceChangeListener
{
    /**
     * Prefix of the module checkbox keys; the rest of each key names a component class.
     */
    private static final String modulesPrefix = "preference_modules_";

    /**
     * Keys with either prefix belong to the translator enable checkboxes.
     */
    private static final String baseTranslatorPrefix = "preference_translator_",
            premiumTranslatorPrefix = "preference_premium_translator_";

    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
        // The listener stays registered until onDestroy, so every later preference change on this
        // screen reaches onSharedPreferenceChanged.
        getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);

        setupButtons(this);
    }

    @SuppressWarnings("deprecation")
    @Override
    protected void onDestroy()
    {
        getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
        super.onDestroy();
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
    {
        if (key.startsWith(premiumTranslatorPrefix) || key.startsWith(baseTranslatorPrefix))
        {
            final String[] translatorCheckboxKeys =
            {
                baseTranslatorPrefix + "glosbe",
                baseTranslatorPrefix + "mymemory",
                premiumTranslatorPrefix + "microsoft",
                premiumTranslatorPrefix + "yandex"
            };

            // Each checkbox counts as enabled when it is unset (default true), so only explicit
            // false values can turn every translator off.
            boolean isCheck = false;
            for (String checkBoxKey : translatorCheckboxKeys)
                isCheck |= sharedPreferences.getBoolean(checkBoxKey, true);

            // At least one translator must stay enabled: revert the change and reload the screen
            if (!isCheck)
            {
                final SharedPreferences.Editor editor = sharedPreferences.edit();

                // commit writes synchronously, so the screen rebuilt below already reads the
                // reverted true value.
                editor.putBoolean(key, true);
                editor.commit();

                // Rebuilding the hierarchy refreshes the checkbox that was just unchecked. The new
                // Preference objects have no click listeners, so setupButtons runs again.
                setPreferenceScreen(null);
                addPreferencesFromResource(R.xml.preferences);
                setupButtons(this);

                Toast.makeText(getApplicationContext(), R.string.info_disabled_all_translators, Toast.LENGTH_LONG).show();
            }
            else
            if (sharedPreferences.getBoolean(key, true))
            {
                // Only a translator that was just turned on is checked against the enabled
                // language modules; turning one off needs no warning.
                checkNotSupportedTranslator(key, sharedPreferences);
            }
        }

        if (key.startsWith(modulesPrefix))
        {
            boolean isEnabled = sharedPreferences.getBoolean(key, false);
            // The suffix after the prefix is used as a class name in this package, so key
            // "preference_modules_X" targets component <package>.X.
            ComponentName componentName = new ComponentName(this, getPackageName() + "." + key.substring(modulesPrefix.length()));
            // DONT_KILL_APP applies the component change without stopping the running app, so this
            // screen stays open.
            getPackageManager().setComponentEnabledSetting(componentName, isEnabled ?
                            PackageManager.COMPONENT_ENABLED_STATE_ENABLED :
                            PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                    PackageManager.DONT_KILL_APP);
            // Only a module that was just enabled is checked for translators lacking that
            // language.
            if (isEnabled)
                checkNotSupportedLanguage(key.substring(modulesPrefix.length()));
        }
    }

    /**
     * Shows a toast listing the display names of enabled language modules that the given
     * translator does not support. For example, if the translator lacks key K and module K is
     * checked, the toast lists one name. It returns silently when the translator supports every
     * language or no enabled module is affected.
     */
    private void checkNotSupportedTranslator(String translatorKey, SharedPreferences sharedPreferences)
    {
        BaseTranslator translator = BaseTranslator.getTranslator(translatorKey, this);
        List<String> translatorNotSupportedLanguages = translator.getNotSupportedLanguages();
        if (translatorNotSupportedLanguages.size() == 0) return;

        List<String> languageKeys = getAllLanguageKeys();
        List<String> languages = getAllLanguageNames();

        List<String> notSupportedLanguages = new ArrayList<String>();
        // Keys and names are parallel lists, so index i picks the display name for key i.
        for (int i = 0; i < languageKeys.size(); i++)
        {
            String key = languageKeys.get(i);
            boolean isCheck = sharedPreferences.getBoolean(modulesPrefix + key, false);
            if (isCheck && translatorNotSupportedLanguages.contains(key))
                notSupportedLanguages.add(languages.get(i));
        }

        if (notSupportedLanguages.size() == 0) return;
        String message = getResources().getString(R.string.info_not_supported_translator, translator.getServiceName(), TextUtils.join(", ", notSupportedLanguages));
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }

    /**
     * Collects the service names of every translator whose unsupported list contains the language
     * key, then shows them with that language's display name.
     */
    private void checkNotSupportedLanguage(String language)
    {
        List<BaseTranslator> translators = BaseTranslator.getTranslators(this);
        List<String> notSupportedTranslators = new ArrayList<String>();

        for (BaseTranslator translator : translators)
            if (translator.getNotSupportedLanguages().contains(language))
                notSupportedTranslators.add(translator.getServiceName());
        if (notSupportedTranslators.size() == 0) return;

        List<String> languageKeys = getAllLanguageKeys();
        List<String> languages = getAllLanguageNames();

        int index = -1;
        // Finds the key's position so its display name can be taken from the parallel names list.
        for (int i = 0; i < languageKeys.size(); i++)
            if (language.equals(languageKeys.get(i)))
            {
                index = i;
                break;
            }

        String message = getResources().getString(R.string.info_not_supported_language, languages.get(index), TextUtils.join(", ", notSupportedTranslators));
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }

    @SuppressWarnings("deprecation")
    private void setupButtons(final Activity activity)
    {
        // Each of these four preferences has to exist in the XML, because the findPreference
        // results are used without a null check.
        Preference help = findPreference(getString(R.string.key_preference_help));
        help.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
        {
            @Override
            public boolean onPreferenceClick(Preference preference)
            {
                Intent intent = new Intent(ConfigurationActivity.this, HelpActivity.class);
                startActivity(intent);
                return true;
            }
        });

        Preference limitations = findPreference(getString(R.string.key_preference_limitations));
        limitations.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
        {
            @Override
            public boolean onPreferenceClick(Preference preference)
            {
                // The passed activity is used to inflate the layout and build the dialog, so the
                // dialog is shown over this screen.
                LayoutInflater inflater = activity.getLayoutInflater();

                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setView(inflater.inflate(R.layout.layout_limitations, null))
                        .setTitle(R.string.dialog_limitations_title)
                        .setPositiveButton(R.string.dialog_close, new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int id)
                            {
                                dialog.dismiss();
                            }
                        })
                        .create().show();
                return true;
            }
        });

        Preference feedback = findPreference(getString(R.string.key_preference_feedback));
        feedback.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
        {
            @Override
            public boolean onPreferenceClick(Preference preference)
            {
                // Opens the feedback screen with localized title and button text, plus the app
                // identity values from Constants.
                PolliManager.sendFeedbackActivity(activity,
                        getResources().getString(R.string.feedback_title),
                        getResources().getString(R.string.feedback_send_button),
                        Constants.CompanyName,
                        Constants.ApplicationName,
                        Constants.ApplicationVersion);
                return true;
            }
        });

        Preference rate = findPreference(getString(R.string.key_preference_rate));
        rate.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
        {
            @Override
            public boolean onPreferenceClick(Preference preference)
            {
                // Opens the app's store listing through the market URI scheme.
                Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse("market://details?id=com.example.share2translator"));
                startActivity(intent);
                return true;
            }
        });
    }

    /**
     * Returns the language keys from resources with the auto-detect key appended last. It has to
     * match getAllLanguageNames in length and order so that indices line up.
     */
    private List<String> getAllLanguageKeys()
    {
        String[] languageKeys = getResources().getStringArray(R.array.native_languages_keys);
        List<String> list = new ArrayList<String>(Arrays.asList(languageKeys));
        list.add(BaseTranslator.autoDetectKey);
        return list;
    }

    /**
     * Returns display names that match getAllLanguageKeys entry for entry, with the auto-detect
     * label appended last.
     */
    private List<String> getAllLanguageNames()
    {
        String[] languages = getResources().getStringArray(R.array.native_languages);
        List<String> list = new ArrayList<String>(Arrays.asList(languages));
        list.add(getResources().getString(R.string.preference_modules__auto_detect_));
        return list;
    }
}
