/*
 * Callbacks that a WebView host receives from its clients: page start with favicon, loading
 * progress, each loaded resource, page finish, and a download request with its URL, user agent and
 * length.
 */
package com.belrarel.downloader.vvdownloader.InterFaces;

import android.graphics.Bitmap;
import android.webkit.WebView;

public interface WebViewCallBacks {
    public void pageLoadingStarted(String url,Bitmap favicon);
    public void updateProgress(int newprogress);
    public void downLoadListenerCalled(String url,String userAgent,long contentlength);
    public void onLoadResourceCalled(WebView view,String url);
    public void pageLoadingFinished(WebView view,String url);
}
