/*
 * Volley request that sends a JSONObject body with the caller's method and reports success without
 * reading the reply.
 */
package com.drabefen.polli.http;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonObjectRequest;

import org.json.JSONObject;

/**
 * Sends the body with the given method; success does not depend on the response body, and the
 * listener receives null.
 */
public class JsonObjectPutRequest extends JsonObjectRequest {

    public JsonObjectPutRequest(int method, String url, JSONObject body, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        super(method, url, body, listener, errorListener);
    }

    @Override
    protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
        // The body is never parsed, so an empty or non-JSON reply still succeeds; only the cache
        // headers are taken from the response.
        return Response.success(null, HttpHeaderParser.parseCacheHeaders(response));
    }
}
