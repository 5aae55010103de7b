/*
 * Does the HTTP side of a download with HttpURLConnection: a HEAD request learns a file's name and
 * size for queueing, and a GET streams the body into a folder under the public Downloads
 * directory. Both go through open, which turns a status of 400 or more into an IOException, and
 * through fileName, which builds the name from the URL and the Content-Disposition and
 * Content-Type headers. During the GET, publishProgress updates the notification and sends a
 * broadcast, at most once per PROGRESS_INTERVAL_MS while bytes arrive and once more after the last
 * byte.
 */
package com.belrarel.downloader.vvdownloader.Utils;

import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.util.Log;
import android.webkit.URLUtil;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.belrarel.downloader.vvdownloader.Models.DownloadFileData;
import com.belrarel.downloader.vvdownloader.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * HTTP work of DownloadIntentService: the file's name and size, and the download itself.
 */
public class NetworkUtils {

    /**
     * Limits progress updates to about two a second, so the notification is not rebuilt after
     * every 8 KiB read.
     */
    private static final long PROGRESS_INTERVAL_MS = 500;

    /**
     * Asks the server for the file's headers only; a size the server does not give reads -1.
     */
    public static DownloadFileData fetchDownloadFileData(String url) throws IOException {
        // HEAD returns only headers, so the size is learned without fetching the body.
        HttpURLConnection connection = open(url, "HEAD");
        try {
            // "statusQueued" is the status the new entry starts with; no bytes have been fetched
            // yet.
            return new DownloadFileData(fileName(url, connection), connection.getContentLength(), url, "statusQueued");
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Saves the file in Downloads/download_dir_name, showing its progress in the notification and
     * in "DownloadProgress" broadcasts (result_CODE 0). Returns the saved file's path, or null when
     * the download fails.
     */
    public static String downlaodVideo(String url, NotificationCompat.Builder downloadNotificationBuilder,
                                       NotificationManagerCompat notificationManagerCompat, Context context) {
        HttpURLConnection connection = null;
        try {
            connection = open(url, "GET");
            String fileName = fileName(url, connection);
            // getContentLength returns an int, reading -1 when the length is missing or larger
            // than Integer.MAX_VALUE, for example a file over 2 GiB.
            int sizeOfFile = connection.getContentLength();
            File directory = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), context.getString(R.string.download_dir_name));
            // The result of mkdirs is not checked; if the folder cannot be made, the
            // FileOutputStream below throws and the method returns null.
            directory.mkdirs();
            // A file with the same name is overwritten, since FileOutputStream truncates it.
            File file = new File(directory, fileName);
            downloadNotificationBuilder.setContentTitle(fileName).setContentText("Downloading..");

            int totalReadBytes = 0;
            // Starting at 0 makes the first chunk publish at once, because the current time is far
            // past 0 ms.
            long lastUpdate = 0;
            // try-with-resources closes both streams before the final publish, so the file is
            // complete when its path is returned.
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                    totalReadBytes += read;
                    if (System.currentTimeMillis() - lastUpdate >= PROGRESS_INTERVAL_MS) {
                        lastUpdate = System.currentTimeMillis();
                        publishProgress(fileName, sizeOfFile, totalReadBytes, downloadNotificationBuilder, notificationManagerCompat, context);
                    }
                }
            }
            // Final update after the loop, so the bar reaches 100% even when the last chunk fell
            // inside the throttle interval; 1,000,000 of 1,000,000 bytes gives 100.
            publishProgress(fileName, sizeOfFile, totalReadBytes, downloadNotificationBuilder, notificationManagerCompat, context);
            // This removes the bar from the builder only; the change shows when the builder is
            // next posted.
            downloadNotificationBuilder.setProgress(0, 0, false);
            return file.getAbsolutePath();
        } catch (IOException e) {
            Log.e("NetworkUtils", "download failed: " + url, e);
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private static HttpURLConnection open(String url, String method) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestMethod(method);
        // getResponseCode sends the request and waits for the status, so connection and HTTP
        // failures surface here, before any body is read.
        int responseCode = connection.getResponseCode();
        // Any code below 400 is accepted, including 206 for a partial range.
        if (responseCode >= 400) {
            connection.disconnect();
            throw new IOException("HTTP " + responseCode + " for " + url);
        }
        return connection;
    }

    private static String fileName(String url, HttpURLConnection connection) {
        // guessFileName takes a name from Content-Disposition first, else from the URL's last path
        // segment, and adds an extension from the MIME type when the name has none.
        return URLUtil.guessFileName(url, connection.getHeaderField("Content-Disposition"), connection.getContentType());
    }

    /**
     * A size of -1 (unknown) leaves the notification's bar indeterminate.
     */
    private static void publishProgress(String fileName, int sizeOfFile, int totalReadBytes, NotificationCompat.Builder downloadNotificationBuilder,
                                        NotificationManagerCompat notificationManagerCompat, Context context) {
        // The check excludes both 0 and the unknown size -1, so there is never a division by zero
        // or by a negative size.
        if (sizeOfFile > 0) {
            // The product is taken in long because bytes times 100 leaves the int range above
            // about 21 MB; 2,500,000 of 10,000,000 bytes gives 25.
            downloadNotificationBuilder.setProgress(100, (int) (totalReadBytes * 100L / sizeOfFile), false);
        } else {
            downloadNotificationBuilder.setProgress(0, 0, true);
        }
        // Posting with the fixed id 1 replaces the same notification instead of adding a new one.
        notificationManagerCompat.notify(1, downloadNotificationBuilder.build());
        context.sendBroadcast(new Intent("DownloadProgress").putExtra("result_CODE", 0).putExtra("sizeOfFile", sizeOfFile)
                .putExtra("totalReadBytes", totalReadBytes).putExtra("fileName", fileName));
    }
}
