/*
 * Returns one random UUID string per installation. It is made on the first call and kept in a
 * private preferences file, so every later call and every later run gets the same value.
 */
package com.drabefen.polli;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * One random id per installation, made on first use and kept in the app's SharedPreferences.
 */
public class UserIdProvider {
    private static final String PREFERENCES = "com.drabefen.polli.user";
    private static final String KEY = "user_id";

    /**
     * Synchronized so that two threads making the first call together cannot each store a
     * different id.
     */
    public static synchronized String id(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        String id = preferences.getString(KEY, null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            preferences.edit().putString(KEY, id).commit();
        }
        return id;
    }
}
