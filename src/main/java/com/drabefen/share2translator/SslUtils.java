/*
 * Hands out the queue that PolliClient.getQueue returns, so callers here share its configuration.
 */
package com.drabefen.share2translator;

import android.content.Context;

import com.android.volley.RequestQueue;
import com.drabefen.polli.http.PolliClient;

/**
 * Queues for the project's own HTTPS services: they trust only the CA in R.raw.ca.
 */
public class SslUtils {
    public static RequestQueue getSslQueue(Context context) {
        return PolliClient.getQueue(context);
    }
}
