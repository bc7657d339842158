/*
 * Base for premium translators: it uses an SSL queue from SslUtils, sends an API key and the user
 * name as headers, and parses a JSON reply with TranslatedText and an optional ErrorDetails
 * object. The user name is static and shared by every instance, so it has to be set before
 * requests go out.
 */
package com.drabefen.share2translator.translators;

import android.content.Context;
import android.util.Log;

import com.android.volley.RequestQueue;
import com.drabefen.share2translator.SslUtils;
import com.drabefen.share2translator.Translation;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class PremiumTranslator extends BaseTranslator {
    /**
     * Set by ShareActivity.onCreate; until then the header carries null.
     */
    private static String userName;

    public PremiumTranslator(Context context) {
        super(context);
    }

    public static void setUserName(String name) {
        userName = name;
    }

    protected Map<String, String> getHeaders() {
        Map<String, String> result = new HashMap<>();
        result.put("X-API-KEY", "YOUR_API_KEY");
        result.put("X-USER-NAME", userName);
        return result;
    }

    @Override
    public RequestQueue createQueue() {
        return SslUtils.getSslQueue(this.context);
    }

    protected Translation parseResponse(String response) {
        Translation result = new Translation();

        try {
            JSONObject body = new JSONObject(response);
            // optString returns an empty string when the field is missing, so a reply without text
            // and without error details ends up as NotFound.
            result.translatedText = body.optString("TranslatedText");

            JSONObject errorDetails = body.optJSONObject("ErrorDetails");
            if (errorDetails != null) {
                result.errorDetails = new Translation.ErrorDetails();
                // Both Description and TransientError are required; if either is missing, the
                // catch below replaces the error with a generic non-transient one.
                result.errorDetails.description = errorDetails.getString("Description");
                result.errorDetails.transientError = errorDetails.getBoolean("TransientError");
            }
        } catch (JSONException e) {
            Log.i("drabefen.share2translator", String.format("[%s] Bad json: %s", getServiceName(), e.getMessage()));
            e.printStackTrace();

            result.errorDetails = new Translation.ErrorDetails();
            result.errorDetails.description = "bad response body";
            result.errorDetails.transientError = false;
        }

        return result;
    }
}
