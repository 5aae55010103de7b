/*
 * Holds one finished download file with its name, size, URI, duration and modification time, plus
 * a thumbnail that is attached after construction. Instances are Comparable, so a list of them
 * sorts by modification time, oldest first.
 */
package com.belrarel.downloader.vvdownloader.Models;

import android.graphics.Bitmap;

import java.io.File;

public class CompletedDownlaodsData implements Comparable<CompletedDownlaodsData> {
    private String fileName;
    private long fileSize;
    private String fileUri;
    /**
     * Stays null until setFileThumbnailBitmap is called, since the constructor doesn't take a
     * bitmap.
     */
    private Bitmap fileThumbnailBitmap;
    private long fileDuration;
    private File file;
    private long modificationtime;

    public CompletedDownlaodsData(File file, String fileName, long fileSize, String fileUri, long fileDuration,long modificationtime) {
        this.file = file;
        this.fileName = fileName;
        this.fileSize = fileSize;
        this.fileUri = fileUri;
        this.fileDuration = fileDuration;
        this.modificationtime = modificationtime;
    }

    public long getModificationtime() {
        return modificationtime;
    }


    public void setFileThumbnailBitmap(Bitmap fileThumbnailBitmap) {
        this.fileThumbnailBitmap = fileThumbnailBitmap;
    }

    public void setFileDuration(long fileDuration) {
        this.fileDuration = fileDuration;
    }

    public String getFileName() {
        return fileName;
    }

    public long getFileSize() {
        return fileSize;
    }

    public String getFileUri() {
        return fileUri;
    }

    public Bitmap getFileThumbnailBitmap() {
        return fileThumbnailBitmap;
    }

    public long getFileDuration() {
        return fileDuration;
    }

    public File getFile() {
        return file;
    }

    public void setFileName(String name) {
        fileName = name;
    }

    @Override
    public int compareTo(CompletedDownlaodsData o) {
        // Comparing rather than subtracting the two longs keeps the int result from overflowing.
        // For example, times 1000 and 2000 give -1, so the older file sorts first.
        if (this.getModificationtime() == o.getModificationtime()) {
            return 0;
        } else {
            if (this.getModificationtime() > o.getModificationtime()) {
                return 1;
            } else {
                return -1;
            }
        }
    }


}
