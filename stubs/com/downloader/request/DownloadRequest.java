// Stand-in for PRDownloader, which no registry here serves: one HTTP download on a background
// thread into dirPath/fileName, written as fileName + ".temp" until it completes. Pause keeps the
// part, resume asks for the rest with a Range request (from the start where the server ignores
// it), cancel drops the part. Listeners are called on the main thread.
package com.downloader.request;

import android.os.Handler;
import android.os.Looper;

import com.downloader.Error;
import com.downloader.OnCancelListener;
import com.downloader.OnDownloadListener;
import com.downloader.OnProgressListener;
import com.downloader.Progress;
import com.downloader.Status;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class DownloadRequest {
    private static final AtomicInteger NEXT_ID = new AtomicInteger(1);
    /** Started downloads that are running or paused, by id. */
    private static final Map<Integer, DownloadRequest> ACTIVE = new ConcurrentHashMap<>();
    private static final long PROGRESS_INTERVAL_MS = 100;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Ids count up from 1, so the same url, folder and file started twice get two ids. The library
     * instead derives the id from url, dirPath and fileName.
     */
    private final int downloadId = NEXT_ID.getAndIncrement();
    private final String url;
    private final File dir;
    private final String fileName;
    private OnProgressListener onProgressListener;
    private OnCancelListener onCancelListener;
    private OnDownloadListener onDownloadListener;
    private Status status = Status.UNKNOWN;
    /** The thread allowed to write; a paused or cancelled download has none. */
    private Thread worker;

    DownloadRequest(String url, String dirPath, String fileName) {
        this.url = url;
        this.dir = new File(dirPath);
        this.fileName = fileName;
    }

    public static DownloadRequest find(int downloadId) {
        return ACTIVE.get(downloadId);
    }

    public DownloadRequest setOnProgressListener(OnProgressListener onProgressListener) {
        this.onProgressListener = onProgressListener;
        return this;
    }

    /**
     * This stub has no setOnStartOrResumeListener or setOnPauseListener, which the library's
     * request offers.
     */
    public DownloadRequest setOnCancelListener(OnCancelListener onCancelListener) {
        this.onCancelListener = onCancelListener;
        return this;
    }

    public int start(OnDownloadListener onDownloadListener) {
        this.onDownloadListener = onDownloadListener;
        ACTIVE.put(downloadId, this);
        resume();
        return downloadId;
    }

    public int getDownloadId() {
        return downloadId;
    }

    public String getFileName() {
        return fileName;
    }

    public synchronized Status getStatus() {
        return status;
    }

    public synchronized void pause() {
        if (status == Status.RUNNING) {
            status = Status.PAUSED;
            worker = null;
        }
    }

    public synchronized void resume() {
        if (status != Status.RUNNING) {
            status = Status.RUNNING;
            worker = new Thread(this::download, "download-" + downloadId);
            worker.start();
        }
    }

    public void cancel() {
        synchronized (this) {
            status = Status.UNKNOWN;
            worker = null;
            ACTIVE.remove(downloadId);
            tempFile().delete();
        }
        mainHandler.post(onCancelListener::onCancel);
    }

    private File tempFile() {
        return new File(dir, fileName + ".temp");
    }

    /** Whether the calling thread still owns this download; pause and cancel take it away. */
    private boolean isCurrentWorker() {
        return worker == Thread.currentThread();
    }

    private void download() {
        File temp = tempFile();
        HttpURLConnection connection = null;
        try {
            dir.mkdirs();
            long written = temp.length();
            connection = (HttpURLConnection) new URL(url).openConnection();
            if (written > 0) {
                connection.setRequestProperty("Range", "bytes=" + written + "-");
            }
            int code = connection.getResponseCode();
            if (code >= 400) {
                throw new IOException("HTTP " + code + " for " + url);
            }
            boolean append = code == HttpURLConnection.HTTP_PARTIAL;
            if (!append) {
                written = 0;
            }
            long length = connection.getContentLengthLong();
            long total = length < 0 ? -1 : written + length;
            long lastProgress = 0;
            OutputStream file;
            synchronized (this) {
                if (!isCurrentWorker()) {
                    return;
                }
                file = new FileOutputStream(temp, append);
            }
            try (InputStream in = connection.getInputStream(); OutputStream out = file) {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    synchronized (this) {
                        if (!isCurrentWorker()) {
                            return;
                        }
                        out.write(buffer, 0, read);
                    }
                    written += read;
                    long now = System.currentTimeMillis();
                    if (now - lastProgress >= PROGRESS_INTERVAL_MS || written == total) {
                        lastProgress = now;
                        Progress progress = new Progress(written, total);
                        mainHandler.post(() -> onProgressListener.onProgress(progress));
                    }
                }
            }
            synchronized (this) {
                if (!isCurrentWorker()) {
                    return;
                }
                if (!temp.renameTo(new File(dir, fileName))) {
                    throw new IOException("cannot rename " + temp);
                }
                finish();
            }
            mainHandler.post(onDownloadListener::onDownloadComplete);
        } catch (IOException e) {
            synchronized (this) {
                if (isCurrentWorker()) {
                    finish();
                    mainHandler.post(() -> onDownloadListener.onError(new Error()));
                }
            }
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /** Forgets a download that has ended: its id then reads as UNKNOWN. */
    private void finish() {
        status = Status.UNKNOWN;
        worker = null;
        ACTIVE.remove(downloadId);
    }
}
