// Stand-in for PRDownloader, which no registry here serves: UNKNOWN is the status of an id that
// is not downloading or paused (never started, completed, cancelled or failed).
package com.downloader;

public enum Status {
    RUNNING,
    PAUSED,
    UNKNOWN
}
