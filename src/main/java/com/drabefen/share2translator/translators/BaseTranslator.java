/*
 * Base for translation services: it builds a service-specific GET URL, sends it on a Volley queue
 * using a preference-driven timeout and retry policy, and turns the body or the failure into a
 * Translation for the ResponseHandler. Subclasses supply the URL, the language-code mapping, the
 * parsing, the weight and the name. getTranslators builds the enabled set from preference keys in
 * a fixed order.
 */
package com.drabefen.share2translator.translators;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.drabefen.share2translator.ResponseHandler;
import com.drabefen.share2translator.Translation;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public abstract class BaseTranslator {
    /**
     * Source code meaning automatic detection; translators that list it as unsupported are
     * filtered out when it is the source.
     */
    public static final String autoDetectKey = "_auto_detect_";

    protected Context context;

    /**
     * Passed to Volley's DefaultRetryPolicy: one retry with a backoff multiplier of 1, so a
     * timed-out request is sent once more with its timeout doubled, for example from 2000 to 4000
     * ms.
     */
    protected int retries = 1;
    protected float backoff = 1;

    public BaseTranslator(Context context) {
        this.context = context;
    }

    /**
     * Subclasses can override this to use a different queue, as PremiumTranslator does.
     */
    public RequestQueue createQueue() {
        return Volley.newRequestQueue(context);
    }

    public void translate(RequestQueue queue, ResponseHandler handler, String from, String to, String text) {
        try {
            // Only the text is URL-encoded ("big dog" becomes "big+dog"); the language codes are
            // mapped by replaceLanguageCode and inserted as they are.
            final String url = getUrl(replaceLanguageCode(from), replaceLanguageCode(to), URLEncoder.encode(text, "utf-8"));

            Log.d("drabefen.share2translator", String.format("[%s] %s", getClass().getSimpleName(), url));

            request(url, queue, handler, getClass().getSimpleName());
        } catch (UnsupportedEncodingException e) {
            Log.e("drabefen.share2translator", "[BaseTranslator] Bad encoding: " + e.getMessage());
            e.printStackTrace();
        }
    }

    protected abstract String getUrl(String from, String to, String text);

    protected abstract String replaceLanguageCode(String languageCode);

    /**
     * By default no language is excluded.
     */
    public List<String> getNotSupportedLanguages() { return Collections.<String>emptyList(); }

    public static ArrayList<BaseTranslator> getTranslators(Context context) {
        ArrayList<BaseTranslator> result = new ArrayList<>();

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        // This order sets the list order, which is also the scan order of the weighted pick.
        String[] translatorKeys = {
                "preference_translator_glosbe",
                "preference_translator_mymemory",
                "preference_premium_translator_microsoft",
                "preference_premium_translator_yandex",
        };

        for(String key : translatorKeys) {
            // A missing preference counts as enabled, so all four translators are on by default.
            if (sharedPreferences.getBoolean(key, true)) {
                result.add(getTranslator(key, context));
            }
        }

        return result;
    }

    public static BaseTranslator getTranslator(String translatorKey, Context context) {
        switch (translatorKey) {
            case "preference_translator_mymemory":
                return new MyMemoryTranslator(context);
            case "preference_translator_glosbe":
                return new GlosbeTranslator(context);
            case "preference_premium_translator_microsoft":
                return new MicrosoftTranslator(context);
            case "preference_premium_translator_yandex":
                return new YandexTranslator(context);
        }

        // Reached only for keys outside the switch; getTranslators passes only keys from its own
        // array.
        throw new RuntimeException("Incorrect translator key: " + translatorKey);
    }

    public abstract int getWeight();

    public abstract String getServiceName();

    protected abstract Translation parseResponse(String body);

    /**
     * No extra headers by default; PremiumTranslator adds its own.
     */
    protected Map<String, String> getHeaders() {
        return Collections.<String, String>emptyMap();
    }

    private int getTimeout() {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        // 10000 ms when the slow-connection preference is set, otherwise 2000 ms.
        return sharedPreferences.getBoolean("preference_slow_internet_connection", false) ? 10000 : 2000;
    }

    private void request(String url, RequestQueue queue, final ResponseHandler handler, final String translatorName) {
        StringRequest sr = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
            public void onResponse(String response) {
                // The subclass parser turns the raw body into a Translation, including any
                // service-reported error.
                handler.OnResponse(parseResponse(response));
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                onError(handler, error, translatorName);
            }
        }) {
            // This anonymous subclass forwards Volley's header lookup to the translator's own
            // getHeaders override.
            @Override
            public Map<String, String> getHeaders() {
                return BaseTranslator.this.getHeaders();
            }
        };

        sr.setRetryPolicy(new DefaultRetryPolicy(getTimeout(), retries, backoff));

        queue.add(sr);
    }

    private void onError(final ResponseHandler handler, VolleyError error, final String translatorName) {
        Translation response = new Translation();
        response.errorDetails = new Translation.ErrorDetails();
        // Volley wraps an unknown host in a NoConnectionError, so its cause is matched. Other
        // classes are matched exactly, so subclasses fall through to the later branches. Timeouts
        // and HTTP 5xx responses count as transient. HTTP 4xx and failures without a response do
        // not.
        if (error.getCause() instanceof UnknownHostException) {
            response.errorDetails.description = "unknown hostname";
            response.errorDetails.transientError = false;
        } else if (error.getClass().equals(TimeoutError.class)) {
            response.errorDetails.description = "request timed out";
            response.errorDetails.transientError = true;
        } else if (error.networkResponse != null) {
                response.errorDetails.description = String.format("server response: %s", String.valueOf(error.networkResponse.statusCode));
                response.errorDetails.transientError = error.networkResponse.statusCode >= 500;
        } else {
            response.errorDetails.description = "error occurred";
            response.errorDetails.transientError = false;
        }

        // The log shows status 0 when the failure came with no HTTP response.
        int statusCode = 0;
        if (error.networkResponse != null) {
            statusCode = error.networkResponse.statusCode;
        }

        Log.w("drabefen.share2translator", String.format("[%s] Error: %s, Response code: %d", translatorName, error.getMessage(), statusCode));
        // The handler receives the same Translation shape as on success, so the activity treats
        // network failures like parsed errors.
        handler.OnResponse(response);
    }
}
