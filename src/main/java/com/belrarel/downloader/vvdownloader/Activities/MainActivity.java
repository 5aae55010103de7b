/*
 * Hosts the browser, progress and completed screens in one fragment container switched by a bottom
 * navigation bar, choosing the first screen from the launching intent. An interstitial ad is
 * loaded at start, reloaded after each close, and shown on every second switch to the progress
 * screen when one is ready. On stop, the tabs in the static webViewArrayList are packed into one
 * Bundle and handed to BundleManager. Back from a screen other than the browser returns to the
 * browser instead of leaving.
 */
package com.belrarel.downloader.vvdownloader.Activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.belrarel.downloader.vvdownloader.DataPersistances.BundleManager;
import com.belrarel.downloader.vvdownloader.Fragments.BrowseFragment;
import com.belrarel.downloader.vvdownloader.Fragments.CompletedFragment;
import com.belrarel.downloader.vvdownloader.Fragments.ProgressFragment;
import com.belrarel.downloader.vvdownloader.R;
import com.belrarel.downloader.vvdownloader.Views.MyWebView;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import java.util.ArrayList;

public class MainActivity extends AppCompatActivity {
    public BottomNavigationView bottomNavigationView;
    /**
     * Static, so the tab list and the active index are shared outside this activity. saveState
     * reads both, and the list may be null.
     */
    public static ArrayList<MyWebView> webViewArrayList;
    public static int ACTIVE_WEB_VIEW_NUMBER;
    public InterstitialAd mInterstitialAd;
    private int countToShowAd = 0;
    private static int countToShowAdLimit = 2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Field setup must come first because the intent handling below uses bottomNavigationView.
        // The listener is attached last, so the setSelectedItemId calls during intent handling
        // only mark the tab and do not trigger a second fragment replacement.
        initfields();
        ifBrowserIsLaunchedFromAnotherApp();
        attachListeners();

    }

    private void initfields() {
        bottomNavigationView = findViewById(R.id.bottom_navigation);
        mInterstitialAd = new InterstitialAd(this);
        mInterstitialAd.setAdUnitId(getResources().getString(R.string.interstitial_main));
        AdRequest adRequest = new AdRequest.Builder().build();
        mInterstitialAd.loadAd(adRequest);
        mInterstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                // A fresh request after every close means the next visit to the progress screen
                // can find a loaded ad.
                mInterstitialAd.loadAd(new AdRequest.Builder().build());
            }
        });
    }

    /**
     * Picks the first fragment. An "addNewTab" extra passes its url to a new browser tab. A VIEW
     * intent with data rebuilds the link and opens it in a new tab. Anything else opens the
     * browser with no arguments.
     */
    private void ifBrowserIsLaunchedFromAnotherApp() {
        Intent intent = getIntent();
        if (intent.hasExtra("addNewTab")) {
            BrowseFragment browseFragment = new BrowseFragment();
            String url = intent.getStringExtra("url");
            Bundle bundle = new Bundle();
            bundle.putBoolean("addNewTab", true);
            bundle.putString("url", url);
            browseFragment.setArguments(bundle);
            getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, browseFragment).commit();
            bottomNavigationView.setSelectedItemId(0);
        } else if (Intent.ACTION_VIEW.equals(intent.getAction())) {
            String url = null;
            if (intent.getData() != null) {
                Uri sharedUri = getIntent().getData();
                String scheme = sharedUri.getScheme();
                String data = sharedUri.getEncodedSchemeSpecificPart();
                // The scheme-specific part leaves out the link's "#fragment", which is put back.
                String uriFragment = sharedUri.getEncodedFragment();
                url = scheme + ":" + data + (uriFragment != null ? "#" + uriFragment : "");
            }
            System.out.println("url = " + url);
            if (url != null) {
                BrowseFragment browseFragment = new BrowseFragment();
                Bundle bundle = new Bundle();
                bundle.putBoolean("addNewTab", true);
                bundle.putString("url", url);
                browseFragment.setArguments(bundle);
                getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, browseFragment).commit();
                bottomNavigationView.setSelectedItemId(R.id.nav_browser);
            } else {
                BrowseFragment browseFragment = new BrowseFragment();
                getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, browseFragment).commit();
                bottomNavigationView.setSelectedItemId(R.id.nav_browser);
            }
        } else {
            BrowseFragment browseFragment = new BrowseFragment();
            getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, browseFragment).commit();
            bottomNavigationView.setSelectedItemId(R.id.nav_browser);
        }
    }

    private void attachListeners() {
        bottomNavigationView.setOnNavigationItemSelectedListener(new BottomNavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(MenuItem menuItem) {
                // The current fragment is checked so that choosing the screen already shown does
                // nothing, with no new instance and no animation.
                Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
                switch (menuItem.getItemId()) {
                    case R.id.nav_browser:
                        if (fragment instanceof BrowseFragment) {
                            return true;
                        }
                        fragment = new BrowseFragment();
                        break;
                    case R.id.nav_progress:
                        if (fragment instanceof ProgressFragment) {
                            return true;
                        }
                        fragment = new ProgressFragment();
                        // With a limit of 2 the count goes 0 to 1 on the first visit and shows no
                        // ad; the second visit reaches 2, resets to 0 and shows an ad if one is
                        // loaded, and so on for every second visit.
                        countToShowAd++;
                        if (countToShowAd >= countToShowAdLimit)
                            countToShowAd = 0;
                        if (countToShowAd == 0 && mInterstitialAd.isLoaded())
                            mInterstitialAd.show();
                        break;
                    case R.id.nav_completed:
                        if (fragment instanceof CompletedFragment) {
                            return true;
                        }
                        fragment = new CompletedFragment();
                        break;
                    default:
                        fragment = null;
                        break;
                }
                getSupportFragmentManager().beginTransaction().setCustomAnimations(R.anim.enter, R.anim.exit).replace(R.id.fragment_container, fragment).commit();
                return true;
            }
        });
    }

    @Override
    protected void onStop() {
        saveState();
        super.onStop();
    }

    /**
     * Each tab is stored as TabNumber0 to TabNumberN-1, alongside the total count and the active
     * index. With no tabs, nothing is written.
     */
    private void saveState() {
        Bundle outState = new Bundle();
        if (webViewArrayList != null && webViewArrayList.size() > 0) {
            outState.putInt("TotalWebViews", webViewArrayList.size());
            outState.putInt("activeWebView", ACTIVE_WEB_VIEW_NUMBER);
            for (int i = 0; i < webViewArrayList.size(); i++) {
                Bundle bundle = new Bundle();
                webViewArrayList.get(i).saveState(bundle);
                outState.putBundle("TabNumber" + i, bundle);
            }
            BundleManager bundleManager = new BundleManager(this);
            bundleManager.saveToPreferences(outState);
        }

    }

    @Override
    public void onBackPressed() {
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        // Back from any other fragment returns to the browser. The activity only exits from the
        // browser.
        // commitNow puts the browser in place before setSelectedItemId runs the listener, which
        // would otherwise replace it with a second browser.
        if (!(fragment instanceof BrowseFragment)) {
            fragment = new BrowseFragment();
            getSupportFragmentManager().beginTransaction().setCustomAnimations(R.anim.enter, R.anim.exit).replace(R.id.fragment_container, fragment).commitNow();
            bottomNavigationView.setSelectedItemId(R.id.nav_browser);
        } else {
            super.onBackPressed();
        }
    }
}
