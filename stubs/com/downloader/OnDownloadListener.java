// Stand-in for the PRDownloader library (com.downloader), which no registry serves:
// told how a download ended.
package com.downloader;

public interface OnDownloadListener {

    void onDownloadComplete();

    void onError(Error error);
}
