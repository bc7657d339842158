/*
 * Single no-argument hook that the library runs to signal success, failure or completion.
 */
package com.drabefen.polli;

public interface Callback {
    void post();
}
