// Stand-in for the PRDownloader library (com.downloader), which no registry serves:
// the entry point that starts describing a download.
package com.downloader;

public class PRDownloader {

    private PRDownloader() {
    }

    public static DownloadRequestBuilder download(String url, String dirPath, String fileName) {
        return new DownloadRequestBuilder(url, dirPath, fileName);
    }
}
