/*
 * Builds the settings screen from pref_browser and mirrors two list preferences into
 * BrowseFragment's static HOME_PAGE and DOWNLOAD_LIMIT fields. At creation it scans the screen's
 * direct children only, so list preferences nested in categories are skipped. For each list
 * preference it applies the stored value and shows the chosen entry's label as the summary.
 * Registering as a listener keeps the fields and summaries in step with later edits until
 * onDestroy unregisters it.
 */
package com.belrarel.downloader.vvdownloader.Fragments;

import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceScreen;

import com.belrarel.downloader.vvdownloader.R;

public class SettingsFragment extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener {





    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            addPreferencesFromResource(R.xml.pref_browser);
            SharedPreferences sharedPreferences = getPreferenceScreen().getSharedPreferences();
            PreferenceScreen prefScreen = getPreferenceScreen();
            int count = prefScreen.getPreferenceCount();
            for (int i = 0; i < count; i++) {
                Preference p = prefScreen.getPreference(i);
                if (p instanceof ListPreference) {
                    // A missing value becomes "", but for downloadLimitKey the stored value must
                    // parse as an int, because setPreferenceSummary passes it to Integer.parseInt.
                    String value = sharedPreferences.getString(p.getKey(), "");
                    setPreferenceSummary(p, value);
                }
            }
            sharedPreferences.registerOnSharedPreferenceChangeListener(this);
    }

    void setPreferenceSummary(Preference preference, String value) {
            if (preference instanceof ListPreference) {
                ListPreference listPreference = (ListPreference) preference;
                if (listPreference.getKey().equals("HomePageKey")) {
                    // Update home_page variable

                    BrowseFragment.HOME_PAGE = value;

                } else if (listPreference.getKey().equals("downloadLimitKey")) {

                    BrowseFragment.DOWNLOAD_LIMIT = Integer.parseInt(value);

                }
                // findIndexOfValue returns -1 when the value matches no entry value, and the
                // existing summary is then left as it is.
                int prefIndex = listPreference.findIndexOfValue(value);
                if (prefIndex >= 0) {
                    listPreference.setSummary(listPreference.getEntries()[prefIndex]);
                }
            }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // findPreference returns null for keys that are not on this screen, so changes to other
        // preferences are ignored.
        Preference preference = findPreference(key);
        if (preference != null) {
            if (preference instanceof ListPreference) {
                String value = sharedPreferences.getString(preference.getKey(), "");
                if (preference.getKey().equals("HomePageKey")) {
                    // Update home_page variable
                    BrowseFragment.HOME_PAGE = value;
                } else if (preference.getKey().equals("downloadLimitKey")) {
                    // Update download limit variable
                    BrowseFragment.DOWNLOAD_LIMIT = Integer.parseInt(value);
                }
                // setPreferenceSummary assigns the same static field again, then refreshes the
                // visible summary label.
                setPreferenceSummary(preference, value);
            }
        }
    }

    @Override
    public void onDestroy() {
        // This undoes the registration made in onCreatePreferences, so this fragment stops
        // receiving changes once it is destroyed.
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
        super.onDestroy();
    }
}
