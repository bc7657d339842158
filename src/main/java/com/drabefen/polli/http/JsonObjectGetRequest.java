/*
 * Volley request that sends no body and hands its listener the reply parsed as a JSONObject, or
 * null when the reply is empty or only whitespace. Replies that cannot be decoded or are malformed
 * go to the error listener instead.
 */
package com.drabefen.polli.http;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonObjectRequest;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Delivers the response body parsed as a JSONObject, and null for an empty body.
 */
public class JsonObjectGetRequest extends JsonObjectRequest {

    public JsonObjectGetRequest(int method, String url, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        // The null cast selects the constructor that takes a JSONObject body, so no request body
        // is sent.
        super(method, url, (JSONObject) null, listener, errorListener);
    }

    @Override
    protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
        try {
            // The charset comes from the Content-Type header and falls back to UTF-8 when the
            // header names none.
            String body = new String(response.data, HttpHeaderParser.parseCharset(response.headers, "utf-8"));
            JSONObject result = body.trim().isEmpty() ? null : new JSONObject(body);
            return Response.success(result, HttpHeaderParser.parseCacheHeaders(response));
        } catch (UnsupportedEncodingException | JSONException ex) {
            return Response.error(new ParseError(ex));
        }
    }
}
