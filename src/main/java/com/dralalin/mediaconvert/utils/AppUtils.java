/*
 * Static helpers shared across the app: unit conversion, soft-keyboard control, a home-screen
 * intent, StrictMode switches, MIME and content-type lookups, zip extraction, and typed wrappers
 * over the shared preferences held by MainApp. The app's folders live under the external storage
 * root, and createAppDirs builds them. The config, images and download getters return an empty
 * string until their folder exists, so createAppDirs needs to run before them. All methods except
 * fromHtmlCompat catch their own exceptions, pass them to ErrorLogger and return a fallback
 * instead of throwing.
 */
package com.dralalin.mediaconvert.utils;

import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.os.Build;
import android.os.Environment;
import android.os.StrictMode;
import android.text.Html;
import android.text.Spanned;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.MimeTypeMap;
import android.widget.EditText;

import com.dralalin.mediaconvert.MainApp;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;

public class AppUtils {
    /**
     * Multiplies by the display density and truncates toward zero: 10 dp at density 2.75 gives
     * 27.5, returned as 27. A null context or a failure returns dp unchanged.
     */
    public static int dpToPx(int dp, Context context)
    {
        if(context == null) return dp;
        float px = dp;
        try {
            px *= context.getResources().getDisplayMetrics().density;
        } catch (Exception e) {
            ErrorLogger.logError(e);
            return dp;
        }
        return (int)px;
    }

    /**
     * Only reports the folder and never creates it; a missing folder or a failure gives the empty
     * string.
     */
    public static String getConfigDir() {
        try {
            File root = Environment.getExternalStorageDirectory();
            File configDir = new File(root, "ThenMediaConverter/Config");
            if(configDir.exists()) {
                return configDir.getAbsolutePath();
            }
            else {
                return "";
            }
        } catch (Exception e) {
            ErrorLogger.logError(e);
            return "";
        }
    }

    /**
     * Opens the launcher's home screen. FLAG_ACTIVITY_NEW_TASK lets the call start an activity
     * from a context that is not an Activity.
     */
    public static void goHome(Context context) {
        try {
            final Intent i = new Intent(Intent.ACTION_MAIN, null);
            i.addCategory(Intent.CATEGORY_HOME);
            i.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(i);
        } catch (Exception e) {
            ErrorLogger.logError(e);
        }
    }

    public static void hideKeyboard(EditText editText) {
        try {
            InputMethodManager imm = (InputMethodManager) editText.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null)
                imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
        }
        catch (Exception e) {
            ErrorLogger.logError(e);
        }
    }

    /**
     * Walks directories depth-first through listFiles. Each level has its own try, so an exception
     * ends only the walk of the directory where it occurred.
     */
    public static void deleteRecursively(File file) {
        try {
            if (file.isDirectory()) {
                for (File child : file.listFiles()) {
                    deleteRecursively(child);
                }
            }
            else {
                file.delete();
            }
        } catch (Exception e) {
            ErrorLogger.logError(e);
        }
    }

    /**
     * The preference writers do nothing when MainApp.appInstance is null. apply() updates memory
     * at once and writes to disk in the background, so no success result is available.
     */
    public static void removePref(String key) {
        try {
            if (MainApp.appInstance != null)
                MainApp.appInstance.get().preferences.edit().remove(key).apply();
        } catch (Exception e) {
            ErrorLogger.logError(e);
        }
    }

    public static void savePref(String key, String value) {
        try {
            if (MainApp.appInstance != null)
                MainApp.appInstance.get().preferences.edit().putString(key, value).apply();
        }
        catch (Exception e) {
            ErrorLogger.logError(e);
        }
    }

    public static void savePrefBoolean(String key, boolean value) {
        try {
            if (MainApp.appInstance != null)
                MainApp.appInstance.get().preferences.edit().putBoolean(key, value).apply();
        }
        catch (Exception e) {
            ErrorLogger.logError(e);
        }
    }

    /**
     * API 24 and later take an explicit legacy mode flag; older releases only have the
     * one-argument form.
     */
    public static Spanned fromHtmlCompat(String source) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            return Html.fromHtml(source, Html.FROM_HTML_MODE_LEGACY);
        else return Html.fromHtml(source);
    }

    public static String getDownloadDir() {
        try {
            File root = Environment.getExternalStorageDirectory();
            File downloadedDir = new File(root, "ThenMediaConverter/Downloaded");
            if(downloadedDir.exists()) {
                return downloadedDir.getAbsolutePath();
            }
            else {
                return "";
            }
        } catch (Exception e) {
            ErrorLogger.logError(e);
            return "";
        }
    }

    /**
     * Returns defaultVal when the app instance is null, the key is absent, or the read fails, as
     * when the key holds a value of another type.
     */
    public static String getStringPref(String key, String defaultVal) {
        try {
            if (MainApp.appInstance != null)
                return MainApp.appInstance.get().preferences.getString(key, defaultVal);
            else return defaultVal;
        }
        catch (Exception e) {
            ErrorLogger.logError(e);
            return defaultVal;
        }
    }

    /**
     * The keyboard is requested only if the field accepted focus, and SHOW_IMPLICIT asks for it
     * without forcing it.
     */
    public static void showKeyboard(EditText editText) {
        try {
            boolean focusRequested = editText.requestFocus();
            if (focusRequested) {
                InputMethodManager imm = (InputMethodManager) editText.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null)
                    imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
            }
        }
        catch (Exception e) {
            ErrorLogger.logError(e);
        }
    }

    public static boolean getBooleanPref(String key, boolean defaultVal) {
        try {
            if (MainApp.appInstance != null)
                return MainApp.appInstance.get().preferences.getBoolean(key, defaultVal);
            else return defaultVal;
        }
        catch (Exception e) {
            ErrorLogger.logError(e);
            return defaultVal;
        }
    }

    /**
     * Maps the file extension to a lower-case MIME type. An extension the system map does not know
     * yields null, unless it contains 'flv', which yields 'video/flv'. An exception returns the
     * empty string.
     */
    public static String getMimeType(String url) {
        String type = "";
        try {
            String ext = FilenameUtils.getExtension(url);
            type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
            if (type == null) {
                if (ext.contains("flv")){
                    type = "video/flv";
                }
            } else {
                type = type.toLowerCase();
            }
        } catch (Exception e) {
            ErrorLogger.logError(e);
        }
        return type;
    }

    /**
     * Runs finalization and then garbage collection two seconds later, on the thread of
     * MainApp.mainHandler; each call posts a new Runnable.
     */
    public static void triggerGc() {
        try {
            MainApp.mainHandler.postDelayed(new Runnable() {
                public void run() {
                    MainApp.mainHandler.removeCallbacks(this);
                    Runtime.getRuntime().runFinalization();
                    Runtime.getRuntime().gc();
                }
            }, 2000);
        } catch (Exception e) {
            ErrorLogger.logError(e);
        }
    }

    /**
     * Extracts the entries under extractToDir. Each destination is canonicalized and kept only if
     * it equals the base or starts with the base plus a separator. So an entry '../x' under
     * '/data/out' resolves to '/data/x' and is skipped, and the separator stops '/data/out2' from
     * passing as inside '/data/out'.
     */
    public static void unzip(String zipFilePath, String extractToDir) {
        ZipFile zipFile = null;
        try {
            zipFile = new ZipFile(zipFilePath);
            final String canonicalBase = new File(extractToDir, "").getCanonicalPath();
            final String basePrefix = canonicalBase.endsWith(File.separator) ? canonicalBase : canonicalBase + File.separator;
            final Enumeration<? extends ZipEntry> entries = zipFile.entries();
            while (entries.hasMoreElements()){
                final ZipEntry entry = entries.nextElement();
                final File entryDestination = new File(extractToDir, entry.getName());
                final String canonicalDestination = entryDestination.getCanonicalPath();
                if (!canonicalDestination.equals(canonicalBase) && !canonicalDestination.startsWith(basePrefix))
                    continue;
                if (entry.isDirectory())
                    entryDestination.mkdirs();
                else {
                    // Parent folders are created first because a file entry can come before, or
                    // without, an entry for its directory.
                    entryDestination.getParentFile().mkdirs();
                    // A copy failure closes both streams and ends the whole extraction, leaving a
                    // partial result.
                    try (InputStream zipInputStream = zipFile.getInputStream(entry);
                         OutputStream outputStream = new FileOutputStream(entryDestination)) {
                        IOUtils.copy(zipInputStream, outputStream);
                    }
                }
            }
        } catch (Exception e) {
            ErrorLogger.logError(e);
        } finally {
            // The archive is closed on every path, and a close failure is printed rather than
            // passed to ErrorLogger.
            if (zipFile != null) {
                try {
                    zipFile.close();
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
            }
        }
    }

    /**
     * Reading the header does network I/O, which the default thread policy rejects on the main
     * thread unless relaxThreadPolicy has run. Any failure returns the empty string, and a missing
     * header gives null.
     */
    public static String getContentType(String uri) {
        try {
            return new URL(uri).openConnection().getHeaderField("Content-Type");
        } catch (Exception e) {
            ErrorLogger.logError(e);
            return "";
        }
    }

    /**
     * permitAll turns off every StrictMode check, including network access, for the calling thread
     * only.
     */
    public static void relaxThreadPolicy() {
        try {
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
        } catch (Exception e) {
            ErrorLogger.logError(e);
        }
    }

    /**
     * An empty builder installs a VM policy that detects nothing, replacing any earlier one.
     */
    public static void resetVmPolicy() {
        try {
            StrictMode.VmPolicy policy = new StrictMode.VmPolicy.Builder().build();
            StrictMode.setVmPolicy(policy);
        } catch (Exception e) {
            ErrorLogger.logError(e);
        }
    }

    /**
     * dirPath is resolved against the external storage root, and mkdirs also creates any missing
     * parents.
     */
    private static void ensureDir(String dirPath) {
        try {
            File dir = new File(Environment.getExternalStorageDirectory(), dirPath);
            if (!dir.exists())
                dir.mkdirs();
        } catch (Exception e) {
            ErrorLogger.logError(e);
        }
    }

    /**
     * screenWidth and screenHeight receive the display width and height. If the window manager is
     * null they become 0.
     */
    public static void updateScreenSize() {
        try {
            // With no app instance, the stored screen sizes keep their earlier values.
            if (MainApp.appInstance != null) {
                Point size = new Point();
                WindowManager windowManager = (WindowManager) MainApp.appInstance.get().getSystemService(Context.WINDOW_SERVICE);
                if (windowManager != null)
                    windowManager.getDefaultDisplay().getSize(size);
                MainApp.appInstance.get().screenWidth = size.x;
                MainApp.appInstance.get().screenHeight = size.y;
            }
        } catch (Exception e) {
            ErrorLogger.logError(e);
        }
    }

    /**
     * Creates the root app folder and its four subfolders; the folder getters return a path only
     * once these exist.
     */
    public static void createAppDirs() {
        try {
            AppUtils.ensureDir("ThenMediaConverter");
            AppUtils.ensureDir("ThenMediaConverter/Config/");
            AppUtils.ensureDir("ThenMediaConverter/Images/");
            AppUtils.ensureDir("ThenMediaConverter/Downloaded/");
            AppUtils.ensureDir("ThenMediaConverter/Converted/");
        } catch (Exception e) {
            ErrorLogger.logError(e);
        }
    }

    public static String getImagesDir() {
        try {
            File root = Environment.getExternalStorageDirectory();
            File imagesDir = new File(root, "ThenMediaConverter/Images");
            if(imagesDir.exists()) {
                return imagesDir.getAbsolutePath();
            }
            else {
                return "";
            }
        } catch (Exception e) {
            ErrorLogger.logError(e);
            return "";
        }
    }

}
