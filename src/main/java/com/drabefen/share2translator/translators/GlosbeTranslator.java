/*
 * Queries the Glosbe JSON API and joins the phrase texts from the first ten "tuc" entries into one
 * comma-separated string. A result field other than "ok" becomes a transient error, while
 * malformed JSON becomes a permanent one.
 */
package com.drabefen.share2translator.translators;

import android.content.Context;
import android.util.Log;

import com.drabefen.share2translator.Translation;

import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GlosbeTranslator extends BaseTranslator {
    /**
     * Limits how many "tuc" entries are scanned; entries without a phrase still count toward it.
     */
    private static final int maxWords = 10;

    public GlosbeTranslator(Context context) {
        super(context);
    }

    @Override
    public int getWeight() { return 100; }

    @Override
    public String getServiceName() {
        return "Glosbe";
    }

    protected String getUrl(String from, String to, String text) {
        return String.format("https://glosbe.com/gapi/translate?from=%1$s&dest=%2$s&format=json&phrase=%3$s&pretty=true&tm=false", from, to, text);
    }

    @Override
    protected String replaceLanguageCode(String languageCode) {
        return languageCode;
    }

    @Override
    public List<String> getNotSupportedLanguages() {
        // Auto-detection is not supported, so this service needs an explicit source language.
        return Arrays.asList(BaseTranslator.autoDetectKey);
    }

    protected Translation parseResponse(String response) {
        Translation result = new Translation();

        try {
            JSONObject body = new JSONObject(response);
            String responseStatus = body.getString("result");

            // A well-formed reply that is not "ok" is marked transient, so the activity keeps this
            // service available for retries.
            if (!"ok".equals(responseStatus)) {
                Log.i("drabefen.share2translator", "[GlosbeTranslator] Bad response: " + response);

                result.errorDetails = new Translation.ErrorDetails();
                result.errorDetails.description = "bad response";
                result.errorDetails.transientError = true;
            } else {
                JSONArray translations = body.getJSONArray("tuc");

                String text = "";
                // For example, with 12 entries of which the 2nd has no phrase, only 9 texts are
                // joined.
                for (int i = 0; i < translations.length() && i < maxWords; ++i) {
                    JSONObject responseData = translations.getJSONObject(i).optJSONObject("phrase");
                    if (responseData == null) {
                        continue;
                    }

                    String currentTranslation = responseData.getString("text");
                    text += currentTranslation + ", ";
                }

                // This removes the trailing separator. If no phrase was found the text stays
                // empty, which the activity reports as NotFound.
                if (text.endsWith(", ")) {
                    text = text.substring(0, text.length() - 2);
                }

                result.translatedText = text;
            }
        } catch (JSONException e) {
            Log.i("drabefen.share2translator", "[GlosbeTranslator] Bad json: " + e.getMessage());
            e.printStackTrace();

            // A missing "result" or "tuc", or a phrase without "text", also ends up here.
            result.errorDetails = new Translation.ErrorDetails();
            result.errorDetails.description = "bad response body";
            result.errorDetails.transientError = false;
        }

        return result;
    }
}
