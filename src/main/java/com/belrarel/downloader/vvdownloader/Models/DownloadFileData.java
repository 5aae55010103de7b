/*
 * Describes one download shown in the queue: file name, size in bytes, source URL and a status
 * string. The status changes as the download moves on, and the size is formatted in megabytes for
 * display.
 */
package com.belrarel.downloader.vvdownloader.Models;

import java.text.DecimalFormat;

public class DownloadFileData {

    String filename;
    /**
     * Byte count; DownloadIntentService stores -1 here when the size couldn't be fetched.
     */
    int fileSize;
    String urlString;
    String status;

    public DownloadFileData(String filename, int fileSize, String urlString,String status) {
        this.filename = filename;
        this.fileSize = fileSize;
        this.urlString = urlString;
        this.status = status;
    }

    public String getFilename() {
        return filename;
    }

    public String getUrlString() {
        return urlString;
    }

    public String getFileSize() {
        DecimalFormat decimalFormat = new DecimalFormat("00.00");
        // Divides by one million, not 1048576. For example, 1500000 bytes gives 1.5, which the
        // "00.00" pattern formats as "01.50 MB".
        return decimalFormat.format(fileSize/1000000.00)+" MB";
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getStatus() {
        return status;
    }
}
