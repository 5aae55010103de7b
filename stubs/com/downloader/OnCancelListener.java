// Stand-in for PRDownloader, which no registry here serves: called on the main thread once a
// download is cancelled.
package com.downloader;

public interface OnCancelListener {
    void onCancel();
}
