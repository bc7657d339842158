/*
 * Result of one translation attempt: the translated text, or error details with a transient flag.
 */
package com.drabefen.share2translator;

public class Translation {
    public String translatedText;
    public ErrorDetails errorDetails;

    public static class ErrorDetails {
        public String description;
        public boolean transientError;
    }
}
