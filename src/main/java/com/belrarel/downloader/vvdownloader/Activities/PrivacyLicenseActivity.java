/*
 * Puts one long text resource inside a scroll view built in code, with no layout file. The boolean
 * "privacy" extra picks both the text and the action bar title, so the two always match; a missing
 * extra reads false and shows the licence.
 */
package com.belrarel.downloader.vvdownloader.Activities;

import android.os.Bundle;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.belrarel.downloader.vvdownloader.R;

/**
 * Shows the privacy policy when started with the extra "privacy" set to true, else the licence.
 */
public class PrivacyLicenseActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        boolean privacy = getIntent().getBooleanExtra("privacy", false);
        getSupportActionBar().setTitle(privacy ? R.string.privacy_policy_title : R.string.licence_title);

        TextView textView = new TextView(this);
        // 16 dp converted to pixels: on a screen of density 2.0 this gives 32 px of padding on
        // every side.
        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        textView.setPadding(padding, padding, padding, padding);
        textView.setText(privacy ? R.string.privacy_policy : R.string.licence);
        ScrollView scrollView = new ScrollView(this);
        scrollView.addView(textView);
        setContentView(scrollView);
    }
}
