/*
 * Drives MainActivity under Robolectric through browser behaviour: the first tab and the tips
 * screen, links opened from intents, bottom navigation and its interstitial count, address-bar
 * entry, the stop/refresh button, menu items, and tabs that are saved on stop and restored by a
 * fresh launch. Results are read from the static state AppTest resets, mainly
 * MainActivity.webViewArrayList and BrowseFragment.currentwebView, and from Robolectric's WebView
 * records of loads and reloads, since no page is really fetched.
 */
package com.belrarel.downloader.vvdownloader;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.Menu;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageButton;

import com.belrarel.downloader.vvdownloader.Activities.MainActivity;
import com.belrarel.downloader.vvdownloader.Activities.TipsActivity;
import com.belrarel.downloader.vvdownloader.Fragments.BrowseFragment;
import com.belrarel.downloader.vvdownloader.Fragments.CompletedFragment;
import com.belrarel.downloader.vvdownloader.Fragments.ProgressFragment;
import com.google.android.gms.ads.InterstitialAd;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BrowserTest extends AppTest {

    /**
     * Robolectric's WebView fetches nothing; it records the URL passed to loadUrl, and these
     * assertions compare against that record.
     */
    private static String lastLoaded(WebView webView) {
        return shadowOf(webView).getLastLoadedUrl();
    }

    private static void enter(EditText addressBar, String text) {
        addressBar.setText(text);
        // Robolectric reports focus only where a test sets it, as typing in the field would.
        shadowOf((Activity) addressBar.getContext()).setCurrentFocus(addressBar);
        // Only key-down is dispatched, and idle then runs whatever the screen posted in response.
        addressBar.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        idle();
    }

    @Test
    public void launchShowsOneHomeTabAndAsksForTheTipsOnTheFirstStart() {
        // Clearing the preferences removes the tips_seen flag that AppTest sets, which makes this
        // count as a first start.
        app.getSharedPreferences("ITSpurtPref", 0).edit().clear().commit();
        MainActivity activity = launch();

        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof BrowseFragment);
        assertEquals(R.id.nav_browser, activity.bottomNavigationView.getSelectedItemId());
        assertEquals(1, MainActivity.webViewArrayList.size());
        assertEquals("https://www.google.com", lastLoaded(MainActivity.webViewArrayList.get(0)));
        // getNextStartedActivity returns the first activity started, which must be the tips screen
        // with from="splash".
        Intent tips = shadowOf(activity).getNextStartedActivity();
        assertEquals(TipsActivity.class.getName(), tips.getComponent().getClassName());
        assertEquals("splash", tips.getStringExtra("from"));
    }

    @Test
    public void linksFromOtherAppsAndFromHistoryOpenInNewTabs() {
        Robolectric.buildActivity(MainActivity.class).setup().pause().stop();
        // A cold start: nothing is in memory and the home tab is saved.
        MainActivity.webViewArrayList = null;
        launch(new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.com/watch?v=1#t=30")));
        // The saved home tab plus one new tab for the link, which becomes the active tab at index
        // 1.
        assertEquals(2, MainActivity.webViewArrayList.size());
        assertEquals(1, MainActivity.ACTIVE_WEB_VIEW_NUMBER);
        assertEquals(MainActivity.webViewArrayList.get(1), BrowseFragment.currentwebView);
        // The link is loaded verbatim, with its query and fragment kept.
        assertEquals("https://example.com/watch?v=1#t=30", lastLoaded(BrowseFragment.currentwebView));

        // The list is not cleared before this second launch, so a link carrying addNewTab adds a
        // third tab rather than restoring the saved ones.
        launch(new Intent(app, MainActivity.class).putExtra("addNewTab", true).putExtra("url", "http://example.org/"));
        assertEquals(3, MainActivity.webViewArrayList.size());
        assertEquals("http://example.org/", lastLoaded(BrowseFragment.currentwebView));
    }

    @Test
    public void bottomNavigationSwitchesScreensBackReturnsAndEverySecondProgressVisitAsksForTheAd() {
        MainActivity activity = launch();
        // A one-element array lets the anonymous subclass count calls, because locals captured by
        // it must be effectively final.
        int[] adsShown = {0};
        // isLoaded always answers true, so every ad the screen asks for is shown and counted.
        activity.mInterstitialAd = new InterstitialAd(activity) {
            @Override
            public boolean isLoaded() {
                return true;
            }

            @Override
            public void show() {
                adsShown[0]++;
            }
        };
        for (int visit = 1; visit <= 4; visit++) {
            activity.bottomNavigationView.setSelectedItemId(R.id.nav_progress);
            idle();
            assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof ProgressFragment);
            // Integer division: visits 1 to 4 expect 0, 1, 1 and 2 ads, so the ad comes on every
            // second visit to the progress screen.
            assertEquals(visit / 2, adsShown[0]);
            // Back from a secondary screen must return to the browser, reselect its navigation
            // item and keep tab 0 as the current view.
            activity.onBackPressed();
            idle();
            assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof BrowseFragment);
            assertEquals(R.id.nav_browser, activity.bottomNavigationView.getSelectedItemId());
            assertEquals(MainActivity.webViewArrayList.get(0), BrowseFragment.currentwebView);
        }
        activity.bottomNavigationView.setSelectedItemId(R.id.nav_completed);
        idle();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof CompletedFragment);
        activity.onBackPressed();
        idle();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof BrowseFragment);
    }

    @Test
    public void enterLoadsAnAddressWithHttpAddedOrSearchesForWords() {
        EditText addressBar = addressBar(launch());
        enter(addressBar, "example.com/clips");
        assertEquals("http://example.com/clips", lastLoaded(BrowseFragment.currentwebView));
        enter(addressBar, "https://example.org");
        assertEquals("https://example.org", lastLoaded(BrowseFragment.currentwebView));
        enter(addressBar, "funny cats");
        assertEquals("https://www.google.com/search?q=funny%20cats", lastLoaded(BrowseFragment.currentwebView));
    }

    @Test
    public void enterRefusesEmptyTextAndYoutubeAndNeedsANetwork() {
        MainActivity activity = launch();
        EditText addressBar = addressBar(activity);
        enter(addressBar, "example.com");

        // Blank text only shows a toast, so the last load is still the example.com address.
        enter(addressBar, "   ");
        assertEquals("please put the video URL first", ShadowToast.getTextOfLatestToast());
        assertEquals("http://example.com", lastLoaded(BrowseFragment.currentwebView));

        // A YouTube address is not opened; the tab loads the home page instead and a "Warning"
        // dialog appears.
        enter(addressBar, "https://m.youtube.com/watch?v=1");
        assertEquals("https://www.google.com", lastLoaded(BrowseFragment.currentwebView));
        assertEquals("Warning", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());

        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, entering an address loads nothing new and the page area shows
        // "No Internet Connection".
        shadowOf(connectivity).setActiveNetworkInfo(null);
        enter(addressBar, "example.net");
        assertEquals("https://www.google.com", lastLoaded(BrowseFragment.currentwebView));
        assertTrue(showsText(activity.getWindow().getDecorView(), "No Internet Connection"));
    }

    @Test
    public void refreshButtonStopsALoadingPageThenReloadsIt() {
        MainActivity activity = launch();
        WebView tab = BrowseFragment.currentwebView;
        ImageButton button = activity.getSupportActionBar().getCustomView().findViewById(R.id.ib_browse_search_stop_refresh_clear);
        // onPageStarted is fired by hand so that the page counts as loading. The first click must
        // then stop instead of reloading, and the second click, with loading stopped, reloads
        // once.
        shadowOf(tab).getWebViewClient().onPageStarted(tab, "https://www.google.com", null);
        button.performClick();
        assertEquals(0, shadowOf(tab).getReloadInvocations());
        button.performClick();
        assertEquals(1, shadowOf(tab).getReloadInvocations());
    }

    @Test
    public void browserMenuTogglesDesktopModeGoesHomeForwardFindsAndClears() {
        MainActivity activity = launch();
        WebView tab = BrowseFragment.currentwebView;
        Menu menu = shadowOf(activity).getOptionsMenu();

        // Desktop mode sets a Windows desktop user agent and choosing it again restores a mobile
        // one; each toggle reloads the tab, hence the count of 2.
        choose(activity, R.id.nav_browser_desktop_version);
        assertTrue(tab.getSettings().getUserAgentString().startsWith("Mozilla/5.0 (Windows NT"));
        // The check mark is read only after the menu is prepared again.
        activity.invalidateOptionsMenu();
        idle();
        assertTrue(menu.findItem(R.id.nav_browser_desktop_version).isChecked());
        choose(activity, R.id.nav_browser_desktop_version);
        assertTrue(tab.getSettings().getUserAgentString().contains("Mobile"));
        assertEquals(2, shadowOf(tab).getReloadInvocations());

        tab.loadUrl("https://example.com/");
        // Home loads HOME_PAGE, which AppTest sets to the google.com address.
        choose(activity, R.id.nav_browser_Home_page);
        assertEquals("https://www.google.com", lastLoaded(tab));

        // With no forward history, Forward only shows a toast.
        choose(activity, R.id.nav_browser_forward);
        assertEquals("Already on last page", ShadowToast.getTextOfLatestToast());

        // Find in page is only checked not to throw.
        choose(activity, R.id.nav_browser_find_in_page);

        // A cookie set beforehand must be gone after the cache is cleared, along with the disk
        // cache.
        CookieManager.getInstance().setCookie("https://example.com", "seen=1");
        choose(activity, R.id.nav_browser_clear_cache);
        assertTrue(shadowOf(tab).wasClearCacheCalled() && shadowOf(tab).didClearCacheIncludeDiskFiles());
        assertNull(CookieManager.getInstance().getCookie("https://example.com"));
        assertEquals("cache cleared successfully", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void tabsAreSavedOnStopAndRestoredOnTheNextStart() {
        ActivityController<MainActivity> first = Robolectric.buildActivity(MainActivity.class,
                app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup();
        choose(first.get(), R.id.nav_browser_add_new_tab);
        BrowseFragment.currentwebView.loadUrl("https://example.com/second");
        // Gives the new tab a back-forward entry, which the restored tab is compared with below.
        shadowOf(BrowseFragment.currentwebView).pushEntryToHistory("https://example.com/second");
        assertEquals(2, MainActivity.webViewArrayList.size());
        // Stopping the activity is what saves the tabs and the active index.
        first.pause().stop();

        // A new process: nothing is left in memory.
        MainActivity.webViewArrayList = null;
        MainActivity.ACTIVE_WEB_VIEW_NUMBER = 0;
        launch();
        assertEquals(2, MainActivity.webViewArrayList.size());
        assertEquals(1, MainActivity.ACTIVE_WEB_VIEW_NUMBER);
        assertEquals(MainActivity.webViewArrayList.get(1), BrowseFragment.currentwebView);
        assertEquals("https://example.com/second", BrowseFragment.currentwebView.copyBackForwardList().getCurrentItem().getUrl());
        // The restored active tab is reloaded once, and the two restored tabs are separate views
        // with the second one active.
        assertEquals(1, shadowOf(BrowseFragment.currentwebView).getReloadInvocations());
        assertFalse(MainActivity.webViewArrayList.get(0) == BrowseFragment.currentwebView);
    }
}
