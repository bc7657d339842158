/*
 * Talks to the poll and feedback web service over HTTPS with Volley and writes what it receives
 * into the poll cache. requestPollAsync downloads the poll for the current application version and
 * stores it; when the response is null it stores an empty poll already marked voted.
 * sendPollResultsAsync uploads answers and marks the poll voted, and it keeps the answers in the
 * cache if the upload fails. sendFeedbackAsync posts feedback and reports the outcome through two
 * callbacks. Each call builds its own request queue, adds the API key header, attaches a retry
 * policy with randomized backoffs, and stops the queue in its listeners.
 */
package com.drabefen.polli.http;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.Volley;
import com.drabefen.polli.Callback;
import com.drabefen.polli.R;
import com.drabefen.polli.cache.PollSQLiteHelper;

import java.io.IOException;
import java.io.InputStream;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONException;
import org.json.JSONObject;

public class PolliClient {

    private static final String TAG = "com.drabefen.polli";

    private static final String xApiKey = "YOUR_API_KEY";
    private static final String baseUrl = "https://survey-service.example:9600";

    private static PolliClient instance;

    public static PolliClient getInstance() {
        return instance;
    }

    public static PolliClient createInstance(
            String companyName,
            String applicationName,
            String applicationVersion,
            String userName,
            String userLanguage,
            Context context,
            PollSQLiteHelper pollSQLiteHelper) {
        // Later calls return the first client and ignore every argument, including a different
        // version or user.
        if (instance != null)
            return instance;
        instance = new PolliClient(companyName, applicationName, applicationVersion, userName, userLanguage, context, pollSQLiteHelper);
        return instance;
    }

    /**
     * Timeouts in milliseconds for the first attempt and each retry; PolliRetryPolicy indexes this
     * array by retry count, so it needs one more entry than backoffs.
     */
    private final int[] timeouts = { 5000, 10000, 30000 };
    /**
     * Base waits in milliseconds before the first and second retry, scaled randomly by
     * createPolicy.
     */
    private final int[] backoffs = { 10000, 30000 };
    private final Random random = new Random();

    private final String company;
    private final String application;
    private final String version;
    private final String user;
    private final String language;
    private final Context context;
    private final PollSQLiteHelper pollSQLiteHelper;

    private PolliClient(
            String companyName,
            String applicationName,
            String applicationVersion,
            String userName,
            String userLanguage,
            Context context,
            PollSQLiteHelper pollSQLiteHelper) {
        this.company = companyName;
        this.application = applicationName;
        this.version = applicationVersion;
        this.user = userName;
        this.language = userLanguage;
        // Only the application context is kept, so the long-lived singleton does not hold on to a
        // shorter-lived context.
        this.context = context.getApplicationContext();
        this.pollSQLiteHelper = pollSQLiteHelper;
    }

    public void requestPollAsync() {
        Log.i(TAG, "[PolliClient] Requesting poll");
        String url = getPollDownloadUrl();
        Log.d(TAG, url);
        final RequestQueue queue = getQueue(context);
        JsonObjectGetRequest request = new JsonObjectGetRequest(
                Request.Method.GET,
                url,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Log.i(TAG, "[PolliClient] Response received");
                        // The queue serves only this request, so it is stopped as soon as a result
                        // arrives; getQueue builds a fresh queue for each call.
                        queue.stop();
                        if (response == null) {
                            Log.i(TAG, "[PolliClient] No poll in response");
                            // A null response is stored as an empty poll marked voted, so the
                            // cached row for this version reads as already voted.
                            pollSQLiteHelper.savePoll(version, new JSONObject());
                            pollSQLiteHelper.setVoted(version);
                        }
                        else {
                            pollSQLiteHelper.savePoll(version, response);
                            // This must follow savePoll, because setPostponeDate only updates a
                            // row that already exists.
                            setInitialPollDelay(response);
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.w(TAG, String.format("[PolliClient] Can't receive poll: %s", getErrorDescription(error)));
                        queue.stop();
                        // A failed download leaves the cache untouched for this version.
                        error.printStackTrace();
                    }
                }) {
            @Override
            public Map<String, String> getHeaders() {
                // Overriding getHeaders adds the API key to every request this client sends.
                return createHeaders();
            }
        };
        // Each request gets its own policy object, because PolliRetryPolicy counts retries in its
        // own field.
        request.setRetryPolicy(createPolicy());
        queue.add(request);
    }

    public void sendPollResultsAsync(final JSONObject results) {
        Log.i(TAG, "[PolliClient] Sending poll results");
        String url = getPollUploadUrl();
        Log.d(TAG, url);
        final RequestQueue queue = getQueue(context);
        JsonObjectPutRequest request = new JsonObjectPutRequest(
                Request.Method.PUT,
                url,
                results,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Log.i(TAG, "[PolliClient] Poll results sent");
                        queue.stop();
                        // The poll is marked voted only after the server has accepted the results.
                        pollSQLiteHelper.setVoted(version);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.w(TAG, String.format("[PolliClient] Can't send poll results: %s", getErrorDescription(error)));
                        queue.stop();
                        // Failed results are kept on the poll row so they can be read back later
                        // through loadPoll.
                        pollSQLiteHelper.saveAnswers(version, results);
                        error.printStackTrace();
                    }
                }) {
            @Override
            public Map<String, String> getHeaders() {
                return createHeaders();
            }
        };
        request.setRetryPolicy(createPolicy());
        queue.add(request);
    }

    public void sendFeedbackAsync(JSONObject feedback, final Callback onSuccess, final Callback onError) {
        Log.i(TAG, "[PolliClient] Sending feedback");
        String url = getFeedbackUploadUrl();
        Log.d(TAG, url);
        final RequestQueue queue = getQueue(context);
        // onSuccess and onError must be non-null, since each listener calls post on one of them
        // without a check.
        JsonObjectPutRequest request = new JsonObjectPutRequest(
                Request.Method.POST,
                url,
                feedback,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Log.i(TAG, "[PolliClient] Feedback sent");
                        queue.stop();
                        onSuccess.post();
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.w(TAG, String.format("[PolliClient] Can't send feedback: %s", getErrorDescription(error)));
                        queue.stop();
                        error.printStackTrace();
                        onError.post();
                    }
                }) {
            @Override
            public Map<String, String> getHeaders() {
                return createHeaders();
            }
        };
        request.setRetryPolicy(createPolicy());
        queue.add(request);
    }

    private HashMap<String, String> createHeaders() {
        HashMap<String,String> headers = new HashMap<String,String>();
        headers.put("X-Api-Key", xApiKey);
        return headers;
    }

    private static SSLSocketFactory createSocketFactory(Context context) throws CertificateException, IOException, NoSuchAlgorithmException, KeyStoreException, KeyManagementException {
        // loading CAs from an InputStream
        InputStream caInput = context.getApplicationContext().getResources().openRawResource(R.raw.ca);
        CertificateFactory cf = CertificateFactory.getInstance("X.509");
        Certificate ca;
        try {
            // Only the first certificate in the raw resource is read; the stream is closed whether
            // or not parsing succeeds.
            ca = cf.generateCertificate(caInput);
            Log.d(TAG, "CA certificate loaded successfully for " + ((X509Certificate) ca).getSubjectDN());
        } finally {
            caInput.close();
        }

// creating a KeyStore containing our trusted CAs
        String keyStoreType = KeyStore.getDefaultType();
        KeyStore keyStore = KeyStore.getInstance(keyStoreType);
        // Loading with null creates an empty key store, which then holds only the bundled CA.
        keyStore.load(null, null);
        keyStore.setCertificateEntry("ca", ca);

// creating a TrustManager that trusts the CAs in our KeyStore
        String tmfAlgorithm = TrustManagerFactory.getDefaultAlgorithm();
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(tmfAlgorithm);
        tmf.init(keyStore);

// creating an SSLSocketFactory that uses our TrustManager
        SSLContext sslContext = SSLContext.getInstance("TLS");
        // With no key managers, no client certificate is offered; server chains are checked only
        // against the bundled CA.
        sslContext.init(null, tmf.getTrustManagers(), null);
        return sslContext.getSocketFactory();
    }

    /**
     * Builds a new queue on every call; callers stop it once its request finishes. If the CA cannot
     * be loaded, the queue falls back to the platform's default trust.
     */
    public static RequestQueue getQueue(Context context) {
        SSLSocketFactory socketFactory = null;
        try {
            socketFactory = createSocketFactory(context);
        } catch (Exception ex) {
            Log.e(TAG, "Failed to load CA certificate.", ex);
        }

        // The null URL rewriter leaves request URLs unchanged, so only the socket factory differs
        // from the default queue.
        return socketFactory != null
                ? Volley.newRequestQueue(context, new HurlStack(null, socketFactory))
                : Volley.newRequestQueue(context);
    }

    private String getErrorDescription(VolleyError error) {
        String body = "";
        // The server's error body is appended only when bytes came back, decoded with the platform
        // default charset.
        if (error.networkResponse != null && error.networkResponse.data != null && error.networkResponse.data.length > 0 ) {
            body = new String(error.networkResponse.data);
        }
        return String.format("(%s) %s: Body: %s", error.getClass().toString(), error.getMessage(), body);
    }

    private void setInitialPollDelay(JSONObject pollBody) {
        try {
            // getInt throws when InitialDelayInHours is missing or not numeric, and then no
            // postponement is stored.
            int hours = pollBody.getInt("InitialDelayInHours");
            // Goes through the shared helper instance; for example, a value of 48 postpones the
            // poll until two days from now.
            PollSQLiteHelper.getInstance().setPostponeDate(version, hours);
        } catch (JSONException ex) {
            Log.w(TAG, "[PolliClient] Can't get initial delay: " + ex.getMessage());
            ex.printStackTrace();
        }
    }

    private String getPollDownloadUrl() {
        // The download URL is the upload URL plus the language, for example
        // .../v1/poll/c/a/1.0/u/en.
        return getPollUploadUrl() + "/" + language;
    }

    private String getPollUploadUrl() {
        // Each path part is percent-encoded by Uri.encode, so "1.0 beta" becomes "1.0%20beta".
        return baseUrl + String.format("/v1/poll/%s/%s/%s/%s", Uri.encode(company), Uri.encode(application), Uri.encode(version), Uri.encode(user));
    }

    private String getFeedbackUploadUrl() {
        return baseUrl + String.format("/v1/feedback/%s/%s/%s/%s", Uri.encode(company), Uri.encode(application), Uri.encode(version), Uri.encode(user));
    }

    private PolliRetryPolicy createPolicy() {
        int[] b = new int[backoffs.length];
        for (int i = 0; i < backoffs.length; ++i) {
            // Each backoff is scaled by a random factor in [0.5, 1.5) and truncated, so 10000
            // becomes something from 5000 to 14999 ms.
            b[i] = (int)(backoffs[i] * (random.nextDouble() + 0.5));
        }
        return new PolliRetryPolicy(timeouts, b);
    }
}
