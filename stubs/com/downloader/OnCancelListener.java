// Stand-in for the PRDownloader library (com.downloader), which no registry serves:
// a callback with no arguments.
package com.downloader;

public interface OnCancelListener {

    void onCancel();
}
