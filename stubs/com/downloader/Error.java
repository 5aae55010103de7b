// Stand-in for PRDownloader, which no registry here serves: handed to onError when a download
// fails.
package com.downloader;

public class Error {
}
