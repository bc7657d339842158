/*
 * Handles a plain-text share: it checks the text, translates it with a randomly chosen service
 * that supports both languages, and shows the result in a dialog. The source language comes from
 * the class name of the component that received the intent, and the target language comes from
 * preferences. Each response is logged as an analytics event and then shown. The retry buttons
 * call requestTranslation again with the same set of excluded translator classes, and that set
 * grows as services fail or are set aside. Once no translator is left, or the user closes the
 * dialog, a poll search runs and close() stops the queue and finishes the activity.
 */
package com.drabefen.share2translator;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.ShareCompat;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.widget.Toast;

import com.android.volley.RequestQueue;
import com.drabefen.polli.Callback;
import com.drabefen.polli.PolliManager;
import com.drabefen.polli.UserIdProvider;
import com.drabefen.share2translator.translators.BaseTranslator;
import com.drabefen.share2translator.translators.PremiumTranslator;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

public class ShareActivity extends Activity {
    /**
     * Volley queue for the current attempt only; each request replaces it, and close() stops
     * whichever one is current.
     */
    private RequestQueue queue;
    /**
     * Translators that support both languages; initTranslators must fill this before
     * getNextTranslator reads it.
     */
    private ArrayList<BaseTranslator> translators;
    /**
     * Multiplier applied by getWeight to non-premium weights; initTotalWeight recomputes it
     * whenever the list changes.
     */
    private double coef;
    /**
     * Percentage of the total weight meant for premium translators; it feeds the numerator (100
     * minus this) in initTotalWeight.
     */
    private static int premiumTranslatorsWeight = 100;
    private static final Random rand = new Random();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("drabefen.share2translator", "[ShareActivity] Created");

        // Premium requests send this id as a header, so it is set before any translation can
        // start.
        PremiumTranslator.setUserName(UserIdProvider.id(this));

        // Only ACTION_SEND intents of type text/plain lead to a translation; other intents are
        // ignored.
        process(getIntent());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The poll activity started through PolliManager reports back with this code, and its
        // result ends the activity whatever resultCode it carries.
        if (requestCode == PolliManager.POLL_ACTIVITY_REQUEST_CODE) {
            close();
        }
    }

    private void close() {
        // The queue is still null when invalid text closes the activity before any request was
        // made.
        if (queue != null) {
            queue.stop();
        }

        finish();
    }

    private void process(Intent intent) {
        String action = intent.getAction();
        String type = intent.getType();
        if (Intent.ACTION_SEND.equals(action) && type != null && "text/plain".equals(type)) {
            handleSendText(intent);
        }
    }

    private void initTranslators(String languageFrom, String languageTo) {
        // Only the translators switched on in preferences are returned, in the fixed key order of
        // getTranslators.
        ArrayList<BaseTranslator> enabledTranslators = BaseTranslator.getTranslators(this);

        ArrayList<BaseTranslator> filteredTranslators = new ArrayList<>();
        for (BaseTranslator t : enabledTranslators) {
            List<String> notSupportedLanguages = t.getNotSupportedLanguages();
            // A translator is dropped if either language is on its list; for example, an
            // auto-detect source removes GlosbeTranslator and MyMemoryTranslator, because both
            // list that key.
            if (!notSupportedLanguages.contains(languageFrom) && !notSupportedLanguages.contains(languageTo)) {
                filteredTranslators.add(t);
            }
        }

        translators = filteredTranslators;
        initTotalWeight();
    }

    private void initTotalWeight() {
        int baseWeight = 0;
        int premiumWeight = 0;
        for (BaseTranslator t : translators) {
            if (t instanceof PremiumTranslator) {
                premiumWeight += t.getWeight();
            } else {
                baseWeight += t.getWeight();
            }
        }

        // Scale factor for non-premium weights so premium translators keep their share; never below 1
        coef = (100.0 - premiumTranslatorsWeight) * premiumWeight / (premiumTranslatorsWeight * baseWeight);
        // With premiumTranslatorsWeight at 100 the numerator is zero, so coef comes out as 0 and
        // is raised to 1 here, which leaves non-premium weights unchanged.
        if (coef <= 1) {
            coef = 1;
        }
    }

    private void handleSendText(Intent intent) {
        // A missing extra and a text that is blank after trimming show the same toast.
        if(intent.getStringExtra(Intent.EXTRA_TEXT) == null) {
            Log.i("drabefen.share2translator", "[ShareActivity] Text is null");
            Toast.makeText(getApplicationContext(), R.string.bad_text_empty, Toast.LENGTH_LONG).show();
            close();
        } else {
            // Runs of whitespace collapse to single spaces so that split(" ") below counts words;
            // for example, "  big\n  dog " becomes "big dog", which is 2 words.
            final String textToTranslate = intent.getStringExtra(Intent.EXTRA_TEXT).trim().replaceAll("\\s+", " ");
            if (textToTranslate.isEmpty()) {
                Log.i("drabefen.share2translator", "[ShareActivity] Text is empty");
                Toast.makeText(getApplicationContext(), R.string.bad_text_empty, Toast.LENGTH_LONG).show();
                close();
            } else if (textToTranslate.startsWith("http://") || textToTranslate.startsWith("https://") || textToTranslate.startsWith("www.")) {
                Log.i("drabefen.share2translator", "[ShareActivity] Text is url: " + textToTranslate);
                Toast.makeText(getApplicationContext(), R.string.bad_text_url, Toast.LENGTH_LONG).show();
                close();
            } else {
                int wordsCount = textToTranslate.split(" ").length;
                // Words are checked before length, so "a b c d e f" is rejected for its 6 words
                // even though it has only 11 characters.
                if (wordsCount > 5) {
                    Log.i("drabefen.share2translator", "[ShareActivity] Text has too many words: " + wordsCount);
                    Toast.makeText(getApplicationContext(), R.string.bad_text_many_words, Toast.LENGTH_LONG).show();
                    close();
                } else if (textToTranslate.length() > 50) {
                    Log.i("drabefen.share2translator", "[ShareActivity] Text is too long: " + textToTranslate.length());
                    Toast.makeText(getApplicationContext(), R.string.bad_text_too_long, Toast.LENGTH_LONG).show();
                    close();
                } else {
                    Log.i("drabefen.share2translator", "[ShareActivity] Text is valid");

                    final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);

                    // The source language is encoded in the name of the activity alias that received the share
                    final String className = intent.getComponent().getClassName();
                    // For a class name ending in ".de" this gives "de"; when there is no dot,
                    // lastIndexOf returns -1 and the whole name is used.
                    int index = className.lastIndexOf(".");
                    final String from = className.substring(index + 1);
                    // The target language falls back to "en" when the preference was never set.
                    final String to = sharedPreferences.getString("preference_native_language", "en");

                    initTranslators(from, to);

                    // A fresh empty set starts the chain of attempts; every later retry gets this
                    // same set instance and adds to it.
                    requestTranslation(from, to, textToTranslate, new HashSet<Class>());
                }
            }
        }
    }

    private void requestTranslation(final String from, final String to, final String textToTranslate, final HashSet<Class> previousTranslators) {
        // The word count is recomputed only for the analytics event.
        final int wordsCount = textToTranslate.split(" ").length;

        final BaseTranslator translator = getNextTranslator(previousTranslators);
        // The result is null once every filtered translator has been excluded, and also right away
        // when no translator survived filtering.
        if (translator == null) {
            Toast.makeText(this, R.string.dialog_translation_not_found_for_all, Toast.LENGTH_LONG).show();

            PolliManager.searchForPoll(this, Constants.CompanyName, Constants.ApplicationName, Constants.ApplicationVersion, new Callback() {
                @Override
                public void post() {
                    close();
                }
            });
        } else {
            // Timing starts before the queue is created, so queue setup counts toward
            // execution_time.
            final long startTime = System.nanoTime();
            // Each attempt gets a new queue; the previous one is stopped here, the latest by close().
            if (queue != null) {
                queue.stop();
            }
            // Premium translators return an SSL queue from SslUtils, while the others use a
            // default Volley queue.
            this.queue = translator.createQueue();

            final Activity activity = this;

            // Error details take precedence over any text, and the transient flag chooses
            // TransientError or Error; a null or empty text means NotFound. The analytics status
            // merges both error kinds into "Error".
            final ResponseHandler handler = new ResponseHandler() {
                public void OnResponse(Translation translation) {
                    final long stopTime = System.nanoTime();

                    TranslationStatus status = TranslationStatus.OK;
                    String statusString = "OK";
                    String translatedText = translation.translatedText;
                    if (translation.errorDetails != null) {
                        translatedText = translation.errorDetails.description;
                        if (translation.errorDetails.transientError) {
                            status = TranslationStatus.TransientError;
                        } else {
                            status = TranslationStatus.Error;
                        }

                        statusString = "Error";
                    } else if (translation.translatedText == null || "".equals(translation.translatedText)) {
                        translatedText = "no translation found";
                        status = TranslationStatus.NotFound;

                        statusString = "NotFound";
                    }

                    JSONObject event = new JSONObject();
                    try {
                        // Nanoseconds are divided down to milliseconds; for example, 1,500,000,000
                        // ns is logged as 1500.
                        event.put("execution_time", (stopTime - startTime) / 1000000);
                        event.put("language_from", from);
                        event.put("language_to", to);
                        event.put("original_text_size", textToTranslate.length());
                        event.put("original_text_words_count", wordsCount);
                        // For errors this is the length of the shown description, not of any
                        // translation.
                        event.put("translated_text_size", translatedText.length());
                        event.put("status", statusString);
                        event.put("service", translator.getServiceName());

                        BIManager.getInstance(activity, Constants.ApplicationName,  UserIdProvider.id(activity)).addEvent(event);
                    } catch (JSONException e) {
                        Log.e("drabefen.share2translator", "[ShareActivity] Error with BI", e);
                    }

                    showTranslation(activity, textToTranslate, translatedText, translator, status, from, to, previousTranslators);
                }
            };

            translator.translate(queue, handler, from, to, textToTranslate);
        }
    }

    private BaseTranslator getNextTranslator(HashSet<Class> previousTranslators) {
        // This count relies on each translator having its own class, so the set size equals the
        // number of translators already tried.
        if (translators.size() == previousTranslators.size()) {
            return null;
        }

        int totalWeight = 0;
        ArrayList<BaseTranslator> enabledTranslators = new ArrayList<>();
        for(BaseTranslator t : translators) {
            if (!previousTranslators.contains(t.getClass())) {
                enabledTranslators.add(t);
                totalWeight += getWeight(t);
            }
        }

        // Weighted random pick among translators not tried yet
        int position = rand.nextInt(totalWeight);
        // Example with GlosbeTranslator 100, MyMemoryTranslator 100 and MicrosoftTranslator 20:
        // the total is 220, and position 150 becomes 50 after Glosbe and -50 after MyMemory, so
        // MyMemory is picked.
        for (BaseTranslator t : enabledTranslators) {
            position -= getWeight(t);
            if (position < 0) {
                return t;
            }
        }

        return enabledTranslators.get(position % enabledTranslators.size());
    }

    private int getWeight(BaseTranslator t) {
        // Premium weights are used as they are; other weights are scaled by coef and truncated to
        // an int.
        return t instanceof PremiumTranslator ? t.getWeight() : (int) (t.getWeight() * coef);
    }

    /**
     * Chosen in the response handler; showTranslation uses it to pick the text color and whether
     * the service is excluded.
     */
    private enum TranslationStatus {OK, NotFound, Error, TransientError}

    private void showTranslation(Activity context, String originalText, String translatedText, final BaseTranslator translator, TranslationStatus status, final String from, final String to, final HashSet<Class> previousTranslators) {
        String color = "F2F2F2";
        // NotFound and Error exclude this service from later picks, while TransientError only
        // changes the color, so a retry can pick the same service again.
        if (status == TranslationStatus.NotFound) {
            previousTranslators.add(translator.getClass());
            color = "EDE900";
        } else if (status == TranslationStatus.Error) {
            previousTranslators.add(translator.getClass());
            color = "FF000D";
        } else if (status == TranslationStatus.TransientError) {
            color = "FF000D";
        }

        // The translated text is HTML-escaped before it is wrapped in the font tag, so any markup
        // in a service reply is shown as literal text.
        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(context, android.R.style.Theme_Holo_Dialog))
                .setTitle(String.format("%s: %s", translator.getServiceName(), originalText))
                .setMessage(Html.fromHtml(String.format("<font color='#%s'>%s</font>", color, TextUtils.htmlEncode(translatedText))))
                .setPositiveButton(R.string.dialog_close, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Closing looks for a poll first, and close() runs only in that callback.
                        PolliManager.searchForPoll(ShareActivity.this, Constants.CompanyName, Constants.ApplicationName, Constants.ApplicationVersion, new Callback() {
                            @Override
                            public void post() {
                                close();
                            }
                        });
                    }
                })
                .setIcon(R.drawable.app_icon);

        // After a failure, a retry keeps the current exclusions; after a success, the retry first
        // excludes the service that just answered, so a different one is asked.
        if (status != TranslationStatus.OK) {
            builder.setNegativeButton(R.string.dialog_translation_retry, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    requestTranslation(from, to, originalText, previousTranslators);
                }
            });
        } else {
            builder.setNegativeButton(R.string.dialog_translation_retry_ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    previousTranslators.add(translator.getClass());
                    requestTranslation(from, to, originalText, previousTranslators);
                }
            });


            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
            // The extra button appears only for successful results, and only when this preference
            // is on (it defaults to off).
            boolean hasAnkidroid = preferences.getBoolean("preference_integrations_ankidroid", false);
            if (hasAnkidroid) {
                builder.setNeutralButton(R.string.dialog_translation_add_ankidroid, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The translation is shared as plain text, with the original text as the
                        // subject.
                        Intent intent = ShareCompat.IntentBuilder.from(context)
                                .setType("text/plain")
                                .setText(translatedText)
                                .setSubject(originalText)
                                .getIntent();

                        // The share starts only if some app can handle the intent, and the
                        // activity closes either way.
                        if (intent.resolveActivity(context.getPackageManager()) != null) {
                            context.startActivity(intent);
                        }

                        close();
                    }
                });
            }

        }

        builder.show();
    }
}
