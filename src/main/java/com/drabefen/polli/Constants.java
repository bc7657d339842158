/*
 * Holds the log tag that the activities and the manager pass to Android's Log calls.
 */
package com.drabefen.polli;

public class Constants {
    public static final String Tag = "com.drabefen.polli";
}
