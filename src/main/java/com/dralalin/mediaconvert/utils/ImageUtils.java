/*
 * Two small image helpers: a color lookup that falls back to 0, and a PNG writer that reports
 * failures only by printing them.
 */
package com.dralalin.mediaconvert.utils;

import android.content.Context;
import android.graphics.Bitmap;

import androidx.core.content.ContextCompat;

import java.io.FileOutputStream;
import java.io.IOException;

public class ImageUtils {
    public static int getThemeColor(Context context, int id) {
        try {
            return ContextCompat.getColor(context, id);
        } catch (Exception e) {
            ErrorLogger.logError(e);
            return 0;
        }
    }

    /**
     * A null bitmap writes nothing, and the quality of 100 has no effect on lossless PNG. The
     * stream is closed in finally whether or not compress succeeded, and no failure reaches the
     * caller.
     */
    public static void saveBitmapAsPng(Bitmap bitmap, String filePath) {
        if(bitmap == null) return;
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(filePath);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if(fos != null)
                    fos.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
