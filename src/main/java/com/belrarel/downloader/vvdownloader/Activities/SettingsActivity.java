/*
 * Hosts SettingsFragment as the whole window content under a fixed "Settings" title, swapping it
 * into android.R.id.content rather than inflating a layout.
 */
package com.belrarel.downloader.vvdownloader.Activities;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.belrarel.downloader.vvdownloader.Fragments.SettingsFragment;

/**
 * Shows the browser settings.
 */
public class SettingsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setTitle("Settings");
        getSupportFragmentManager().beginTransaction().replace(android.R.id.content, new SettingsFragment()).commit();
    }
}
