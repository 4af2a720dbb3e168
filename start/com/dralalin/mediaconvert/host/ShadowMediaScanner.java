package com.dralalin.mediaconvert.host;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;

/**
 * The host's part: a device's media scanner calls back once it has scanned a path, and the app
 * waits for that callback after every ffmpeg run and download. Robolectric's scanner records the
 * paths but never calls back, so this shadow does.
 */
@Implements(MediaScannerConnection.class)
public class ShadowMediaScanner {
    @Implementation
    protected static void scanFile(Context context, String[] paths, String[] mimeTypes,
                                   MediaScannerConnection.OnScanCompletedListener callback) {
        // Calls back at once, on the calling thread, once per path; the MIME types are ignored and
        // a null callback means nothing is reported.
        for (String path : paths) {
            if (callback != null) {
                callback.onScanCompleted(path, Uri.fromFile(new File(path)));
            }
        }
    }
}
