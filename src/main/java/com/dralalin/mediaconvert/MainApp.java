/*
 * Prepares process-wide state when the application starts: it publishes a weak reference to itself
 * in a static field, relaxes thread and VM policies, records the screen size and loads the default
 * shared preferences. Any exception during this setup is logged and swallowed, so startup
 * continues with whatever fields were already set.
 */
package com.dralalin.mediaconvert;

import android.content.SharedPreferences;
import android.os.Handler;
import android.preference.PreferenceManager;

import androidx.core.app.NotificationCompat;
import androidx.multidex.MultiDexApplication;

import com.dralalin.mediaconvert.utils.AppUtils;
import com.dralalin.mediaconvert.utils.ErrorLogger;

import java.lang.ref.WeakReference;

public class MainApp extends MultiDexApplication {
    /**
     * Created while the class loads with no Looper argument, so it posts to the looper of the
     * thread that loads MainApp.
     */
    public static final Handler mainHandler = new Handler();
    public static boolean isInForeground = false;
    public static boolean isScreenOn = true;
    public int screenWidth;
    public int screenHeight;
    public static NotificationCompat.Builder notificationBuilder;
    public SharedPreferences preferences;
    public static WeakReference<MainApp> appInstance;

    @Override
    public void onCreate() {
        super.onCreate();
        try {
            appInstance = new WeakReference<>(MainApp.this);
            AppUtils.relaxThreadPolicy();
            AppUtils.resetVmPolicy();
            AppUtils.updateScreenSize();
            preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        } catch (Exception err) {
            ErrorLogger.logError(err);
        }
    }
}
