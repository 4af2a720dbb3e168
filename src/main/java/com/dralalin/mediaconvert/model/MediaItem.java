/*
 * Holds one conversion record: source and output paths, extensions, sizes, thumbnail path and
 * timestamp. It stores the record in the app's shared preferences as a single '#'-separated string
 * under the key 'item_' plus the timestamp. save writes that string, and loadAll reads every
 * 'item_' key back, unescapes the text fields and sorts the items newest first. delete and
 * clearAll remove keys, and delete also removes the thumbnail file written by saveThumbnail. The
 * timestamp is the identity: two items with the same timestamp share one key and one thumbnail
 * file name.
 */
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

public class MediaItem {
    private String sourcePath;
    private String outputPath;
    private String sourceExtension;
    private String thumbnailPath;
    private String outputExtension;
    /**
     * These defaults apply only to the no-argument constructor; the public constructor overwrites
     * them with whatever it is given.
     */
    private Long sourceSize = 0L;
    private Long outputSize = 0L;
    private Long timestamp = 0L;

    /**
     * Used by loadAll, which fills every field through the private setters.
     */
    private MediaItem() { }

    public MediaItem(
            String sourcePath, String outputPath, String sourceExtension, String outputExtension,
            Long sourceSize, Long outputSize, Long timestamp) {
        this.sourcePath = sourcePath;
        this.outputPath = outputPath;
        this.sourceExtension = sourceExtension;
        this.outputExtension = outputExtension;
        this.sourceSize = sourceSize;
        this.outputSize = outputSize;
        this.timestamp = timestamp;
    }

    /**
     * Passing b before a reverses the natural order, giving descending timestamps.
     */
    private static int compareTimestamps(MediaItem a, MediaItem b) {
        //latest first
        return b.timestamp.compareTo(a.timestamp);
    }

    /**
     * Returns null rather than an empty list when anything fails, such as a value with fewer than
     * eight parts, a size or timestamp that is not a number, or a preferences error. Keys without
     * the 'item_' prefix are skipped.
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
                    // Parts are read in the order save writes them, and only the five text fields
                    // pass through unescape.
                    mi.setThumbnailPath(unescape(parts[0]));
                    mi.setSourcePath(unescape(parts[1]));
                    mi.setOutputPath(unescape(parts[2]));
                    mi.setSourceExtension(unescape(parts[3]));
                    mi.setOutputExtension(unescape(parts[4]));
                    mi.setSourceSize(Long.parseLong(parts[5]));
                    mi.setOutputSize(Long.parseLong(parts[6]));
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

    private void setSourceSize(Long sourceSize) {
        this.sourceSize = sourceSize;
    }

    private void setSourceExtension(String sourceExtension) {
        this.sourceExtension = sourceExtension;
    }

    /**
     * A sort failure is only logged, so loadAll still returns the list in whatever order it was
     * left.
     */
    private static void sortItems(ArrayList<MediaItem> items) {
        try {
            Collections.sort(items, (a, b) -> compareTimestamps(a, b));
        } catch (Exception e) {
            ErrorLogger.logError(e);
        }
    }

    private void setOutputSize(Long outputSize) {
        this.outputSize = outputSize;
    }

    private void setOutputExtension(String outputExtension) {
        this.outputExtension = outputExtension;
    }

    /**
     * Removal goes through the preferences editor, not the map being iterated. removePref logs its
     * own failures, so they do not turn the result false. Thumbnail files are left on disk.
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

    private void setSourcePath(String sourcePath) {
        this.sourcePath = sourcePath;
    }

    private void setOutputPath(String outputPath) {
        this.outputPath = outputPath;
    }

    /**
     * The file name comes from the timestamp, so saving a thumbnail again for the same item
     * overwrites th_<timestamp>.png. An exception leaves thumbnailPath empty. The new path reaches
     * preferences only when save runs afterwards.
     */
    public void saveThumbnail(Bitmap bitmap) {
        try {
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

    public String getSourcePath()
    {
        return this.sourcePath;
    }

    public String getOutputPath()
    {
        return this.outputPath;
    }

    public Long getTimestamp()
    {
        return this.timestamp;
    }

    /** "%" and "#" in a text field are written as "%25" and "%23", so "#" only separates fields. */
    private static String escape(String field) {
        // '%' must be replaced before '#', or the '%' in each new '%23' would be escaped a second
        // time. Example: 'a#b%' becomes 'a#b%25' and then 'a%23b%25'.
        return field.replace("%", "%25").replace("#", "%23");
    }

    private static String unescape(String field) {
        // Undoes escape in the opposite order. Example: a saved literal '%23' is stored as
        // '%2523', which contains no '%23', so only the second replace acts and gives back '%23'.
        return field.replace("%23", "#").replace("%25", "%");
    }

    /**
     * Writes the eight fields in the order loadAll reads them, with each empty or null text field
     * written as '_' so no slot is blank. Because the key reuses the timestamp, saving an item
     * whose timestamp already exists replaces that entry.
     */
    public boolean save() {
        try {
            String data = (TextUtils.isEmpty(this.thumbnailPath) ? "_" : escape(this.thumbnailPath)) + "#"
                    + (TextUtils.isEmpty(this.sourcePath) ? "_" : escape(this.sourcePath)) + "#"
                    + (TextUtils.isEmpty(this.outputPath) ? "_" : escape(this.outputPath)) + "#"
                    + (TextUtils.isEmpty(this.sourceExtension) ? "_" : escape(this.sourceExtension)) + "#"
                    + (TextUtils.isEmpty(this.outputExtension) ? "_" : escape(this.outputExtension)) + "#"
                    + String.valueOf(this.sourceSize) + "#"
                    + String.valueOf(this.outputSize) + "#"
                    + String.valueOf(this.timestamp);
            AppUtils.savePref("item_" + this.timestamp, data);
            return true;
        } catch (Exception e) {
            ErrorLogger.logError(e);
            return false;
        }
    }

    /**
     * Removes the preference entry, then the thumbnail file, each in its own try block so a
     * failure in the first does not stop the second. The file is only touched when its path is
     * non-empty and longer than five characters.
     */
    public void delete() {
        try {
            AppUtils.removePref("item_" + this.timestamp);
        } catch (Exception e) {
            ErrorLogger.logError(e);
        }
        try {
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
