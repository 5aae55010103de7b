/*
 * Registers the low-importance "downloadServiceID" channel once, when the process starts, so it
 * exists before any service posts to it. On versions without channels, the compat call does
 * nothing.
 */
package com.belrarel.downloader.vvdownloader;

import android.app.Application;

import androidx.core.app.NotificationChannelCompat;
import androidx.core.app.NotificationManagerCompat;

/**
 * Creates the "downloadServiceID" notification channel that both download services post to.
 */
public class DownloaderApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        NotificationManagerCompat.from(this).createNotificationChannel(new NotificationChannelCompat.Builder(
                "downloadServiceID", NotificationManagerCompat.IMPORTANCE_LOW).setName("Downloads").build());
    }
}
