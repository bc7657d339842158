/*
 * Tests PolliRetryPolicy, built from a list of timeouts and a list of backoffs. Each retry moves
 * to the next timeout, and once the backoffs are used up the error passed in is rethrown
 * unchanged.
 */
package com.drabefen.polli.http;

import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class PolliRetryPolicyTest {

    @Test
    public void oneRetryPerBackoffThenTheLastErrorIsThrown() throws Exception {
        PolliRetryPolicy policy = new PolliRetryPolicy(new int[] { 5000, 10000, 30000 }, new int[] { 1, 2 });
        int[] timeouts = { 5000, 10000, 30000 };
        // Worked example: backoffs {1, 2} allow two retries, moving the timeout from 5000 to 10000
        // to 30000; the third retry has no backoff left and throws.
        for (int retry = 0; retry < 2; retry++) {
            assertEquals(retry, policy.getCurrentRetryCount());
            assertEquals(timeouts[retry], policy.getCurrentTimeout());
            policy.retry(new TimeoutError());
        }
        assertEquals(30000, policy.getCurrentTimeout());
        VolleyError last = new TimeoutError();
        try {
            policy.retry(last);
            fail();
        } catch (VolleyError error) {
            assertSame(last, error);
        }

        // An interrupted backoff ends retrying
        PolliRetryPolicy interrupted = new PolliRetryPolicy(new int[] { 5000, 10000 }, new int[] { 60000 });
        // With the interrupt flag already set, the 60000 backoff stops at once, so the test does
        // not wait. The error is rethrown and the retry count stays 0.
        Thread.currentThread().interrupt();
        try {
            interrupted.retry(last);
            fail();
        } catch (VolleyError error) {
            assertSame(last, error);
        }
        assertEquals(0, interrupted.getCurrentRetryCount());
    }
}
