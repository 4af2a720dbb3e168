package com.dralalin.mediaconvert.host;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.squareup.picasso.PicassoProvider;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * What the device does for the app and Robolectric 4.18.1 does not, used by the start and the
 * tests: the manifest's Picasso provider, the user's grant of storage, a launch through the
 * launcher entry of the manifest, and time passing on the main thread while the app's background
 * work (ffmpeg, downloads) runs for real.
 */
public final class Host {
    private Host() { }

    /**
     * Registers Picasso's provider on every call, so each test's fresh application has it before
     * any image loads.
     */
    public static Application app() {
        Application app = RuntimeEnvironment.getApplication();
        Robolectric.setupContentProvider(PicassoProvider.class, app.getPackageName() + ".com.squareup.picasso");
        return app;
    }

    public static void grantStorage() {
        shadowOf(app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    @SuppressWarnings("unchecked")
    public static ActivityController<? extends Activity> launch() throws ClassNotFoundException {
        Application app = app();
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> screen = (Class<? extends Activity>) Class.forName(launcher.getComponent().getClassName());
        return Robolectric.buildActivity(screen, launcher).setup();
    }

    /** Lets the main looper run, its clock advancing, until the condition holds or time is up. */
    public static boolean settle(BooleanSupplier until, long realMillis) {
        // The deadline is in real time, not the looper's clock: each pass moves the looper 100 ms
        // but sleeps only 20 ms, so background threads get real time while the looper clock runs
        // ahead.
        long end = System.nanoTime() + realMillis * 1_000_000L;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (until.getAsBoolean()) return true;
            if (System.nanoTime() > end) return false;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return false;
            }
        }
    }

    /** The texts that the screen shows, one line each, as "id: text". */
    public static void collectTexts(View view, StringBuilder out) {
        // A view hidden itself or by an ancestor is skipped with its whole subtree.
        if (!view.isShown()) return;
        if (view instanceof TextView) {
            TextView tv = (TextView) view;
            // An empty text falls back to the hint, so empty boxes still show what they ask for.
            CharSequence text = tv.getText().length() > 0 ? tv.getText() : tv.getHint();
            if (text != null && text.length() > 0) {
                String id = view.getId() == View.NO_ID ? "" : view.getResources().getResourceEntryName(view.getId()) + ": ";
                out.append(id).append(text).append('\n');
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collectTexts(group.getChildAt(i), out);
            }
        }
    }
}
