/*
 * Robolectric tests for the screens that MainActivity's menus open: settings, the swipeable tips
 * and the privacy/licence page. Each test calls choose() on a menu item, then takes the started
 * intent with opened(), builds the target activity from that intent and checks what it shows or
 * changes. Settings are checked through the public static fields of BrowseFragment and
 * MainActivity, which are shared across activities. The settings test therefore overwrites those
 * fields before relaunching, so what it checks afterwards can only have come from stored
 * preferences.
 */
package com.belrarel.downloader.vvdownloader;

import android.content.Intent;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;

import androidx.preference.ListPreference;

import com.belrarel.downloader.vvdownloader.Activities.MainActivity;
import com.belrarel.downloader.vvdownloader.Activities.PrivacyLicenseActivity;
import com.belrarel.downloader.vvdownloader.Activities.SettingsActivity;
import com.belrarel.downloader.vvdownloader.Activities.TipsActivity;
import com.belrarel.downloader.vvdownloader.Fragments.BrowseFragment;
import com.belrarel.downloader.vvdownloader.Fragments.SettingsFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest extends AppTest {

    /**
     * Takes the next intent from the activity's queue of started activities, so a second call
     * checks a second start. It fails on the assertion if a different screen was opened, and with
     * a NullPointerException if none was.
     */
    private static Intent opened(MainActivity activity, Class<?> screen) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** A quick swipe from right to left across the view. */
    private static void swipeLeft(View view) {
        long start = SystemClock.uptimeMillis();
        // The touches sit at mid-height and x falls 300, 200, 20 over 20 ms: a 280-pixel move to
        // the left, sent straight to the view's dispatchTouchEvent.
        float y = view.getHeight() / 2f;
        view.dispatchTouchEvent(MotionEvent.obtain(start, start, MotionEvent.ACTION_DOWN, 300, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(start, start + 10, MotionEvent.ACTION_MOVE, 200, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(start, start + 20, MotionEvent.ACTION_UP, 20, y, 0));
        idle();
    }

    /** Swipes through the tips and one page past the last; whether that closed them. */
    private boolean swipePastTheLastTip(String from) {
        TipsActivity tips = Robolectric.buildActivity(TipsActivity.class,
                new Intent(app, TipsActivity.class).putExtra("from", from)).setup().get();
        // The swipes go to the root view of the fragment in tips_fragment_container.
        View pages = tips.getSupportFragmentManager().findFragmentById(R.id.tips_fragment_container).getView();
        // Three swipes move from the first page to the fourth, and each must leave the activity
        // open. The fourth swipe, just below, goes one past the last page.
        for (int page = 1; page < 4; page++) {
            swipeLeft(pages);
            assertFalse(tips.isFinishing());
        }
        swipeLeft(pages);
        return tips.isFinishing();
    }

    @Test
    public void settingsOpenFromBothMenusAndAChoiceUpdatesTheAppAndIsKept() {
        MainActivity activity = launch();
        choose(activity, R.id.nav_browser_settings);
        Intent settingsIntent = opened(activity, SettingsActivity.class);
        // The progress tab has its own settings menu item, so the bottom navigation has to switch
        // to it before the second choose() can reach that item.
        activity.bottomNavigationView.setSelectedItemId(R.id.nav_progress);
        idle();
        choose(activity, R.id.nav_progress_settings_main);
        opened(activity, SettingsActivity.class);

        // Only the intent from the browser menu is used to build SettingsActivity; the second
        // opened() call just checks that the progress menu started it too.
        ActivityController<SettingsActivity> settings = Robolectric.buildActivity(SettingsActivity.class, settingsIntent).setup();
        SettingsFragment fragment = (SettingsFragment) settings.get().getSupportFragmentManager().findFragmentById(android.R.id.content);
        ListPreference homePage = fragment.findPreference("HomePageKey");
        ListPreference limit = fragment.findPreference("downloadLimitKey");
        homePage.setValue("https://duckduckgo.com");
        limit.setValue("3");
        idle();
        // Setting the ListPreference values must reach BrowseFragment's statics and both summaries
        // without reopening anything: the home page shows as DuckDuckGo and the limit of 3 as "3
        // downloads at a time".
        assertEquals("https://duckduckgo.com", BrowseFragment.HOME_PAGE);
        assertEquals(3, BrowseFragment.DOWNLOAD_LIMIT);
        assertEquals("DuckDuckGo", homePage.getSummary().toString());
        assertEquals("3 downloads at a time", limit.getSummary().toString());

        settings.pause().stop().destroy();
        // The statics go back to a google.com home page and a limit of 1, and the tab list is
        // cleared. The checks after launch() can then pass only if the new MainActivity reads both
        // values back from the stored preferences.
        BrowseFragment.HOME_PAGE = "https://www.google.com";
        BrowseFragment.DOWNLOAD_LIMIT = 1;
        MainActivity.webViewArrayList = null;
        launch();
        assertEquals("https://duckduckgo.com", shadowOf(BrowseFragment.currentwebView).getLastLoadedUrl());
        assertEquals(3, BrowseFragment.DOWNLOAD_LIMIT);
        // The limit is stored as the string "3", not as an int.
        assertEquals("3", PreferenceManager.getDefaultSharedPreferences(app).getString("downloadLimitKey", null));
        // The browser follows a home page changed while it runs.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("HomePageKey", "https://www.bing.com").commit();
        // This is asserted straight after commit(), with no idle() in between, so HOME_PAGE must
        // be updated within the commit call.
        assertEquals("https://www.bing.com", BrowseFragment.HOME_PAGE);
    }

    @Test
    public void swipingPastTheLastTipClosesThemAndOnlyTheFirstStartMarksThemSeen() {
        // Clearing ITSpurtPref removes the tips-seen flag, so the launch below behaves like a
        // first start.
        app.getSharedPreferences("ITSpurtPref", 0).edit().clear().commit();
        MainActivity activity = launch();
        choose(activity, R.id.nav_browser_how_to_downlaod);
        // After the menu choice, two tips intents are queued: this one carries from="browse", and
        // the next one carries from="splash".
        Intent fromMenu = shadowOf(activity).getNextStartedActivity();
        assertEquals("splash", opened(activity, TipsActivity.class).getStringExtra("from"));
        assertEquals("browse", fromMenu.getStringExtra("from"));

        assertTrue(swipePastTheLastTip("browse"));
        // Closing tips opened from the browser menu must not write the tips-seen key at all, not
        // even as false.
        assertFalse(app.getSharedPreferences("ITSpurtPref", 0).contains(app.getString(R.string.tips_seen_key)));
        assertTrue(swipePastTheLastTip("splash"));
        // Only the run started with from="splash" stores tips-seen as true.
        assertTrue(app.getSharedPreferences("ITSpurtPref", 0).getBoolean(app.getString(R.string.tips_seen_key), false));
        // With tips marked seen, a fresh launch starts no other activity.
        assertNull(shadowOf(launch()).getNextStartedActivity());
    }

    @Test
    public void privacyPolicyAndLicenceOpenFromTheBrowserMenu() {
        // Both menu items open the same PrivacyLicenseActivity class; only the text each one shows
        // tells them apart.
        MainActivity activity = launch();
        choose(activity, R.id.nav_browser_privacy_policy);
        PrivacyLicenseActivity privacy = Robolectric.buildActivity(PrivacyLicenseActivity.class, opened(activity, PrivacyLicenseActivity.class)).setup().get();
        assertTrue(showsText(privacy.getWindow().getDecorView(), app.getString(R.string.privacy_policy)));
        choose(activity, R.id.nav_browser_licance);
        PrivacyLicenseActivity licence = Robolectric.buildActivity(PrivacyLicenseActivity.class, opened(activity, PrivacyLicenseActivity.class)).setup().get();
        assertTrue(showsText(licence.getWindow().getDecorView(), app.getString(R.string.licence)));
    }
}
