// Stand-in for the PRDownloader library (com.downloader), which no registry serves:
// how far a download has come.
package com.downloader;

public class Progress {

    /** Bytes downloaded so far. */
    public long currentBytes;
    /** Total bytes, or -1 when not known. */
    public long totalBytes;

    public Progress(long currentBytes, long totalBytes) {
        this.currentBytes = currentBytes;
        this.totalBytes = totalBytes;
    }
}
