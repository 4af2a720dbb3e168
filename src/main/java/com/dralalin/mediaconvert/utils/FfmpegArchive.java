package com.dralalin.mediaconvert.utils;

import com.dralalin.mediaconvert.MainApp;
import com.dralalin.mediaconvert.R;

/**
 * Addresses of the ffmpeg archive (a zip holding ffmpeg and ffprobe) for a CPU arch, "64" or
 * "86". They are settings: ffmpeg_url and ffmpeg_url_alt in res/values/config.xml.
 */
public class FfmpegArchive {
    /**
     * arch fills the format argument of the ffmpeg_url string, so "64" and "86" give two
     * addresses. MainApp.appInstance must already hold the app.
     */
    public static String url(String arch) {
        return MainApp.appInstance.get().getString(R.string.ffmpeg_url, arch);
    }

    public static String alternativeUrl(String arch) {
        return MainApp.appInstance.get().getString(R.string.ffmpeg_url_alt, arch);
    }
}
