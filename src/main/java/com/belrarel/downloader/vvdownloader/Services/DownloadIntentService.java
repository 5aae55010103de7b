/*
 * Queues URL downloads and tracks each one in a shared static list that other components can read.
 * Each start request adds its entry from a separate metadata thread, while IntentService hands the
 * same intent, one at a time in arrival order, to onHandleIntent on its worker thread. The worker
 * marks the entry as running, goes to the foreground, downloads through NetworkUtils and then
 * drops the entry. Every change is reported with a "DownloadProgress" broadcast whose result_CODE
 * is 1 for started, 2 for completed and 3 for a list change.
 */
package com.belrarel.downloader.vvdownloader.Services;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.URLUtil;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.belrarel.downloader.vvdownloader.Activities.MainActivity;
import com.belrarel.downloader.vvdownloader.Models.DownloadFileData;
import com.belrarel.downloader.vvdownloader.R;
import com.belrarel.downloader.vvdownloader.Utils.NetworkUtils;

import java.io.IOException;
import java.util.ArrayList;

public class DownloadIntentService extends IntentService {
    /**
     * Extra key for the URL, read both by the metadata thread and by onHandleIntent, so a caller
     * must put the URL under exactly this key.
     */
    private final String DOWNLOAD_URL = "download url";
    /**
     * The same builder backs the foreground notification, is passed into
     * NetworkUtils.downlaodVideo and receives the completion text, all under notification id 1.
     */
    NotificationCompat.Builder downloadNotificationBuilder;
    private NotificationManagerCompat notificationManagerCompat;
    /**
     * Public and static. Entries are added on a separate thread started in onStartCommand, and
     * updated or removed on the worker thread, each while holding the list's lock.
     */
    public static volatile ArrayList<DownloadFileData> downloadFileDataArrayList = new ArrayList<>();

    public DownloadIntentService() {
        super("DownloadIntentService");

    }

    /**
     * Runs on the main thread for each request. The network metadata fetch goes to a new thread,
     * and the super call queues the intent for onHandleIntent, so listing and downloading proceed
     * concurrently.
     */
    public int onStartCommand(Intent intent, int flags, int startId) {

        new Thread() {
            public void run() {

                {
                    String url = intent.getStringExtra(DOWNLOAD_URL);
                    DownloadFileData downloadFileData;
                    try {
                        // May block on the network, which is why it stays off the main thread.
                        downloadFileData = NetworkUtils.fetchDownloadFileData(url);
                    } catch (IOException e) {
                        e.printStackTrace();
                        // The download still runs, so it is listed under the url's file name, its
                        // size unknown.
                        downloadFileData = new DownloadFileData(URLUtil.guessFileName(url, null, null), -1, url, "statusQueued");
                    }
                    synchronized (downloadFileDataArrayList) {
                        downloadFileDataArrayList.add(downloadFileData);
                    }
                    Intent progressIntent = new Intent("DownloadProgress");
                    // Code 3 tells listeners that the list contents changed.
                    progressIntent.putExtra("result_CODE", 3);
                    sendBroadcast(progressIntent);
                }
            }
        }.start();
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        notificationManagerCompat = NotificationManagerCompat.from(this);

        try {
            // A short wait gives the metadata thread time to add the entry. If it hasn't yet, the
            // loop below finds nothing and the status stays "statusQueued".
            Thread.sleep(300);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        String url = intent.getStringExtra(DOWNLOAD_URL);

//        Updating the Status in ArrayList
        if (downloadFileDataArrayList != null) synchronized (downloadFileDataArrayList) {
            for (DownloadFileData downloadFileData : downloadFileDataArrayList) {
                // Matches by URL and stops at the first hit, so if the same URL is queued twice,
                // only the earlier entry is marked.
                if (TextUtils.equals(downloadFileData.getUrlString(), intent.getStringExtra(DOWNLOAD_URL))) {
                    downloadFileData.setStatus("statusDownloadRunning");
                    System.out.println("Download Started and Status changed" + downloadFileData.getStatus());
                    break;
                }
            }
        }

        {
            Intent progressIntent = new Intent("DownloadProgress");
            // Sent even when the URL turns out to be null below.
            progressIntent.putExtra("result_CODE", 1);
            progressIntent.putExtra("DownloadComplete", true);

            this.sendBroadcast(progressIntent);
        }

        if (url != null) {
            downloadNotificationBuilder = createNotification();
            startForeground(1, downloadNotificationBuilder.build());

            // Runs on this worker thread. A null response means the download failed; its entry is
            // dropped from the list.
            String response = NetworkUtils.downlaodVideo(url, downloadNotificationBuilder, notificationManagerCompat, this);
            if (response == null) {
                Log.e("DownloadIntentService", "response is null");
                removeFromList(url);
            } else {
                Log.e("DownloadIntentService", response);
                // The second setContentText overrides the first, so the final text reads "Download
                // Complete..".
                downloadNotificationBuilder.setContentText("Download Complete....").setAutoCancel(true).setContentText("Download Complete..");
                notificationManagerCompat.notify(1, downloadNotificationBuilder.build());

                {
                    Intent progressIntent = new Intent("DownloadProgress");
                    // Code 2 is first sent with the DownloadComplete flag while the entry is still
                    // listed, then again without the flag after the entry is removed.
                    progressIntent.putExtra("result_CODE", 2);
                    progressIntent.putExtra("DownloadComplete", true);
                    sendBroadcast(progressIntent);
                }
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                //Removing downloaded item from arraylist
                removeFromList(url);

                {

                    Intent progressIntent = new Intent("DownloadProgress");
                    progressIntent.putExtra("result_CODE", 2);
                    sendBroadcast(progressIntent);

                }

                try {
                    // Pauses one second before this worker takes the next queued intent.
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        } else Log.e("DownloadIntentService", "Url is null");


        // The service leaves the foreground only when no entries remain, so queued or pending
        // downloads keep it foregrounded. Passing false leaves the last notification showing.
        if (downloadFileDataArrayList.isEmpty()) {
            stopForeground(false);
        }
    }

    /**
     * Drops the url's entry from the list, after a download completes or fails, and reports the
     * change with result_CODE 3.
     */
    private void removeFromList(String url) {
        if (downloadFileDataArrayList != null) synchronized (downloadFileDataArrayList) {
            for (DownloadFileData downloadFileData : downloadFileDataArrayList) {
                if (TextUtils.equals(downloadFileData.getUrlString(), url)) {
                    // Removing inside the for-each is only sound because of the break right after
                    // it; continuing the loop would throw ConcurrentModificationException.
                    downloadFileDataArrayList.remove(downloadFileData);
                    Intent progressIntent = new Intent("DownloadProgress");
                    progressIntent.putExtra("result_CODE", 3);
                    sendBroadcast(progressIntent);
                    break;
                }
            }
        }
    }

    private NotificationCompat.Builder createNotification() {
        Intent notificationIntent = new Intent(this, MainActivity.class);

        // Request code 0 and no flags; tapping the notification opens MainActivity.
        PendingIntent intent = PendingIntent.getActivity(this, 0, notificationIntent, 0);
        // Starts as an indeterminate progress bar titled "Fetching MetaData"; only the first post
        // alerts.
        return new NotificationCompat.Builder(this, "downloadServiceID")
                .setSmallIcon(R.drawable.ic_file_download_black_24dp)
                .setContentTitle("Fetching MetaData")
                .setContentText("please wait..")
                .setPriority(3).setCategory(NotificationCompat.CATEGORY_PROGRESS)
                .setContentIntent(intent).setProgress(100, 0, true)
                .setOnlyAlertOnce(true);

    }
}
