/*
 * String constants shared across the app: the log tag, and the app identity sent with feedback.
 */
package com.drabefen.share2translator;

public class Constants
{
    public static final String
            Tag = "example.share2translator",

            ApplicationName = "share2translator",

            ApplicationVersion = "1.5",

            CompanyName = "example_com";
}
