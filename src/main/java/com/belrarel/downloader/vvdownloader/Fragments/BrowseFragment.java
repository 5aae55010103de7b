/*
 * Runs the in-app browser screen: a search box in a custom action bar, a container showing one tab
 * at a time, and a download button for video URLs. Tabs live in MainActivity.webViewArrayList, and
 * MainActivity.ACTIVE_WEB_VIEW_NUMBER holds the active index. The attached tab is the static
 * currentwebView, which onCreateView builds, restores or reattaches depending on whether the list
 * exists, is empty, or a new tab was asked for. Each MyWebView reports page start, progress,
 * finish and loaded resources back through the WebViewCallBacks methods, which drive the loading
 * flags and reveal the download button when a URL's extension maps to a video MIME type. Tapping
 * that button asks for a file name, checks write permission, starts Downloader_service and swaps
 * in ProgressFragment.
 */
package com.belrarel.downloader.vvdownloader.Fragments;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.MimeTypeMap;
import android.webkit.URLUtil;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.belrarel.downloader.vvdownloader.Activities.HistoryActivity;
import com.belrarel.downloader.vvdownloader.Activities.MainActivity;
import com.belrarel.downloader.vvdownloader.Activities.PrivacyLicenseActivity;
import com.belrarel.downloader.vvdownloader.Activities.SettingsActivity;
import com.belrarel.downloader.vvdownloader.Activities.TipsActivity;
import com.belrarel.downloader.vvdownloader.DataPersistances.BundleManager;
import com.belrarel.downloader.vvdownloader.InterFaces.WebViewCallBacks;
import com.belrarel.downloader.vvdownloader.R;
import com.belrarel.downloader.vvdownloader.Services.Downloader_service;
import com.belrarel.downloader.vvdownloader.Views.MyWebView;
import com.google.android.material.snackbar.Snackbar;

import java.lang.reflect.Method;
import java.util.ArrayList;

/**
 * Main tab in the Whole App
 * <p>
 * Contains a WebView, which works as an InBuilt Browser
 * It Detects The Video URL which is playing on the Webpage
 * It Keeps several open WebPages as tabs
 * History of the WebView.
 * Multiple Request Permissions
 * Write to External Storage
 * Reading from External Storage
 */

public class BrowseFragment extends Fragment implements SharedPreferences.OnSharedPreferenceChangeListener, WebViewCallBacks {
    /**
     * Read from the "downloadLimitKey" preference each time the view is created. It is static, so
     * every reader sees the same value, and onSharedPreferenceChanged does not refresh it.
     */
    public static int DOWNLOAD_LIMIT = 1;
    /**
     * Set by onLoadResourceCalled or downLoadListenerCalled when a video URL is seen. Cleared when
     * a visible button is reset on page start, after enqueueDownload, and in onDestroy, so null
     * means the button has nothing to download.
     */
    public static String URL_TO_DOWNLOAD; //url that is ready to be Downloaded
    private static final String DESKTOP_USER_AGENT = "Mozilla/5.0 (Windows NT 6.1; WOW64; rv:40.0) Gecko/20100101 Firefox/40.1";
    private static final int WRITE_EXTERNAL_STORAGE_PERMITTION_CODE = 2;
    private static final int WRITE_FILE_CODE = 1000;
    /**
     * Reassigned whenever a tab is added, restored or revisited, and nulled in onDestroy. Code
     * outside onCreateView has to expect null here.
     */
    public static MyWebView currentwebView; //always pointing to the current active webView to the screen
    public static boolean isDownloadButtonShown = false; //to detect the state of the download button
    public static String HOME_PAGE = "https://www.google.com"; // home page which is shared across the app
    private final String DOWNLOAD_URL = "download url";
    /**
     * Together with pageIsLoaded this decides what the refresh button does. Both are set by
     * pageLoadingStarted and pageLoadingFinished and by the button's stop branch. While both are
     * false, a click on the button does nothing.
     */
    private boolean pageIsLoading = false; //true when wbeView starts lloading a web page
    private boolean pageIsLoaded = false; //true as soon as web page is Loaded in webView
    private EditText searchUrlEditText; //EditText for Search WebPage url
    private FrameLayout webViewContainer;// Framelayout to take WebView
    private ProgressBar loadPageProgressBar;//ProgresBar use to show Progress of page load
    private ImageButton refreshCancelClearImageButton; // Reload the page when page is Loaded
    private MenuItem tabsMenuItem;
    /**
     * Only written by restoreState, which sets it to true once the saved tabs have been rebuilt.
     */
    private boolean stateRestored = false;
    private Context context;
    /**
     * The action bar layout inflated by setActionBar. It holds the search box and the refresh
     * button, so it must exist before bindAndInitializeData looks them up.
     */
    private View mCustomView;
    private RelativeLayout download_btn_bg; // layout of Button to click for Downlaod
    private ImageButton download_btn;  // Button to click for Downlaod
    /**
     * Holds the URL while the permission request is pending. onRequestPermissionsResult retries it
     * with an empty name, so a name typed in the dialog is not carried over.
     */
    String URL_FOR_PENDING_DOWNLOAD_DUE_TO_PERMITTION_REQUEST = null;

    /**
     * Instantiating WebView
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        /**
         * get The stored value saved in SharedPreferances
         */
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // The preference is stored as a string. The default "1" gives parseInt a number when the
        // key was never written.
        String downloadLimit = preferences.getString("downloadLimitKey", "1");
        if (downloadLimit != null) {
            DOWNLOAD_LIMIT = Integer.parseInt(downloadLimit);
        }
        HOME_PAGE = preferences.getString("HomePageKey", "https://www.google.com");

        // Registered on every view creation and unregistered in onDestroy.
        // onSharedPreferenceChanged applies only the home page key while the fragment lives.
        preferences.registerOnSharedPreferenceChangeListener(this);

        View browseView = inflater.inflate(R.layout.fragment_browse, container, false);
        final Bundle bundle = this.getArguments();

        // setActionBar has to run first, because it inflates mCustomView, and
        // bindAndInitializeData finds the search box and the refresh button inside it.
        setActionBar();
        bindAndInitializeData(browseView);
        download_btn_bg = browseView.findViewById(R.id.download_btn);
        download_btn = browseView.findViewById(R.id.download_btn_arrow);


        /**
         * keeps track of the search or Refresh, Cancel, clear
         */


        refreshCancelClearImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A loaded page is reloaded. A page still loading is stopped and marked loaded, so
                // the next click reloads it and the icon goes back to refresh.
                if (currentwebView != null) {
                    if (pageIsLoaded) {
                        currentwebView.reload();
                    } else if (pageIsLoading) {
                        currentwebView.stopLoading();
                        pageIsLoaded = true;
                        pageIsLoading = false;
                        refreshCancelClearImageButton.setImageResource(R.drawable.ic_refresh_black_24dp);
                    }
                }
            }
        });

        /**
         * Load the typed URL, or search for the typed text
         */
        searchUrlEditText.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only the ENTER key-down is handled and consumed. The key-up and all other keys
                // return false, so the EditText still receives them.
                if ((keyCode == KeyEvent.KEYCODE_ENTER) && (event.getAction() == KeyEvent.ACTION_DOWN)) {
                    ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                    NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
                    if (activeNetwork != null && activeNetwork.isConnected()) {
                        final String url = searchUrlEditText.getText().toString().trim();
                        if (TextUtils.isEmpty(url)) {
                            Toast.makeText(context, "please put the video URL first", Toast.LENGTH_SHORT).show();
                        } else if (url.contains("youtube.com")) {
                            currentwebView.loadUrl(buildUrl(HOME_PAGE));
                            showYoutubeAlert();
                        } else {
                            currentwebView.loadUrl(buildUrl(url));
                        }
                    } else {
                        Snackbar.make(v, "No Internet Connection", Snackbar.LENGTH_SHORT).show();
                    }
                    // The keyboard is hidden and focus cleared in every ENTER case, including the
                    // empty-text and no-network branches.
                    hideKeyboard();
                    searchUrlEditText.clearFocus();
                    return true;
                }
                return false;
            }
        });

        /**
         * No tabs yet: restore the saved instances of the WebViews; a link given on this cold
         * start then opens in a new tab below
         */
        boolean tabsRestored = MainActivity.webViewArrayList == null;
        // True only when the shared tab list was never created, as on a cold start. restoreState
        // then fills the list and attaches the active tab. When the fragment is recreated while
        // the list already exists, this is false and the reattach branch below handles it.
        if (tabsRestored) {
            MainActivity.webViewArrayList = new ArrayList<>();
            restoreState();
        }

        /**
         * All tabs are closed: open a new tab with the home page
         */
        if (MainActivity.webViewArrayList.size() == 0) {
            // Reached when every tab has been closed. The old view is removed from the container,
            // and a fresh view becomes index 0 and loads HOME_PAGE.
            webViewContainer.removeView(currentwebView);
            currentwebView = createNewWebView();
            MainActivity.webViewArrayList.add(currentwebView);
            MainActivity.ACTIVE_WEB_VIEW_NUMBER = MainActivity.webViewArrayList.indexOf(currentwebView);
            webViewContainer.addView(currentwebView, 0);
            currentwebView.requestFocus();
            currentwebView.loadUrl(HOME_PAGE);
        }

        /**
         * Creating a new Tab, with the given url if there is one
         */
        else if (bundle != null && bundle.containsKey("addNewTab") && bundle.getBoolean("addNewTab", false)) {
            // Asked for through the addNewTab argument. The new view is appended, so with 3 tabs
            // open it gets index 3 and ACTIVE_WEB_VIEW_NUMBER becomes 3. It loads the "url"
            // argument when one is given, otherwise HOME_PAGE.
            webViewContainer.removeView(currentwebView);
            currentwebView = createNewWebView();
            MainActivity.webViewArrayList.add(currentwebView);
            MainActivity.ACTIVE_WEB_VIEW_NUMBER = MainActivity.webViewArrayList.indexOf(currentwebView);
            webViewContainer.addView(currentwebView, 0);
            currentwebView.requestFocus();
            if (bundle.containsKey("url")) {
                currentwebView.loadUrl(bundle.getString("url"));
            } else {
                currentwebView.loadUrl(HOME_PAGE);
            }
        }

        /**
         * back to already opened Fragment i.e Browse Fragment
         */
        else if (!tabsRestored) {
            // The active tab is still alive from an earlier visit. It is detached from any
            // container still holding it, because a view can have only one parent. The flags are
            // set to loaded because no page-start callback will fire for a page already shown.
            currentwebView = MainActivity.webViewArrayList.get(MainActivity.ACTIVE_WEB_VIEW_NUMBER);
            if (currentwebView.getParent() != null) {
                ((ViewGroup) currentwebView.getParent()).removeView(currentwebView);
            }

            refreshCancelClearImageButton.setImageResource(R.drawable.ic_refresh_black_24dp);
            pageIsLoading = false;
            pageIsLoaded = true;
            webViewContainer.addView(currentwebView, 0);
            searchUrlEditText.setText(currentwebView.getUrl());

        }

        if (currentwebView != null) {
            // The listener goes only on the view that is current at this point. It returns false,
            // so the WebView still receives every touch for scrolling and clicks.
            currentwebView.setOnTouchListener(new View.OnTouchListener() {

                //keep the location of the motion
                float mLocation;
                //keep track of the action
                int mAction;
                //keeps the absolute position
                float mY;

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (v == null) return false;
                    if (!v.hasFocus()) v.requestFocus();
                    mAction = event.getAction();
                    mY = event.getY();
                    if (mAction == MotionEvent.ACTION_DOWN) {
                        //save the position where user started dragging
                        mLocation = mY;
                    } else if (mAction == MotionEvent.ACTION_UP) {
                        //move up or down
                        float deltaY = mY - mLocation;
                        // Example: finger down at y=300 and up at y=420 gives deltaY=120, which
                        // shows the action bar if the page is scrolled less than 90 px from the
                        // top. Up at y=180 gives -120 and hides it. Moves within 90 px either way
                        // change nothing.
                        if (deltaY > 90 && v.getScrollY() < 90) {
                            //Show action bar
                            ((AppCompatActivity) getActivity()).getSupportActionBar().show();
                        } else if (deltaY < -90) {
                            //Hide action bar
                            ((AppCompatActivity) getActivity()).getSupportActionBar().hide();
                        }
                        mLocation = 0;
                    }
                    return false;
                }
            });
        }

        download_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
                if (activeNetwork != null && activeNetwork.isConnected()) {
                    // URL_TO_DOWNLOAD is null when no video URL has been seen, or after a page
                    // start or a download cleared it.
                    if (URL_TO_DOWNLOAD != null) {
                        final EditText editText = new EditText(context);
                        editText.setMaxLines(1);
                        editText.setSingleLine();
                        editText.setHorizontallyScrolling(true);
                        editText.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                editText.selectAll();
                            }
                        });
                        // guessFileName derives a file name from the URL. The suggested name is
                        // everything before the last dot, so a URL ending in clip.mp4 suggests
                        // clip.
                        String file_name = URLUtil.guessFileName(URL_TO_DOWNLOAD, null, MimeTypeMap.getFileExtensionFromUrl(URL_TO_DOWNLOAD));
                        editText.setText(file_name.subSequence(0, file_name.lastIndexOf(".")));

                        new AlertDialog.Builder(context)
                                .setTitle("Download")
                                .setMessage("click download to continue..")
                                .setView(editText)
                                .setPositiveButton("Download", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        ((MainActivity) getActivity()).mInterstitialAd.show();
                                        // Dots are replaced by hyphens, so "my.trip" becomes
                                        // "my-trip". When the name is empty, a toast is shown and
                                        // the download still starts with "", which enqueueDownload
                                        // treats as no name at all.
                                        String video_name = editText.getText().toString().trim();
                                        if (video_name != null && !TextUtils.isEmpty(video_name)) {
                                            video_name = video_name.replace(".", "-");
                                            enqueueDownload(URL_TO_DOWNLOAD, video_name);
                                        } else {
                                            Toast.makeText(context, "Empty name cannot be Applied", Toast.LENGTH_SHORT).show();
                                            enqueueDownload(URL_TO_DOWNLOAD, "");
                                        }
                                    }
                                })
                                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                }).show();
                    } else {
                        Toast.makeText(context, "Something went Wrong Try again", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(context, "No Internet Connection", Toast.LENGTH_SHORT).show();
                }
            }
        });


        // Runs after all the branches above, so it reaches whichever view ended up current.
        currentwebView.setCurruntInstanceOfBrowserFragment(this);
        return browseView;
    }

    private void showYoutubeAlert() {
        // Shown after a youtube.com entry, once the home page load has started.
        new AlertDialog.Builder(context)
                .setTitle("Warning")
                .setMessage("videos on youtube page cannot be loaded, due to legal restrictions")
                .setPositiveButton("ok", null)
                .show();
    }

    /**
     * Binding Views and other useful initializers
     *
     * @param browseView
     */
    private void bindAndInitializeData(View browseView) {
        // The host activity. Toasts, dialogs and system services in this class use it through this
        // field.
        context = getActivity();

        searchUrlEditText = mCustomView.findViewById(R.id.et_url_to_load);
        webViewContainer = browseView.findViewById(R.id.web_view_container);
        loadPageProgressBar = browseView.findViewById(R.id.pb_page_loading);
        refreshCancelClearImageButton = mCustomView.findViewById(R.id.ib_browse_search_stop_refresh_clear);
    }

    @Override
    public void onDestroy() {
        // These static fields outlive the fragment. Resetting them keeps the next instance from
        // seeing this one's detached view, button state and URL.
        currentwebView = null;
        isDownloadButtonShown = false;
        download_btn_bg.setVisibility(View.GONE);
        URL_TO_DOWNLOAD = null;
        PreferenceManager.getDefaultSharedPreferences(getActivity()).unregisterOnSharedPreferenceChangeListener(this);
        super.onDestroy();

    }

    /**
     * hide the default Action Bar and Show the Custom Action Bar
     */
    private void setActionBar() {
        // Without this call, onCreateOptionsMenu and onPrepareOptionsMenu would not be called for
        // this fragment.
        setHasOptionsMenu(true);

        ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayShowTitleEnabled(false);

        LayoutInflater mInflater = LayoutInflater.from(getActivity());

        // Inflated with a null parent because setCustomView attaches it to the action bar.
        mCustomView = mInflater.inflate(R.layout.search_layout_in_action_bar, null);
        actionBar.setCustomView(mCustomView);
        actionBar.setDisplayShowCustomEnabled(true);
    }

    /**
     * Inflate the Top Right Option Menu 3 Dots
     *
     * @param menu
     * @param inflater
     */

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.browser_options_menu, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Put The Checked feature on Desktop Version Option Menu if Required
     *
     * @param menu
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // The desktop item is checked only when the current tab's user agent equals
        // DESKTOP_USER_AGENT. Otherwise it keeps its inflated state.
        if (currentwebView != null && DESKTOP_USER_AGENT.equals(currentwebView.getSettings().getUserAgentString())) {
            menu.findItem(R.id.nav_browser_desktop_version).setChecked(true);
        }

        if (menu != null) {
            // Reflection on the support MenuBuilder's hidden setOptionalIconsVisible makes
            // overflow items show their icons. Other menu classes are skipped, and any failure is
            // only logged.
            if (menu.getClass().getSimpleName().equals("MenuBuilder")) {
                try {
                    Method m = menu.getClass().getDeclaredMethod( "setOptionalIconsVisible", boolean.class);
                    m.setAccessible(true);
                    m.invoke(menu, true);
                } catch (Exception e) {
                    Log.e(getClass().getSimpleName(), "onMenuOpened...unable to set icons for overflow menu", e);
                }
            }
        }

        // Stored so setTabsChooserBackGround can set its icon. The switch there needs this item to
        // be found first.
        this.tabsMenuItem = menu.findItem(R.id.nav_switch_tab);
        setTabsChooserBackGround();

        super.onPrepareOptionsMenu(menu);
    }

    /**
     * Update the TabChooser Icon according to the number of Tabs Opened
     */
    private void setTabsChooserBackGround() {
        // Counts 0 to 9 get an icon with that exact number, and anything larger gets ic_tab_9plus,
        // so 12 tabs show the 9plus icon. Returns early while the tab list does not exist yet.
        if (MainActivity.webViewArrayList == null) return;
        switch (MainActivity.webViewArrayList.size()) {
            case 0:
                tabsMenuItem.setIcon(ContextCompat.getDrawable(getActivity(), R.drawable.ic_tab_blank_black_24dp));
                break;
            case 1:
                tabsMenuItem.setIcon(ContextCompat.getDrawable(getActivity(), R.drawable.ic_tab_1));
                break;
            case 2:
                tabsMenuItem.setIcon(ContextCompat.getDrawable(getActivity(), R.drawable.ic_tab_2));
                break;
            case 3:
                tabsMenuItem.setIcon(ContextCompat.getDrawable(getActivity(), R.drawable.ic_tab_3));
                break;
            case 4:
                tabsMenuItem.setIcon(ContextCompat.getDrawable(getActivity(), R.drawable.ic_tab_4));
                break;
            case 5:
                tabsMenuItem.setIcon(ContextCompat.getDrawable(getActivity(), R.drawable.ic_tab_5));
                break;
            case 6:
                tabsMenuItem.setIcon(ContextCompat.getDrawable(getActivity(), R.drawable.ic_tab_6));
                break;
            case 7:
                tabsMenuItem.setIcon(ContextCompat.getDrawable(getActivity(), R.drawable.ic_tab_7));
                break;
            case 8:
                tabsMenuItem.setIcon(ContextCompat.getDrawable(getActivity(), R.drawable.ic_tab_8));
                break;
            case 9:
                tabsMenuItem.setIcon(ContextCompat.getDrawable(getActivity(), R.drawable.ic_tab_9));
                break;
            default:
                tabsMenuItem.setIcon(ContextCompat.getDrawable(getActivity(), R.drawable.ic_tab_9plus));
                break;

        }
    }

    /**
     * Check if its first time to Open Activities,
     * if true shows the How to Download Tips
     */
    @Override
    public void onStart() {
        SharedPreferences pref = getActivity().getSharedPreferences("ITSpurtPref", Context.MODE_PRIVATE);
        // The tips screen opens whenever the tips-seen key is missing from this private preference
        // file. The check runs on every start, so the screen keeps opening until that key is
        // stored.
        if (!pref.contains(getString(R.string.tips_seen_key))) {
            Intent tipsIntent = new Intent(getActivity(), TipsActivity.class);
            tipsIntent.putExtra(getResources().getString(R.string.from_key), getResources().getString(R.string.from_value_splash));
            startActivity(tipsIntent);
        }
        super.onStart();
    }


    /**
     * Set Which option Menu Item will do what
     *
     * @param menuItem
     * @return
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            case R.id.nav_browser_add_new_tab:
                // new tab should be added here explicitly
                webViewContainer.removeView(currentwebView);
                currentwebView = createNewWebView();
                MainActivity.webViewArrayList.add(currentwebView);
                MainActivity.ACTIVE_WEB_VIEW_NUMBER = MainActivity.webViewArrayList.indexOf(currentwebView);
                webViewContainer.addView(currentwebView, 0);
                currentwebView.requestFocus();
                currentwebView.loadUrl(HOME_PAGE);
                getActivity().invalidateOptionsMenu();
                break;
            case R.id.nav_switch_tab:
                FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                // The tab chooser replaces this fragment in fragment_container with the enter and
                // exit animations.
                transaction.setCustomAnimations(R.anim.enter, R.anim.exit).replace(R.id.fragment_container, new ChooseTabsFragment()).commit();
                break;

            case R.id.nav_browser_desktop_version:
                // The checked state shows which agent is applied. Unchecking sets a mobile user
                // agent string, and checking sets DESKTOP_USER_AGENT. Both reload, so the page is
                // fetched again with the new agent. Only the current tab changes.
                if (menuItem.isChecked()) {
                    menuItem.setChecked(false);
                    currentwebView.getSettings().setUserAgentString("Mozilla/5.0 (Linux; Android 5.0; Nexus 5 Build/LPX13D) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/38.0.2125.102 Mobile Safari/537.36");
                    currentwebView.reload();
                } else {
                    menuItem.setChecked(true);
                    currentwebView.getSettings().setUserAgentString(DESKTOP_USER_AGENT);
                    currentwebView.reload();
                }
                break;
            case R.id.nav_browser_Home_page:
                if (currentwebView != null) {
                    currentwebView.loadUrl(HOME_PAGE);
                } else {
                    Toast.makeText(context, "Something went Wrong Reload the page", Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.nav_browser_history:
                // History opens as a new activity, and the hosting activity finishes.
                startActivity(new Intent(context, HistoryActivity.class));
                getActivity().finish();
                break;
            case R.id.nav_browser_clear_cache:
                // clearCache(true) also removes disk files for every tab. Cookies are cleared
                // through the process-wide CookieManager, so all tabs lose them.
                clearAllWebviewsCache();
                clearCookies(context);
                break;

            case R.id.nav_browser_find_in_page:

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    // Opens the find bar with an empty query. Only available on Jelly Bean and
                    // later.
                    currentwebView.showFindDialog("", true);
                }
                break;
            case R.id.nav_browser_forward:
                // A null tab and a tab without forward history both end in the same toast.
                if (currentwebView != null && currentwebView.canGoForward()) {
                    currentwebView.goForward();
                } else {
                    Toast.makeText(context, "Already on last page", Toast.LENGTH_SHORT).show();
                }
                break;

            case R.id.nav_browser_privacy_policy:
                startActivity(new Intent(context, PrivacyLicenseActivity.class).putExtra("privacy", true));
                break;
            case R.id.nav_browser_licance:
                startActivity(new Intent(context, PrivacyLicenseActivity.class));
                break;
            case R.id.nav_browser_settings:
                startActivity(new Intent(getActivity(), SettingsActivity.class));
                break;
            case R.id.nav_browser_how_to_downlaod:
                Intent tipsIntent = new Intent(getActivity(), TipsActivity.class);
                tipsIntent.putExtra(getResources().getString(R.string.from_key), getResources().getString(R.string.from_browse_value));
                startActivity(tipsIntent);
                break;
        }
        return super.onOptionsItemSelected(menuItem);
    }

    private void restoreState() {

        // The saved bundle carries "TotalWebViews", "TabNumber0" to "TabNumberN-1" and
        // "activeWebView". Each tab is rebuilt from its saved WebView state. Only the active one
        // is attached and reloaded, while the rest stay detached in the list; for example, 3 saved
        // tabs with active 1 attach index 1.
        Bundle webviewInstances = new BundleManager((MainActivity) getActivity()).restoreFromPreferences();

        if (webviewInstances != null) {
            int totalWebViews = webviewInstances.getInt("TotalWebViews");
            for (int i = 0; i < totalWebViews; i++) {
                MyWebView webViewItem = createNewWebView();
                Bundle wvBundle = webviewInstances.getBundle("TabNumber" + i);
                webViewItem.restoreState(wvBundle);
                MainActivity.webViewArrayList.add(webViewItem);
            }
            MainActivity.ACTIVE_WEB_VIEW_NUMBER = webviewInstances.getInt("activeWebView", 0);
            currentwebView = MainActivity.webViewArrayList.get(MainActivity.ACTIVE_WEB_VIEW_NUMBER);
            if (currentwebView.getParent() != null) {
                ((ViewGroup) (currentwebView.getParent())).removeView(currentwebView);
            }
            webViewContainer.addView(currentwebView, 0);
            currentwebView.reload();
        } else {
            // nothing saved: open a single tab with the home page
            MainActivity.webViewArrayList.add(createNewWebView());
            // With nothing saved, a single tab at index 0 is attached and loads HOME_PAGE.
            currentwebView = MainActivity.webViewArrayList.get(0);
            webViewContainer.addView(currentwebView, 0);
            currentwebView.loadUrl(HOME_PAGE);
        }
        stateRestored = true;
    }

    /**
     * get the MIME TYPE  of the URL
     *
     * @param url
     * @return
     */
    public static String getMimeType(String url) {
        String type = null;
        // getFileExtensionFromUrl takes the extension from the URL path, so .../clip.mp4 gives
        // "mp4" and the type "video/mp4". A URL whose extension the map does not know yields null.
        String extension = MimeTypeMap.getFileExtensionFromUrl(url);
        if (extension != null) {
            MimeTypeMap mime = MimeTypeMap.getSingleton();
            type = mime.getMimeTypeFromExtension(extension);
        }
        return type;
    }

    /**
     * build the master URL before layout'ing the webPage
     *
     * @param url
     * @return
     */
    private String buildUrl(String url) {
        String urlToLoad = url;
        if (!url.startsWith("http://") && !url.startsWith("https://")) {
            urlToLoad = "http://".concat(url);
        }
        if (Patterns.WEB_URL.matcher(urlToLoad).matches()) {
            return urlToLoad;
        }
        // The search uses the text as typed, without the added scheme, and Uri.encode
        // percent-encodes it, so "cat videos" is sent as cat%20videos.
        return "https://www.google.com/search?q=" + Uri.encode(url);
    }

    /**
     * hides the Default device Keyboard
     */
    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Uses the window token of whatever view currently has focus in the activity.
        imm.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), 0);
    }


    private void enqueueDownload(String url, String video_name) {
        //check permission
        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            // True means go ahead. It turns false only when the service's list already contains
            // this exact URL, in which case a toast is shown and nothing starts.
            boolean is_downloading = true;
            //check if its already downloading
            if (Downloader_service.downloading_file_url != null) {
                for (String item : Downloader_service.downloading_file_url) {
                    if (TextUtils.equals(item, url)) {
                        is_downloading = false;
                        Toast.makeText(context, "this file is Already downlaoding", Toast.LENGTH_SHORT).show();
                        break;
                    }
                }
            }

            if (is_downloading) {

                Intent intent = new Intent(getActivity(), Downloader_service.class);
                // An empty name adds no videoName extra, so the service receives only the URL
                // under "key".
                if (!video_name.isEmpty()) {
                    intent.putExtra("videoName", video_name);
                }
                intent.putExtra("key", url);
                getActivity().startService(intent);
                // Once the service is started, the progress screen replaces this fragment and the
                // bottom navigation selects it; commitNow puts it in place first, so the
                // navigation listener does not add a second one.
                FragmentTransaction transaction = getFragmentManager().beginTransaction();
                transaction.setCustomAnimations(R.anim.enter, R.anim.exit).replace(R.id.fragment_container, new ProgressFragment()).commitNow();
                ((MainActivity) getActivity()).bottomNavigationView.setSelectedItemId(R.id.nav_progress);
                Toast.makeText(context, "Downloading...", Toast.LENGTH_SHORT).show();
            }
        }

        //ask for permission and if accepted downlaod
        else {
            // Without write permission, the URL is parked and a request is made.
            // onRequestPermissionsResult picks it up.
            URL_FOR_PENDING_DOWNLOAD_DUE_TO_PERMITTION_REQUEST = url;
            requestStorageWritePermittion();
        }
        // These lines run in both branches. The button is hidden and the URL cleared even while
        // permission is pending, and only the pending field keeps the URL.
        URL_TO_DOWNLOAD = null;
        isDownloadButtonShown = false;
        download_btn_bg.setVisibility(View.GONE);
    }

    private void requestStorageWritePermittion() {
        // The rationale is true when the user has denied before without choosing never ask again.
        // In that case a dialog explains first, and only its ok button sends the request. Cancel
        // leaves the pending URL unused.
        if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(),
                Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            //user previous denied the permittion we need to explain him about the Permittion
            // Show an explanation to the user *asynchronously* -- don't block
            // this thread waiting for the user's response! After the user
            // sees the explanation, try again to request the permission.
            new androidx.appcompat.app.AlertDialog.Builder(getActivity())
                    .setTitle("Write Permittion required")
                    .setMessage("To write downlaoded Video in storage we need write permittions")
                    .setPositiveButton("ok", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The fragment's own requestPermissions is used, so the result comes
                            // back to this fragment's onRequestPermissionsResult with
                            // WRITE_FILE_CODE.
                            requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, WRITE_FILE_CODE);
                        }
                    })
                    .setNegativeButton("cancel", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    }).create().show();
        } else {

            // No need to explain & Request the permission
            requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, WRITE_FILE_CODE);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // If request is cancelled, the result arrays are empty.
        switch (requestCode) {
            case WRITE_FILE_CODE: {
                // grantResults follows the order of the requested array, so index 0 holds the
                // result for READ_EXTERNAL_STORAGE. A cancelled request gives an empty array and
                // shows the denied toast.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if (URL_FOR_PENDING_DOWNLOAD_DUE_TO_PERMITTION_REQUEST != null) {
                        enqueueDownload(URL_FOR_PENDING_DOWNLOAD_DUE_TO_PERMITTION_REQUEST, "");

                    }
                } else {
                    Toast.makeText(context, "Permition Denied", Toast.LENGTH_SHORT).show();
                }
            }

            break;
        }
    }

    /**
     * enable listener to webView
     * which invokes different methods in different Events
     *
     * @return
     */
    private MyWebView createNewWebView() {
        // Each new view gets this fragment as its callbacks, so page events from every tab arrive
        // here. The view comes back detached, and callers add it to the container themselves.
        final MyWebView webView = new MyWebView(getActivity(), this);
        webView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // BACK is consumed only when this tab has history to go back to. Otherwise false
                // leaves the key to the activity.
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    if (webView.canGoBack()) {
                        currentwebView.goBack();
                        return true;
                    }
                }
                return false;
            }
        });

        return webView;
    }

    @Override
    public void updateProgress(int newProgress) {
        //set the refresh Image
        if (pageIsLoading) {
            // Progress updates arrive during a load, so the icon stays on cancel while
            // pageIsLoading is set.
            refreshCancelClearImageButton.setImageResource(R.drawable.ic_cross_loading_clear_text);
        }
        this.loadPageProgressBar.setProgress(newProgress);
    }


    /**
     * Shows the download button when the download listener reports a video URL
     */
    @Override
    public void downLoadListenerCalled(final String url, final String contentDisposition, final long contentLength) {
            // The type comes only from the URL's extension; contentDisposition and contentLength
            // are not consulted. A link ending in .mp4 shows the green button and shakes the
            // arrow.
            String mimeType = getMimeType(url);
            if (mimeType != null && mimeType.contains("video")) {
                URL_TO_DOWNLOAD = url;
                download_btn_bg.setVisibility(View.VISIBLE);
                Animation animation = AnimationUtils.loadAnimation(BrowseFragment.this.getActivity(), R.anim.shake);
                download_btn_bg.setBackgroundResource(R.drawable.browser_download_btn_bg_green);
                download_btn.startAnimation(animation);
            }
    }

    /**
     * Invokes when webView loads Any resources like Images, videos, iFrames etc.
     *
     * @param view
     * @param url
     */

    @Override
    public void onLoadResourceCalled(WebView view, final String url) {
            // Resources on a page whose URL contains the checked substring never reveal the
            // button. Elsewhere, each resource with a video MIME type overwrites URL_TO_DOWNLOAD,
            // so the latest one wins.
            if (!view.getUrl().contains("dailymotion")) {
                String mimetype = getMimeType(url);
                System.out.println("MIME TYPe = " + mimetype);
                if (mimetype != null && mimetype.contains("video")) {
                    URL_TO_DOWNLOAD = url;
                    download_btn_bg.setVisibility(View.VISIBLE);
                    Animation animation = AnimationUtils.loadAnimation(BrowseFragment.this.getActivity(), R.anim.shake);
                    download_btn_bg.setBackgroundResource(R.drawable.browser_download_btn_bg_green);
                    download_btn.startAnimation(animation);
                }
            }

    }


    /**
     * invokes When page is Loaded
     *
     * @param view current webView
     * @param url  current url which loaded
     */
    @Override
    public void pageLoadingFinished(WebView view, String url) {
        // Marks the page loaded so the refresh button reloads, puts the final URL in the search
        // box, and hides the progress bar.
        pageIsLoading = false;
        refreshCancelClearImageButton.setImageResource(R.drawable.ic_refresh_black_24dp);
        pageIsLoaded = true;
        searchUrlEditText.setText(url);
        if (loadPageProgressBar.isShown()) {
            loadPageProgressBar.setVisibility(View.GONE);
        }
    }

    /**
     * Invoked When page is Beginning  to Load Fist
     *
     * @param url  url which is going to load on the WebPage
     * @param favicon icon provided by the url
     */
    @Override
    public void pageLoadingStarted(String url, Bitmap favicon) {
        pageIsLoading = true;
        refreshCancelClearImageButton.setImageResource(R.drawable.ic_cross_loading_clear_text);
        pageIsLoaded = false;

        loadPageProgressBar.setVisibility(View.VISIBLE);
        loadPageProgressBar.setProgress(0);
        searchUrlEditText.setText(url);
        // isShown is false when the button or any ancestor is not visible. In that case
        // URL_TO_DOWNLOAD keeps its earlier value.
        if (download_btn_bg.isShown()) {
            isDownloadButtonShown = false;
            download_btn_bg.setVisibility(View.GONE);
            URL_TO_DOWNLOAD = null;
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Only the home page is updated live. Other keys, including the download limit, wait until
        // the next onCreateView.
        if (key.equals("HomePageKey")) {
            HOME_PAGE = sharedPreferences.getString("HomePageKey", HOME_PAGE);
        }
    }


    @Override
    public void onPause() {
        super.onPause();
        // Forwards the lifecycle to the attached tab only; detached tabs are not paused.
        if (currentwebView != null) {
            currentwebView.onPause();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (currentwebView != null) {
            currentwebView.onResume();
        }
    }


    private void clearAllWebviewsCache() {
        // Walks every tab in the shared list, not just the current one.
        for (MyWebView myWebView : MainActivity.webViewArrayList) {
            myWebView.clearCache(true);
        }
        Toast.makeText(context, "cache cleared successfully", Toast.LENGTH_SHORT).show();
    }

    @SuppressWarnings("deprecation")
    private static void clearCookies(Context context) {
        // API 22 and later use removeAllCookies and flush. Older versions remove the cookies
        // between startSync and stopSync, then sync to persist the change.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            CookieManager.getInstance().removeAllCookies(null);
            CookieManager.getInstance().flush();
        } else {
            CookieSyncManager cookieSyncMngr = CookieSyncManager.createInstance(context);
            cookieSyncMngr.startSync();
            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.removeAllCookie();
            cookieManager.removeSessionCookie();
            cookieSyncMngr.stopSync();
            cookieSyncMngr.sync();
        }
    }


}
