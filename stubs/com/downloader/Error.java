// Stand-in for the PRDownloader library (com.downloader), which no registry serves:
// why a download failed (inside this package the name hides java.lang.Error).
package com.downloader;

public class Error {

    private final String message;
    private final int responseCode;

    /** responseCode is the HTTP status, or -1 when the connection itself failed. */
    public Error(String message, int responseCode) {
        this.message = message;
        this.responseCode = responseCode;
    }
}
