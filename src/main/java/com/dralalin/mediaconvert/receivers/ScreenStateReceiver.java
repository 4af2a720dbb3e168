package com.dralalin.mediaconvert.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.dralalin.mediaconvert.MainApp;

/**
 * Keeps MainApp.isScreenOn: false while the screen is off, true once it is on again. The app
 * notifies while the screen is off.
 */
public class ScreenStateReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // Any action other than these two leaves the flag as it is, including an intent with no
        // action.
        if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
            MainApp.isScreenOn = false;
        } else if (Intent.ACTION_SCREEN_ON.equals(intent.getAction())) {
            MainApp.isScreenOn = true;
        }
    }
}
