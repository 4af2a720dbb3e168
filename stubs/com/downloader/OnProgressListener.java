// Stand-in for the PRDownloader library (com.downloader), which no registry serves:
// told how far a download has come.
package com.downloader;

public interface OnProgressListener {

    void onProgress(Progress progress);
}
