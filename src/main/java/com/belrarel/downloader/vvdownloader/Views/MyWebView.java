/*
 * Makes a WebView, with JavaScript on, that passes its client, chrome and download events to
 * whichever WebViewCallBacks is current. Page starts, resource loads, progress and download
 * requests are passed on unchanged. A finished page is passed on and then inserted into the
 * history table with its title, URL and the current time. The callback can be swapped after
 * construction, so a tab kept in a list can serve a new fragment instance.
 */
package com.belrarel.downloader.vvdownloader.Views;

import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.webkit.DownloadListener;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.belrarel.downloader.vvdownloader.Data.HistoryContract;
import com.belrarel.downloader.vvdownloader.Data.HistoryDataBaseHelper;
import com.belrarel.downloader.vvdownloader.Fragments.BrowseFragment;
import com.belrarel.downloader.vvdownloader.InterFaces.WebViewCallBacks;

/**
 * One browser tab. Its page events go to the WebViewCallBacks of the fragment now on screen, and
 * every finished page is recorded in the history table.
 */
public class MyWebView extends WebView {
    /**
     * The listeners read this field through MyWebView.this each time an event fires, so a later
     * replacement takes effect for every event that follows.
     */
    private WebViewCallBacks webViewCallBacks;

    public MyWebView(Context context, WebViewCallBacks webViewCallBacks) {
        super(context);
        this.webViewCallBacks = webViewCallBacks;
        getSettings().setJavaScriptEnabled(true);

        // A WebViewClient keeps links loading inside this view.
        setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // The favicon may be null when none is known yet.
                MyWebView.this.webViewCallBacks.pageLoadingStarted(url, favicon);
            }

            @Override
            public void onLoadResource(WebView view, String url) {
                MyWebView.this.webViewCallBacks.onLoadResourceCalled(view, url);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                MyWebView.this.webViewCallBacks.pageLoadingFinished(view, url);
                // The title is read after the callback returns, and each finished load, including
                // a reload, adds its own row.
                addToHistory(view.getTitle(), url);
            }
        });

        setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                MyWebView.this.webViewCallBacks.updateProgress(newProgress);
            }
        });

        setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                // Only the URL, user agent and length are passed on; the content disposition and
                // MIME type are dropped here.
                MyWebView.this.webViewCallBacks.downLoadListenerCalled(url, userAgent, contentLength);
            }
        });
    }

    /**
     * Tabs outlive the fragment that made them, so the fragment on screen takes their events.
     */
    public void setCurruntInstanceOfBrowserFragment(BrowseFragment browseFragment) {
        // From here on, this tab's events reach only the given fragment, and the constructor's
        // callback receives none.
        this.webViewCallBacks = browseFragment;
    }

    /**
     * A page without a title keeps the table's default title.
     */
    private void addToHistory(String title, String url) {
        ContentValues values = new ContentValues();
        if (title != null) {
            values.put(HistoryContract.HistoryEntry.COLOUMN_TITLE, title);
        }
        values.put(HistoryContract.HistoryEntry.COLOUMN_URL, url);
        values.put(HistoryContract.HistoryEntry.COLOUMN_TIME_IN_MILLISECONDS, System.currentTimeMillis());
        // A helper is opened and closed for each page, so no database connection is held between
        // loads.
        HistoryDataBaseHelper helper = new HistoryDataBaseHelper(getContext());
        helper.getWritableDatabase().insert(HistoryContract.HistoryEntry.TABLE_NAME, null, values);
        helper.close();
    }
}
