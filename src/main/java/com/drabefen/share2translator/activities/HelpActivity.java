/*
 * Shows the help string in a padded TextView that fills the whole screen, with no layout file and
 * no interaction.
 */
package com.drabefen.share2translator.activities;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import com.drabefen.share2translator.R;

/**
 * Tells how to use the app: turn a source language on in the settings, then share text to it.
 */
public class HelpActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView text = new TextView(this);
        // setPadding takes raw pixels, not dp.
        text.setPadding(32, 32, 32, 32);
        text.setText(R.string.help_text);
        setContentView(text);
    }
}
