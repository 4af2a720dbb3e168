package com.dralalin.mediaconvert.model;

import android.graphics.Bitmap;
import android.text.TextUtils;

import com.dralalin.mediaconvert.MainApp;
import com.dralalin.mediaconvert.utils.AppUtils;
import com.dralalin.mediaconvert.utils.ErrorLogger;
import com.dralalin.mediaconvert.utils.ImageUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;

/**
 * A stored conversion entry. It is saved as one "#"-joined string under the preference key
 * "item_<timestamp>", so the timestamp also serves as its identity.
 */
public class MediaItem {
    private String name;
    private String url;
    private String mimeType;
    private String thumbnailPath;
    private String outputPath;
    private Long sizeBytes = 0L;
    private Long durationMs = 0L;
    private Long timestamp = 0L;

    private MediaItem() { }

    public MediaItem(
            String name, String url, String mimeType, String outPath,
            Long sizeBytes, Long durationMs, Long timestamp) {
        this.name = name;
        this.url = url;
        this.mimeType = mimeType;
        this.outputPath = outPath;
        this.sizeBytes = sizeBytes;
        this.durationMs = durationMs;
        this.timestamp = timestamp;
    }

    /**
     * Reversed compare, so larger (newer) timestamps sort first.
     */
    private static int compareTimestamps(MediaItem a, MediaItem b) {
        //latest first
        return b.timestamp.compareTo(a.timestamp);
    }

    /**
     * Parses each "item_" preference back into fields, in the order save() writes them. A value
     * with too few parts or a non-numeric number aborts the whole load, and the method returns
     * null rather than an empty list.
     */
    public static ArrayList<MediaItem> loadAll() {
        try {
            ArrayList<MediaItem> result = new ArrayList<>();
            Map<String, ?> all = MainApp.appInstance.get().preferences.getAll();
            for (Map.Entry<String, ?> entry : all.entrySet()) {
                if (entry.getKey().startsWith("item_")) {
                    ErrorLogger.logMessage(entry.getValue().toString());
                    // save() escapes "#" inside a field, so only separators split the value.
                    String[] parts = entry.getValue().toString().split("#");
                    MediaItem mi = new MediaItem();
                    mi.setThumbnailPath(unescape(parts[0]));
                    mi.setName(unescape(parts[1]));
                    mi.setUrl(unescape(parts[2]));
                    mi.setMimeType(unescape(parts[3]));
                    mi.setOutputPath(unescape(parts[4]));
                    mi.setSizeBytes(Long.parseLong(parts[5]));
                    mi.setDurationMs(Long.parseLong(parts[6]));
                    mi.setTimestamp(Long.parseLong(parts[7]));
                    result.add(mi);
                }
            }
            sortItems(result);
            return result;
        } catch (Exception e) {
            ErrorLogger.logError(e);
            return null;
        }
    }

    private void setSizeBytes(Long sizeBytes) {
        this.sizeBytes = sizeBytes;
    }

    private void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    private static void sortItems(ArrayList<MediaItem> items) {
        try {
            Collections.sort(items, (a, b) -> compareTimestamps(a, b));
        } catch (Exception e) {
            ErrorLogger.logError(e);
        }
    }

    private void setDurationMs(Long durationMs) {
        this.durationMs = durationMs;
    }

    private void setOutputPath(String outputPath) {
        this.outputPath = outputPath;
    }

    /**
     * Returns true even if some removals failed, because removePref logs its own failures and does
     * not rethrow them.
     */
    public static boolean clearAll() {
        try {
            Map<String, ?> all = MainApp.appInstance.get().preferences.getAll();
            for (Map.Entry<String, ?> entry : all.entrySet()) {
                if (entry.getKey().startsWith("item_")) {
                    AppUtils.removePref(entry.getKey());
                }
            }
            return true;
        } catch (Exception e) {
            ErrorLogger.logError(e);
            return false;
        }
    }

    private void setTimestamp(Long timestamp) {
        this.timestamp = timestamp;
    }

    private void setThumbnailPath(String thumbnailPath) {
        try {
            this.thumbnailPath = thumbnailPath;
        } catch (Exception e) {
            ErrorLogger.logError(e);
            this.thumbnailPath = "";
        }
    }

    private void setName(String name) {
        this.name = name;
    }

    private void setUrl(String url) {
        this.url = url;
    }

    public void saveThumbnail(Bitmap bitmap) {
        try {
            // The file name uses the timestamp, so it matches the preference key; saving again
            // overwrites the same file.
            String thPath = AppUtils.getImagesDir() + File.separator + "th_" + this.timestamp + ".png";
            ImageUtils.saveBitmapAsPng(bitmap, thPath);
            this.thumbnailPath = thPath;
        } catch (Exception e) {
            ErrorLogger.logError(e);
            this.thumbnailPath = "";
        }
    }

    public String getThumbnailPath() {
        return this.thumbnailPath;
    }

    public String getName()
    {
        return this.name;
    }

    public String getUrl()
    {
        return this.url;
    }

    public Long getTimestamp()
    {
        return this.timestamp;
    }

    /** "%" and "#" in a text field are written as "%25" and "%23", so "#" only separates fields. */
    private static String escape(String field) {
        return field.replace("%", "%25").replace("#", "%23");
    }

    private static String unescape(String field) {
        return field.replace("%23", "#").replace("%25", "%");
    }

    /**
     * Empty text fields are written as "_" so split("#") still yields eight parts. On load, "_"
     * comes back literally and is not turned back into empty.
     */
    public boolean save() {
        try {
            String data = (TextUtils.isEmpty(this.thumbnailPath) ? "_" : escape(this.thumbnailPath)) + "#"
                    + (TextUtils.isEmpty(this.name) ? "_" : escape(this.name)) + "#"
                    + (TextUtils.isEmpty(this.url) ? "_" : escape(this.url)) + "#"
                    + (TextUtils.isEmpty(this.mimeType) ? "_" : escape(this.mimeType)) + "#"
                    + (TextUtils.isEmpty(this.outputPath) ? "_" : escape(this.outputPath)) + "#"
                    + String.valueOf(this.sizeBytes) + "#"
                    + String.valueOf(this.durationMs) + "#"
                    + String.valueOf(this.timestamp);
            // Two items with equal timestamps share a key, so the later save replaces the earlier
            // one.
            AppUtils.savePref("item_" + this.timestamp, data);
            return true;
        } catch (Exception e) {
            ErrorLogger.logError(e);
            return false;
        }
    }

    public void delete() {
        try {
            AppUtils.removePref("item_" + this.timestamp);
        } catch (Exception e) {
            ErrorLogger.logError(e);
        }
        try {
            // The length check skips short placeholders such as the "_" written by save().
            if(!TextUtils.isEmpty(this.thumbnailPath) && this.thumbnailPath.length() > 5){
                File f = new File(this.thumbnailPath);
                if (f.exists()) {
                    f.delete();
                }
            }
        } catch (Exception e) {
            ErrorLogger.logError(e);
        }
    }
}
