/*
 * Picks each attempt's timeout from a table and sleeps for a fixed backoff before each retry,
 * rethrowing the last error once every backoff has been used.
 */
package com.drabefen.polli.http;

import android.util.Log;

import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;

class PolliRetryPolicy implements RetryPolicy {
    private static final String TAG = "com.drabefen.polli";

    private final int[] timeouts;
    private final int[] backoffs;
    /**
     * Count of retries already made; it indexes both arrays.
     */
    private int retry = 0;

    public PolliRetryPolicy(int[] timeouts, int[] backoffs) {
        this.timeouts = timeouts;
        this.backoffs = backoffs;
    }

    @Override
    public int getCurrentTimeout() {
        return timeouts[retry];
    }

    @Override
    public int getCurrentRetryCount() {
        return retry;
    }

    @Override
    public void retry(VolleyError error) throws VolleyError {
        Log.d(TAG, String.format("[PolliRetryPolicy] Retry #%d due to %s",
                retry,
                error.getClass().getSimpleName()));
        // With two backoffs, the third failure is rethrown, so a request gets at most three
        // attempts.
        if (retry == backoffs.length) {
            throw error;
        }
        try {
            Log.d(TAG, String.format("[PolliRetryPolicy] Next retry in %d ms", backoffs[retry]));
            // Blocks the calling thread for the whole backoff.
            Thread.sleep(backoffs[retry]);
        } catch (InterruptedException ex) {
            ex.printStackTrace();
            // An interrupt stops retrying and rethrows the current error.
            throw error;
        }
        ++retry;
    }
}
