// Stand-in for the PRDownloader library (com.downloader), which no registry serves:
// how far a download has come.
package com.downloader;

public class Progress {

    /** Bytes downloaded so far. */
    public long a;
    /** Total bytes, or -1 when not known. */
    public long b;

    public Progress(long a, long b) {
        this.a = a;
        this.b = b;
    }
}
