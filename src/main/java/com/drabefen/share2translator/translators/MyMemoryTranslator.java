/*
 * Queries the MyMemory JSON API with a from|to language pair and reads
 * responseData.translatedText. Malformed or incomplete JSON becomes a non-transient error, so that
 * service is excluded after one bad reply.
 */
package com.drabefen.share2translator.translators;

import android.content.Context;
import android.util.Log;

import com.drabefen.share2translator.Translation;

import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class MyMemoryTranslator extends BaseTranslator {
    public MyMemoryTranslator(Context context) {
        super(context);
    }

    @Override
    public int getWeight() {
        // This equals GlosbeTranslator's weight, so the two free services are equally likely.
        return 100;
    }

    @Override
    public String getServiceName() {
        return "MyMemory";
    }

    protected Translation parseResponse(String response) {
        Translation result = new Translation();

        try {
            JSONObject body = new JSONObject(response);
            JSONObject responseData = body.getJSONObject("responseData");
            // A missing responseData or translatedText throws and leads to the "bad response body"
            // error below.
            result.translatedText = responseData.getString("translatedText");
        } catch (JSONException e) {
            Log.i("drabefen.share2translator", "[MyMemoryTranslator] Bad json: " + e.getMessage());
            e.printStackTrace();

            result.errorDetails = new Translation.ErrorDetails();
            result.errorDetails.description = "bad response body";
            result.errorDetails.transientError = false;
        }

        return result;
    }

    protected String getUrl(String from, String to, String text) {
        // The text arrives already URL-encoded; the pair is placed raw as "from|to".
        return String.format("http://api.mymemory.translated.net/get?q=%3$s&langpair=%1$s|%2$s", from, to, text);
    }

    @Override
    protected String replaceLanguageCode(String languageCode) {
        return languageCode;
    }

    @Override
    public List<String> getNotSupportedLanguages() {
        // Excludes two specific codes as well as auto-detection as a source.
        return Arrays.asList("tlh", "tt", BaseTranslator.autoDetectKey);
    }
}
