/*
 * Foreground service that starts one PRDownloader request per start intent and tracks it in seven
 * parallel static lists that ProgressFragment's adapter reads. Index i refers to the same download
 * in every list, so each add and remove must touch all seven at that index. Progress, completion,
 * cancel and error listeners find their index by download id, update the lists and adapter, and
 * lower total_number_of_downloads. When the count reaches zero, the service broadcasts CODE 2 and
 * stops itself. All statuses share notification id 1, so each notify replaces the previous text.
 */
package com.belrarel.downloader.vvdownloader.Services;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.IBinder;
import android.webkit.MimeTypeMap;
import android.webkit.URLUtil;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.belrarel.downloader.vvdownloader.Activities.MainActivity;
import com.belrarel.downloader.vvdownloader.Fragments.ProgressFragment;
import com.belrarel.downloader.vvdownloader.R;
import com.downloader.OnCancelListener;
import com.downloader.OnDownloadListener;
import com.downloader.OnProgressListener;
import com.downloader.PRDownloader;
import com.downloader.Progress;
import com.downloader.request.DownloadRequest;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;

public class Downloader_service extends Service {
    /**
     * Parallel lists: each start adds one entry to every list, and completion or a
     * connected-network error removes index i from all of them together.
     */
    public static ArrayList<String> downloading_file_url = new ArrayList<>();
    public static ArrayList<Integer> downloading_file_id = new ArrayList<>();
    public static ArrayList<String> downloading_file_name = new ArrayList<>();
    public static ArrayList<String> downloading_file_total_size = new ArrayList<>();
    public static ArrayList<Integer> downloading_file_progress = new ArrayList<>();
    public static ArrayList<String> downloading_file_status = new ArrayList<>();
    public static ArrayList<Boolean> did_user_paused = new ArrayList<>();
    /**
     * Number of requests started and not yet completed, cancelled or failed. It drives the
     * notification text and the stopSelf decision.
     */
    public static int total_number_of_downloads = 0;
    public static int no_of_running_downloads = 0;
    /**
     * Overwritten by each start; the listeners never read it, so earlier downloads are unaffected.
     */
    private String myHTTPUrl;
    private Notification builder;
    private boolean iserror = false;
    private String NameOfFile;
    private NotificationManagerCompat notificationManagerCompat;
    private NotificationCompat.Builder downloadNotificationBuilder;
    private String path;

    public Downloader_service() {
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The application is attached only once the service is created, not in the constructor.
        PRDownloader.initialize(getApplication());
    }


    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {

        //notifications
        downloadNotificationBuilder = createNotification();
        // Goes to the foreground before reading the intent, so even the missing-URL path below has
        // called startForeground. A restart after the system killed the service brings no intent.
        startForeground(1, downloadNotificationBuilder.build());

        if (intent != null && intent.hasExtra("key"))
            myHTTPUrl = intent.getStringExtra("key");
        else {
            stopForeground(true);
            stopSelf();
            return START_NOT_STICKY;
        }

        notificationManagerCompat = NotificationManagerCompat.from(this);


        // Target folder is the public Downloads directory plus the app's download_dir_name string.
        path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).toString() + "/" + getString(R.string.download_dir_name);


        // With videoName "clip" and a URL ending "a.mp4", the name becomes "clip.mp4"; without
        // videoName, URLUtil guesses the name from the URL.
        if (intent.hasExtra("videoName"))
            NameOfFile = intent.getStringExtra("videoName") + "." +
                    MimeTypeMap.getFileExtensionFromUrl(myHTTPUrl);
        else
            NameOfFile = URLUtil.guessFileName(myHTTPUrl, null, MimeTypeMap.getFileExtensionFromUrl(myHTTPUrl));


        // These two lists get their entries before the request exists, and the other five get
        // theirs after start(). Each start call adds exactly one entry to every list, so indices
        // stay aligned.
        downloading_file_progress.add(0);
        downloading_file_total_size.add("Queued..");
        // Listeners are attached to the built request before start() so no callback is missed.
        final DownloadRequest downloadRequest = PRDownloader.download(myHTTPUrl, path, NameOfFile).build();
        // A one-element array lets the anonymous listener update the last refresh time, since
        // captured locals must be effectively final.
        final long[] prevTime = {Calendar.getInstance().getTimeInMillis()};
        downloadRequest.setOnProgressListener(new OnProgressListener() {
            @Override
            public void onProgress(Progress progress) {

                // Integer math: 5242880 of 20971520 bytes gives 524288000 / 20971520 = 25.
                long percentage = (progress.currentBytes * 100) / progress.totalBytes;   //current download percentage

                // Linear search by download id, because list positions shift as other downloads
                // finish.
                for (int i = 0; i < downloading_file_id.size(); i++) {
                    if (downloading_file_id.get(i) == downloadRequest.getDownloadId()) {
                        downloading_file_progress.set(i, (int) percentage);
                        // For those numbers the text reads "5.00 Mb / 20.0 Mb", built with the
                        // field formatters below.
                        downloading_file_total_size.set(i, progress_conversion.format(progress.currentBytes / (double) (1024 * 1024)) + " Mb" + " / " + total_size_conversion.format(progress.totalBytes / (double) (1024 * 1024)) + " Mb");
                        //adapter refresh, at most every 500 ms
                        if (Calendar.getInstance().getTimeInMillis() - prevTime[0] > 500) {
                            prevTime[0] = Calendar.getInstance().getTimeInMillis();
                            if (ProgressFragment.adapter_downloader_service != null)
                                ProgressFragment.adapter_downloader_service.notifyDataSetChanged();

                        }
                    }

                }


            }
        });

        // A cancel only lowers the count and refreshes the notification; the lists keep their
        // entry for that download.
        downloadRequest.setOnCancelListener(new OnCancelListener() {
            @Override
            public void onCancel() {
                total_number_of_downloads--;
                //notifications
                notificationManagerCompat.notify(1, createNotification().setContentText(total_number_of_downloads + " file(s) downloading...").build());
                if (total_number_of_downloads == 0) {
                    // CODE 2 on "adapter_downloader_service" signals that no downloads remain.
                    sendBroadcast(new Intent("adapter_downloader_service").putExtra("CODE", 2));
                    stopSelf();
                }
            }
        });

        downloadRequest.start(new OnDownloadListener() {
            @Override
            public void onDownloadComplete() {
                // Removes index i from all seven lists in the same order so they stay aligned.
                for (int i = 0; i < downloading_file_id.size(); i++) {
                    if (downloading_file_id.get(i) == downloadRequest.getDownloadId()) {
                        Toast.makeText(getBaseContext(), " Download Complete.", Toast.LENGTH_SHORT).show();
                        downloading_file_url.remove(i);
                        downloading_file_id.remove(i);
                        downloading_file_name.remove(i);
                        downloading_file_total_size.remove(i);
                        downloading_file_status.remove(i);
                        downloading_file_progress.remove(i);
                        did_user_paused.remove(i);

                        if (ProgressFragment.adapter_downloader_service != null)
                            ProgressFragment.adapter_downloader_service.notifyDataSetChanged();
                    }

                }
                // Decremented once per completion, whether or not a list entry matched.
                total_number_of_downloads--;
                //notifications
                notificationManagerCompat.notify(1, createNotification().setContentText(total_number_of_downloads + " file(s) downloading...").build());


                if (total_number_of_downloads == 0) {
                    sendBroadcast(new Intent("adapter_downloader_service").putExtra("CODE", 2));
                    stopSelf();
                }
            }


            @Override
            public void onError(com.downloader.Error error) {
                // Branches on network state: with a connection the failure is final and the entry
                // is removed; without one the entry stays listed.
                ConnectivityManager cm = (ConnectivityManager) getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
                boolean isConnected = activeNetwork != null && activeNetwork.isConnected();
                if (isConnected) {
                    for (int i = 0; i < downloading_file_id.size(); i++) {
                        if (downloading_file_id.get(i) == downloadRequest.getDownloadId()) {
                            Toast.makeText(getApplication(), "Something went wrong ! try again", Toast.LENGTH_LONG).show();

                            // The partial file is looked up as "<name>.temp" under
                            // Downloads/DOWNLOADER.
                            File file_to_delete_if_error = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).toString() + "/DOWNLOADER/" + downloading_file_name.get(i) + ".temp");

                            file_to_delete_if_error.delete();

                            downloading_file_url.remove(i);
                            downloading_file_id.remove(i);
                            downloading_file_name.remove(i);
                            downloading_file_total_size.remove(i);
                            downloading_file_status.remove(i);
                            downloading_file_progress.remove(i);
                            did_user_paused.remove(i);

                            if (ProgressFragment.adapter_downloader_service != null)
                                ProgressFragment.adapter_downloader_service.notifyDataSetChanged();
                            iserror = true;
                            // Each connected-network failure counts as one finished download.
                            total_number_of_downloads--;

                            //notifications
                            notificationManagerCompat.notify(1, createNotification().setContentText(total_number_of_downloads + " file(s) downloading...").build());
                            if (total_number_of_downloads == 0) {
                                sendBroadcast(new Intent("adapter_downloader_service").putExtra("CODE", 2));
                                stopSelf();
                            }
                        }

                    }
                } else {
                    // Offline, only the count and notification change; the entry and its progress
                    // remain in every list.
                    for (int i = 0; i < downloading_file_id.size(); i++) {
                        if (downloading_file_id.get(i) == downloadRequest.getDownloadId()) {
                            Toast.makeText(getApplication(), "check network", Toast.LENGTH_LONG).show();
                            total_number_of_downloads--;

                            //notifications
                            notificationManagerCompat.notify(1, createNotification().setContentText(total_number_of_downloads + " file(s) downloading...").build());

                            if (ProgressFragment.adapter_downloader_service != null)
                                ProgressFragment.adapter_downloader_service.notifyDataSetChanged();
                        }
                    }
                }

            }

        });

        //registering the download in the tracking lists
        downloading_file_url.add(myHTTPUrl);
        // The id assigned by start() is what every listener searches for.
        downloading_file_id.add(downloadRequest.getDownloadId());
        downloading_file_name.add(downloadRequest.getFileName());
        // Status as PRDownloader reports it right after start, stored as text.
        downloading_file_status.add(PRDownloader.getStatus(downloadRequest.getDownloadId()).toString());
        did_user_paused.add(false);
        total_number_of_downloads = total_number_of_downloads + 1;

        //notifications
        notificationManagerCompat.notify(1, createNotification().setContentText(total_number_of_downloads + " file(s) downloading...").build());


        // Service's default return is START_STICKY, so a killed service may be recreated with a
        // null intent, which the check above handles.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Only started, never bound.
        return null;
    }

    /**
     * Field initializers run at construction, before any progress callback uses these.
     */
    DecimalFormat progress_conversion = new DecimalFormat("0.00");
    DecimalFormat total_size_conversion = new DecimalFormat("0.0");


    /**
     * Builds a fresh builder each call; notifying with id 1 replaces the current notification.
     */
    public NotificationCompat.Builder createNotification() {

        Intent notificationIntent = new Intent(this, MainActivity.class);

        PendingIntent intent = PendingIntent.getActivity(this, 0, notificationIntent, 0);

        return new NotificationCompat.Builder(this, "downloadServiceID")
                .setSmallIcon(R.drawable.ic_file_download_black_24dp)
                .setContentTitle("Downloader")
                .setContentText("Downloading..")
                .setOnlyAlertOnce(true)
                .setContentIntent(intent);


    }


    @Override
    public void onDestroy() {
        // false keeps the last notification visible after the service ends.
        stopForeground(false);
        super.onDestroy();
    }


}
