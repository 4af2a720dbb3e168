/*
 * Drives the two drawers of the home screen under Robolectric. The left drawer lists saved
 * MediaItem records, and the right one holds settings, sharing and support. Each test resets
 * MainApp statics and grants storage, then launches the screen and clicks views, settling queued
 * work after each click. Records are created directly through MediaItem with a small dummy output
 * and thumbnail. Private screen fields and methods are reached by reflection, and resetApp and
 * lastMessage are shared with ConvertJobsTest.
 */
package com.dralalin.mediaconvert;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.PopupMenu;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.dralalin.mediaconvert.host.Host;
import com.dralalin.mediaconvert.host.ShadowMediaScanner;
import com.dralalin.mediaconvert.model.MediaItem;
import com.dralalin.mediaconvert.screens.MainHomeScreen;
import com.dralalin.mediaconvert.utils.AppUtils;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.InterstitialAd;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * The converted list, settings, sharing, support and navigation, driven through the screen as a
 * person would.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowMediaScanner.class, qualifiers = "w400dp-h760dp")
public class DrawerJobsTest {
    /**
     * Record time in milliseconds; records are keyed in preferences as item_ followed by this
     * value.
     */
    private static final long DEC_12_2026 = 1797066000000L; // 2026-12-12 09:00 UTC

    @Before
    public void setUp() {
        resetApp();
        Host.grantStorage();
    }

    /** MainApp's static state outlives a test in the same JVM. */
    static void resetApp() {
        // Each test starts with the app out of the foreground, the screen on and no notification
        // builder kept.
        MainApp.isInForeground = false;
        MainApp.isScreenOn = true;
        MainApp.notificationBuilder = null;
    }

    static MainHomeScreen launch() throws Exception {
        MainHomeScreen screen = (MainHomeScreen) Host.launch().get();
        // Settles queued work after launch using a condition that is met at once.
        Host.settle(() -> true, 0);
        return screen;
    }

    static void click(MainHomeScreen s, int id) {
        // performClick returns false when the view has no click listener, so the assert catches a
        // wrongly wired id.
        assertTrue(s.findViewById(id).performClick());
        Host.settle(() -> true, 0);
    }

    /** Lets the drawer slide: Robolectric does not draw frames, and the slide advances as they are drawn. */
    static boolean drawerOpen(MainHomeScreen s, int gravity, boolean open) {
        DrawerLayout d = s.findViewById(R.id.drawLayout);
        View decor = s.getWindow().getDecorView();
        // Drawing the whole decor into an off-screen bitmap advances the drawer's slide one frame
        // per draw.
        Canvas canvas = new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888));
        // Runs at most 100 frames of 16 ms, about 1.6 s, and stops early once the drawer is in the
        // wanted state; the return value is the state afterwards, which callers assert.
        for (int frame = 0; frame < 100 && d.isDrawerOpen(gravity) != open; frame++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            decor.draw(canvas);
        }
        return d.isDrawerOpen(gravity);
    }

    static Intent nextStarted() {
        return shadowOf(Host.app()).getNextStartedActivity();
    }

    static String lastMessage() {
        android.app.AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // null when no alert has been shown yet.
        return dialog == null ? null : shadowOf(dialog).getMessage().toString();
    }

    static MediaItem record(String source, File output, long time) throws Exception {
        // The output file must exist for the open and share actions; three bytes are enough.
        Files.write(output.toPath(), new byte[]{1, 2, 3});
        // The time is the record's key, so two records need different times.
        MediaItem item = new MediaItem(source, output.getPath(), "mp4", "avi", 1L, 3L, time);
        // A thumbnail is saved so the test can check that deleting the record removes it.
        item.saveThumbnail(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888));
        assertTrue(item.save());
        return item;
    }

    static View card(RecyclerView list, int position) {
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        // A null holder means the card is not laid out, and the failure names its position.
        assertNotNull("card " + position + " shown", holder);
        return holder.itemView;
    }

    static void menu(RecyclerView list, int position, int action) {
        card(list, position).findViewById(R.id.btnMenu).performClick();
        // The adapter keeps the popup in a private field, and the action is run through its menu
        // by id.
        PopupMenu popup = ReflectionHelpers.getField(list.getAdapter(), "popupMenu");
        popup.getMenu().performIdentifierAction(action, 0);
        Host.settle(() -> true, 0);
    }

    // records kept from earlier conversions show newest first, open, reconvert, share, delete, empty.
    @Test
    public void convertedListShowsAndManagesRecords() throws Exception {
        AppUtils.createAppDirs(); // as an earlier run of the app left them
        File converted = new File(Environment.getExternalStorageDirectory(), "ThenMediaConverter/Converted");
        File oldOut = new File(converted, "old.avi"), newOut = new File(converted, "new.avi");
        MediaItem old = record("/sdcard/Movies/old.mp4", oldOut, DEC_12_2026);
        // One day later, so this record is the newest and comes first in the list.
        record("/sdcard/Movies/new.mp4", newOut, DEC_12_2026 + 86_400_000L);
        MainHomeScreen s = launch();
        click(s, R.id.btnList);
        assertTrue(drawerOpen(s, Gravity.START, true));
        RecyclerView list = s.findViewById(R.id.convertList);
        assertTrue(list.isShown());
        assertEquals(2, list.getAdapter().getItemCount());
        View newest = card(list, 0);
        assertTrue(((TextView) newest.findViewById(R.id.mainItemSource)).getText().toString().contains("/sdcard/Movies/new.mp4"));
        assertTrue(((TextView) newest.findViewById(R.id.mainItemConvert)).getText().toString().contains(newOut.getPath()));
        String date = new SimpleDateFormat("MMM, dd yyyy HH:mm", Locale.getDefault()).format(new Date(DEC_12_2026));
        assertTrue(date.startsWith("Dec, 1"));
        assertTrue(((TextView) card(list, 1).findViewById(R.id.mainItemDate)).getText().toString().contains(date));

        newest.findViewById(R.id.mainItemConvert).performClick();
        Intent view = nextStarted();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.fromFile(newOut), view.getData());
        // With the output deleted, a second tap shows the output_remove message instead of opening
        // the file.
        assertTrue(newOut.delete());
        newest.findViewById(R.id.mainItemConvert).performClick();
        assertEquals(s.getString(R.string.output_remove), lastMessage());

        // Reconvert puts the record's source back in the URL box.
        menu(list, 0, R.id.nav_reconvert);
        assertEquals("/sdcard/Movies/new.mp4", ((EditText) s.findViewById(R.id.edtURL)).getText().toString());
        menu(list, 1, R.id.nav_open_share);
        Intent chooser = nextStarted();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The share chooser wraps a send intent whose stream is the older record's output.
        assertEquals(Uri.fromFile(oldOut), ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableExtra(Intent.EXTRA_STREAM));

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(s);
        menu(list, 1, R.id.nav_delete);
        // Deleting removes the preference entry keyed by the record's time, along with its
        // thumbnail.
        assertFalse(prefs.contains("item_" + DEC_12_2026));
        assertFalse(new File(old.getThumbnailPath()).exists());
        assertEquals(1, list.getAdapter().getItemCount());
        // The child count checks the cards shown after the refresh, not only the adapter's count.
        assertEquals("cards shown after the refresh", 1, list.getChildCount());
        assertEquals(s.getString(R.string.item_delete), lastMessage());

        // Emptying the list removes every record and shows the empty view.
        click(s, R.id.btnEmptyList);
        assertTrue(MediaItem.loadAll().isEmpty());
        assertEquals(0, list.getAdapter().getItemCount());
        assertEquals(View.VISIBLE, s.findViewById(R.id.emptyList).getVisibility());
    }

    // a record saved while the app runs (the usual case after a conversion) shows when the drawer opens.
    @Test
    public void recordSavedWhileRunningShowsInTheDrawer() throws Exception {
        MainHomeScreen s = launch();
        // The empty view shows at launch because no records exist yet.
        assertEquals(View.VISIBLE, s.findViewById(R.id.emptyList).getVisibility());
        // Saved after launch, so opening the drawer has to load it again.
        record("/sdcard/Movies/a.mp4", new File(Environment.getExternalStorageDirectory(), "ThenMediaConverter/Converted/a.avi"), DEC_12_2026);
        click(s, R.id.btnList);
        assertTrue(drawerOpen(s, Gravity.START, true));
        RecyclerView list = s.findViewById(R.id.convertList);
        assertEquals(View.GONE, s.findViewById(R.id.emptyList).getVisibility());
        assertTrue("the list of records is shown", list.isShown());
        assertTrue(((TextView) card(list, 0).findViewById(R.id.mainItemSource)).getText().toString().contains("/sdcard/Movies/a.mp4"));
    }

    static List<String> convertArgs(MainHomeScreen s) {
        // Calls the private method by reflection to see the arguments the next conversion would
        // use.
        String[] args = ReflectionHelpers.callInstanceMethod(s, "buildFfmpegArgs", ClassParameter.from(String.class, "convert"));
        return Arrays.asList(args);
    }

    // presets and clamped custom values are stored, used by the conversion, and restored.
    @Test
    public void settingsAreStoredUsedAndRestored() throws Exception {
        MainHomeScreen s = launch();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(s);
        ((EditText) s.findViewById(R.id.edtURL)).setText("/sdcard/Movies/clip.avi");
        List<String> args = convertArgs(s);
        // With no preset chosen, neither a scale filter nor a frame rate is passed.
        assertFalse(args.toString(), args.contains("-vf") || args.contains("-r"));

        click(s, R.id.btnSettings);
        assertTrue(drawerOpen(s, Gravity.END, true));
        click(s, R.id.btn640_480);
        click(s, R.id.btn24frms);
        args = convertArgs(s);
        // The frame rate follows -r as a separate argument.
        assertTrue(args.toString(), args.contains("scale=640:480") && args.get(args.indexOf("-r") + 1).equals("24"));

        click(s, R.id.btnCusRes);
        ((EditText) s.findViewById(R.id.cusResWidth)).setText("3000");
        ((EditText) s.findViewById(R.id.cusResHeight)).setText("100");
        click(s, R.id.btnCusFrms);
        ((EditText) s.findViewById(R.id.cusFrms)).setText("60");
        click(s, R.id.btnDeleteSource);
        click(s, R.id.btnOpenOutput);
        click(s, R.id.btnSettings);
        assertFalse(drawerOpen(s, Gravity.END, false));
        // The typed 3000, 100 and 60 are stored as 2560, 200 and 30, so custom values are clamped
        // when the drawer closes; the cus: prefix marks them as custom.
        assertEquals("cus:2560:200", prefs.getString("outRes", null));
        assertEquals("cus:30", prefs.getString("outFrs", null));
        assertEquals("2560", ((EditText) s.findViewById(R.id.cusResWidth)).getText().toString());
        assertTrue(prefs.getBoolean("removeInput", false) && prefs.getBoolean("openOutput", false));
        // stored custom values edited again are saved when the drawer closes, not blanked
        click(s, R.id.btnSettings);
        assertTrue(drawerOpen(s, Gravity.END, true));
        ((EditText) s.findViewById(R.id.cusResWidth)).setText("1000");
        ((EditText) s.findViewById(R.id.cusFrms)).setText("20");
        click(s, R.id.btnSettings);
        assertFalse(drawerOpen(s, Gravity.END, false));
        // The new width of 1000 is kept as typed, and the stored height of 200 is reused.
        assertEquals("cus:1000:200", prefs.getString("outRes", null));
        assertEquals("cus:20", prefs.getString("outFrs", null));
        assertEquals("1000", ((EditText) s.findViewById(R.id.cusResWidth)).getText().toString());
        args = convertArgs(s);
        assertTrue(args.toString(), args.contains("scale=1000:200") && args.get(args.indexOf("-r") + 1).equals("20"));

        // Writing the preference directly checks that a new launch fills the fields from the
        // stored values.
        prefs.edit().putString("outRes", "cus:800:600").commit();
        MainHomeScreen again = launch();
        assertEquals("800", ((EditText) again.findViewById(R.id.cusResWidth)).getText().toString());
        assertEquals("600", ((EditText) again.findViewById(R.id.cusResHeight)).getText().toString());
        // The frame field keeps the 20 saved on the earlier close.
        assertEquals("20", ((EditText) again.findViewById(R.id.cusFrms)).getText().toString());
        for (int id : new int[]{R.id.btnCusRes, R.id.btnDeleteSource, R.id.btnOpenOutput})
            assertTrue(((android.widget.Checkable) again.findViewById(id)).isChecked());

        // The same-resolution and same-rate options drop -vf and -r again.
        click(again, R.id.btnSameRes);
        click(again, R.id.btnSameFrms);
        ((EditText) again.findViewById(R.id.edtURL)).setText("/sdcard/Movies/clip.avi");
        args = convertArgs(again);
        assertFalse(args.toString(), args.contains("-vf") || args.contains("-r"));
    }

    // each share button starts a chooser with the app's link as plain text.
    @Test
    public void shareButtonsStartAChooserWithTheText() throws Exception {
        MainHomeScreen s = launch();
        click(s, R.id.btnSettings);
        // nextStarted consumes each intent, so every pass of the loop reads the chooser from its
        // own button.
        for (int id : new int[]{R.id.btnShareFace, R.id.btnShareGoogle, R.id.btnShareTwitter}) {
            click(s, id);
            Intent chooser = nextStarted();
            assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
            Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
            assertEquals(Intent.ACTION_SEND, send.getAction());
            assertEquals("text/plain", send.getType());
            assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("play.google.com/store/apps/details?id=com.dralalin.mediaconvert"));
        }
    }

    // both support buttons show the interstitial (closed at once by the stand-in, then reloaded).
    @Test
    public void supportUsShowsTheInterstitial() throws Exception {
        MainHomeScreen s = launch();
        // The app's ad and listener are read by reflection and wrapped, so each close is counted
        // while the app's own handling, including the reload, still runs.
        InterstitialAd ad = ReflectionHelpers.getField(s, "interstitialAd");
        AdListener appListener = ReflectionHelpers.getField(ad, "listener");
        int[] shown = {0};
        ad.setAdListener(new AdListener() {
            @Override public void onAdLoaded() { appListener.onAdLoaded(); }
            @Override public void onAdClosed() { shown[0]++; appListener.onAdClosed(); }
        });
        click(s, R.id.btnSettings);
        assertTrue(drawerOpen(s, Gravity.END, true));
        click(s, R.id.btnSettingSupportUs);
        // Supporting from the settings drawer also closes that drawer.
        assertFalse(drawerOpen(s, Gravity.END, false));
        assertEquals(1, shown[0]);
        assertTrue("reloaded after closing", ad.isLoaded());
        click(s, R.id.btnSupportUs);
        // The main-screen support button shows the ad again, because it was reloaded after the
        // first close.
        assertEquals(2, shown[0]);
    }

    // drawer buttons toggle; back hides the chooser, then closes a drawer, then goes home or leaves.
    @Test
    public void drawerButtonsAndBack() throws Exception {
        MainHomeScreen s = launch();
        click(s, R.id.btnList);
        assertTrue(drawerOpen(s, Gravity.START, true));
        click(s, R.id.btnList);
        assertFalse(drawerOpen(s, Gravity.START, false));
        click(s, R.id.btnSettings);
        assertTrue(drawerOpen(s, Gravity.END, true));
        click(s, R.id.btnSettings);
        assertFalse(drawerOpen(s, Gravity.END, false));

        // With the chooser shown and a drawer open, the first back hides the chooser and leaves
        // the drawer open.
        click(s, R.id.pickupFile);
        assertEquals(View.VISIBLE, s.findViewById(R.id.mainFrameCon).getVisibility());
        click(s, R.id.btnList);
        assertTrue(drawerOpen(s, Gravity.START, true));
        s.onBackPressed();
        assertEquals(View.GONE, s.findViewById(R.id.mainFrameCon).getVisibility());
        assertTrue(drawerOpen(s, Gravity.START, true));
        s.onBackPressed();
        assertFalse(drawerOpen(s, Gravity.START, false));
        assertFalse(s.isFinishing());

        ((EditText) s.findViewById(R.id.edtURL)).setText("/sdcard/Music/song.mp3");
        // After a source is typed, back starts the home screen instead of finishing the activity.
        assertTrue(s.findViewById(R.id.mainImg).isShown());
        // Drains the intents started earlier, so the next one read comes from back.
        while (nextStarted() != null) { }
        s.onBackPressed();
        assertTrue(nextStarted().hasCategory(Intent.CATEGORY_HOME));
        assertFalse(s.isFinishing());

        // A fresh launch with nothing typed finishes on back.
        MainHomeScreen plain = launch();
        plain.onBackPressed();
        assertTrue(plain.isFinishing());
    }
}
