/*
 * Drives the real home screen end to end under Robolectric. Each test serves the ffmpeg archive
 * locally, grants storage, launches the app and waits until the unpacked ffmpeg appears in the
 * Config folder before touching any view. Test clips are made, and outputs checked, with the host
 * machine's /usr/bin/ffmpeg and ffprobe, so both must be installed. Results are read from the
 * latest alert message, posted notifications, saved MediaItem records and files on emulated
 * external storage. MainApp statics are reset before each test, and every server a test starts is
 * stopped after it.
 */
package com.dralalin.mediaconvert;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.budiyev.android.circularprogressbar.CircularProgressBar;
import com.dralalin.mediaconvert.host.Host;
import com.dralalin.mediaconvert.host.ShadowMediaScanner;
import com.dralalin.mediaconvert.model.MediaItem;
import com.dralalin.mediaconvert.stubs.ArchiveServer;
import com.dralalin.mediaconvert.utils.AppUtils;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Launch, the ffmpeg archive, sources, formats, conversion, cancel and notifications, driven
 * through MainHomeScreen as a person would.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowMediaScanner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // as the start runs the app
public class ConvertJobsTest {
    /**
     * Every video format button; an audio source must disable all of them, and only one button
     * across VIDEO and AUDIO may be checked.
     */
    private static final int[] VIDEO = {R.id.btnMP4, R.id.btnAVI, R.id.btnFLV, R.id.btnMOV, R.id.btnWMV,
            R.id.btnOGV, R.id.btnWEBM, R.id.btn3GP, R.id.btnMKV};
    /**
     * Audio format buttons, which stay enabled for a video source as well.
     */
    private static final int[] AUDIO = {R.id.btnMP3, R.id.btnWMA, R.id.btnAAC, R.id.btnM4A};
    /**
     * Messages of the final alert dialog, compared through DrawerJobsTest.lastMessage.
     */
    private static final String DONE = "Conversion completed", CANCELLED = "Conversion cancelled";
    /**
     * HTTP servers started by a test, stopped in stopServers so ports such as 8642 are free for
     * the next test.
     */
    private final List<HttpServer> servers = new ArrayList<>();
    /**
     * Controller of the launched activity, kept so the notification test can pause and resume it.
     */
    private ActivityController<? extends Activity> ctl;
    private Activity act;
    /**
     * Emulated external storage root, which holds the app folders and the generated clips.
     */
    private File root;

    @Before
    public void reset() {
        // MainApp statics keep their values between tests in one JVM, so they are reset first.
        DrawerJobsTest.resetApp();
        root = Environment.getExternalStorageDirectory();
    }

    @After
    public void stopServers() {
        // A zero delay frees the port at once for the next test.
        for (HttpServer s : servers) s.stop(0);
    }

    /** Launches with storage granted, the archive served on the port, and waits for Config/ffmpeg. */
    private void launch(int archivePort) throws Exception {
        // The archive is served before launch because the app fetches it while starting.
        servers.add(ArchiveServer.start(archivePort));
        Host.grantStorage();
        ctl = Host.launch();
        act = ctl.get();
        // Waits up to 60 s for the unpacked ffmpeg, which every later step needs.
        assertTrue(until(() -> cfg("ffmpeg").exists()));
    }

    /** A clip of test video with a tone made by the machine's ffmpeg. */
    private File media(String name, int seconds) throws Exception {
        File f = new File(root, name);
        // Two lavfi inputs, a 160x120 test pattern at 10 fps and a sine tone, with -shortest so
        // the clip ends with the shorter of the two; -y overwrites a file of the same name.
        Process p = new ProcessBuilder("/usr/bin/ffmpeg", "-v", "error", "-y", "-f", "lavfi", "-i",
                "testsrc=duration=" + seconds + ":size=160x120:rate=10", "-f", "lavfi", "-i",
                "sine=duration=" + seconds, "-shortest", f.getPath()).inheritIO().start();
        // A non-zero exit means the host ffmpeg failed, so the test stops here rather than at a
        // confusing later step.
        assertEquals(0, p.waitFor());
        return f;
    }

    private static boolean until(BooleanSupplier condition) {
        // Polls the condition while the app's work runs, giving up after 60000 ms.
        return Host.settle(condition, 60000);
    }

    private File cfg(String name) {
        // Folder where the app keeps the archive and the tools unpacked from it.
        return new File(root, "ThenMediaConverter/Config/" + name);
    }

    private View v(int id) {
        return act.findViewById(id);
    }

    private String text(int id) {
        return ((TextView) v(id)).getText().toString();
    }

    private boolean checked(int id) {
        return ((RadioButton) v(id)).isChecked();
    }

    private void type(String source) {
        ((EditText) v(R.id.edtURL)).setText(source);
    }

    /** Chooses the format and presses Start. */
    private void convert(File source, int format) {
        type(source.getPath());
        v(format).performClick();
        // The format is clicked after typing because typing a source resets the checked format to
        // that type's default.
        v(R.id.mainTask).performClick();
    }

    private NotificationManager nm() {
        return act.getSystemService(NotificationManager.class);
    }

    private Notification posted() {
        List<Notification> all = shadowOf(nm()).getAllNotifications();
        // Reads only the first posted notification; null when none is posted.
        return all.isEmpty() ? null : all.get(0);
    }

    private String postedTitle() {
        Notification n = posted();
        // Returns an empty string instead of null, so callers can use startsWith or equals without
        // a null check.
        return n == null ? "" : String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE));
    }

    private static int ffprobe(File f) throws Exception {
        // An exit code of 0 means ffprobe read the file without error.
        return new ProcessBuilder("/usr/bin/ffprobe", "-v", "error", f.getPath()).inheritIO().start().waitFor();
    }

    @Test
    public void launchShowsScreenFoldersDrawersAndWatchesScreen() throws Exception {
        launch(8642);
        assertTrue(v(R.id.edtURL).isShown());
        assertEquals("Start", text(R.id.mainTask));
        // All four app folders must exist under the app root after launch.
        for (String dir : new String[]{"Config", "Images", "Downloaded", "Converted"})
            assertTrue(dir, new File(root, "ThenMediaConverter/" + dir).isDirectory());
        assertTrue(((ViewGroup) v(R.id.leftNavigation)).getChildCount() > 0);
        assertTrue(((ViewGroup) v(R.id.rightNavigation)).getChildCount() > 0);
        // The broadcast is delivered on the main looper, so the looper is idled before
        // MainApp.isScreenOn is read.
        act.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(MainApp.isScreenOn);
    }

    @Test
    public void withoutStoragePermissionAsksDexter() throws Exception {
        // Storage is not granted here, so launch starts Dexter's permission activity instead.
        Host.launch();
        assertEquals("com.karumi.dexter.DexterActivity",
                shadowOf(Host.app()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void archiveFetchedUnzippedRemovedOnFinishAndUnzippedAgain() throws Exception {
        launch(8642);
        // The downloaded zip stays next to the unpacked tools.
        assertTrue(cfg("ffmpeg.zip").exists() && cfg("ffprobe").exists());
        act.finish();
        // Finishing the activity removes the unpacked ffmpeg and ffprobe.
        assertFalse(cfg("ffmpeg").exists() || cfg("ffprobe").exists());
        // The archive server is stopped, so the tools that reappear on the next launch are
        // unpacked from the zip left in Config.
        servers.get(0).stop(0);
        Host.launch();
        assertTrue(cfg("ffmpeg").exists() && cfg("ffprobe").exists());
    }

    @Test
    public void archiveComesFromAlternativeAddressWhenPrimaryFails() throws Exception {
        // The archive server runs on port 8643 instead of 8642, and the zip must still arrive.
        launch(8643);
        assertTrue(cfg("ffmpeg.zip").exists());
    }

    @Test
    public void pickButtonTogglesChooserAndChosenFileFillsUrlBox() throws Exception {
        launch(8642);
        // One file for each accepted extension, plus f.txt, which the chooser must leave out.
        for (String ext : new String[]{"mp4", "flv", "avi", "mov", "wmv", "ogv", "webm", "mkv", "3gp",
                "mp3", "wma", "aac", "m4a", "txt"})
            assertTrue(new File(root, "f." + ext).createNewFile());
        View pick = v(R.id.pickupFile), panel = v(R.id.mainFrameCon);
        pick.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, panel.getVisibility());
        // The chooser list is the panel's first child, and its items are File objects.
        ListView list = (ListView) ((ViewGroup) panel).getChildAt(0);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) names.add(((File) list.getItemAtPosition(i)).getName());
        assertTrue(names.contains("ThenMediaConverter") && names.contains("f.3gp") && names.contains("f.m4a"));
        assertFalse(names.contains("f.txt"));
        // The 13 media files plus the ThenMediaConverter folder give 14 entries; f.txt is not
        // among them.
        assertEquals(14, names.size());
        // A second press hides the panel, and a third shows it again.
        pick.performClick();
        assertEquals(View.GONE, panel.getVisibility());
        pick.performClick();
        assertEquals(View.VISIBLE, panel.getVisibility());
        int row = names.indexOf("f.mp3");
        // Picking a row writes that file's absolute path into the URL box.
        list.performItemClick(null, row, row);
        assertEquals(new File(root, "f.mp3").getAbsolutePath(), text(R.id.edtURL));
    }

    @Test
    public void sourceTypeSetsFormatsThumbnailAndTitle() throws Exception {
        launch(8642);
        // A .wav path needs no real file: the name alone disables the video formats, checks MP3
        // and sets the title.
        type(new File(root, "song.wav").getPath());
        for (int id : VIDEO) assertFalse(v(id).isEnabled());
        assertTrue(checked(R.id.btnMP3) && v(R.id.mainImg).isShown());
        assertEquals("Convert song.wav to song.mp3", text(R.id.mainTitle));
        // Frame grabbed from a video source for the thumbnail.
        File frame = new File(root, "ThenMediaConverter/Images/temp.png");
        // A real clip is needed this time, because the frame is taken from its content.
        type(media("clip.avi", 3).getPath());
        for (int id : VIDEO) assertTrue(v(id).isEnabled());
        for (int id : AUDIO) assertTrue(v(id).isEnabled());
        assertTrue(checked(R.id.btnMP4) && !checked(R.id.btnMP3));
        assertEquals("Convert clip.avi to clip.mp4", text(R.id.mainTitle));
        // The frame is written later than the typing, so the test waits until the file has bytes.
        assertTrue(until(() -> frame.length() > 0));
        assertTrue(v(R.id.mainImg).isShown());
    }

    @Test
    public void formatButtonChecksOneAcrossGroupsAndOutputFollows() throws Exception {
        launch(8642);
        type(new File(root, "x.mp4").getPath());
        v(R.id.btnM4A).performClick();
        // Calls the private argument builder directly to check the m4a encoder settings without
        // running ffmpeg.
        String[] m4a = ReflectionHelpers.callInstanceMethod(act, "buildFfmpegArgs",
                ReflectionHelpers.ClassParameter.from(String.class, "convert"));
        assertTrue(String.join(" ", m4a).contains("-c:a aac -b:a 128k -ar 44100 -ac 2"));
        v(R.id.btnWEBM).performClick();
        // Only WEBM ends up checked across both groups, so the buttons behave as a single radio
        // group.
        for (int id : VIDEO) assertEquals(id == R.id.btnWEBM, checked(id));
        for (int id : AUDIO) assertFalse(checked(id));
        assertEquals("Convert x.mp4 to x.webm", text(R.id.mainTitle));
        v(R.id.btnMP4).performClick();
        // Source x.mp4 with MP4 output gets the name x_1.mp4, so the output path differs from the
        // source path.
        assertEquals(new File(root, "x_1.mp4").getPath(), ReflectionHelpers.getField(act, "outputPath"));
    }

    @Test
    public void convertsLocalFileAppliesSettingsAndCancelsOnFailure() throws Exception {
        // Both settings are stored before launch.
        AppUtils.savePrefBoolean("removeInput", true);
        AppUtils.savePrefBoolean("openOutput", true);
        launch(8642);
        File src = media("clip.mp4", 3), out = new File(root, "clip.avi");
        convert(src, R.id.btnAVI);
        CircularProgressBar bar = (CircularProgressBar) v(R.id.mainProgress);
        // A one-element array lets the lambda remember that progress was seen on any poll, not
        // only on the last one.
        boolean[] followed = new boolean[1];
        assertTrue(until(() -> {
            // Progress shows as ffmpeg's speed= line in the title, with the bar past 1.
            followed[0] |= text(R.id.mainTitle).contains("speed=") && bar.getProgress() > 1;
            return DONE.equals(DrawerJobsTest.lastMessage());
        }));
        assertTrue(followed[0]);
        assertTrue(out.length() > 0);
        assertEquals(0, ffprobe(out));
        MediaItem record = MediaItem.loadAll().get(0);
        assertEquals(src.getPath(), record.getSourcePath());
        assertEquals(out.getPath(), record.getOutputPath());
        assertTrue(new File(record.getThumbnailPath()).exists());
        // removeInput deleted the source after the successful conversion.
        assertFalse(src.exists());
        // openOutput started a view intent on the output file.
        Intent open = shadowOf(Host.app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals(Uri.fromFile(out), open.getData());
        assertEquals("Start", text(R.id.mainTask));

        File bad = new File(root, "bad.mp4");
        // A file holding plain text makes ffmpeg fail.
        Files.write(bad.toPath(), "not media".getBytes());
        type(bad.getPath());
        // The title is read after typing and before Start, to see which output the failed run
        // names.
        String title = text(R.id.mainTitle);
        v(R.id.mainTask).performClick();
        // The failed run ends with the cancelled message, while the notification's big text says
        // it failed.
        assertTrue(until(() -> CANCELLED.equals(DrawerJobsTest.lastMessage())));
        assertEquals("Conversion failed",
                String.valueOf(posted().extras.getCharSequence(Notification.EXTRA_BIG_TEXT)));
        // The failed run saved no record; the only record is the one from the success above.
        assertEquals(1, MediaItem.loadAll().size());
        // After the reset the checked MP4 is the output; a failed conversion keeps its source,
        // opens nothing, and its error notification names the output.
        assertTrue(title, title.endsWith(".mp4"));
        assertTrue(bad.exists());
        assertNull(shadowOf(Host.app()).getNextStartedActivity());
        assertNotNull(posted().extras.getCharSequence(Notification.EXTRA_TITLE));
    }

    @Test
    public void convertsFromUrlAndSavesUnderTypedName() throws Exception {
        launch(8642);
        File clip = media("clip.mp4", 3);
        byte[] bytes = Files.readAllBytes(clip.toPath());
        // Binds loopback on port 0 so the system picks a free port, which is read back below.
        HttpServer web = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        servers.add(web);
        web.createContext("/clip.mp4", ex -> {
            ex.getResponseHeaders().set("Content-Type", "video/mp4");
            // The length sent equals the clip's size, which the download check below compares
            // against.
            ex.sendResponseHeaders(200, bytes.length);
            try (OutputStream o = ex.getResponseBody()) {
                o.write(bytes);
            }
        });
        web.start();
        String url = "http://localhost:" + web.getAddress().getPort() + "/clip.mp4";
        type(url);
        v(R.id.btnMKV).performClick();
        v(R.id.mainTask).performClick();
        File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        boolean[] downloaded = new boolean[1];
        // Waits for the rename dialog, noting along the way whether temp.mp4 in Downloads reached
        // the full size.
        assertTrue(until(() -> {
            downloaded[0] |= new File(downloads, "temp.mp4").length() == bytes.length;
            Dialog d = ShadowDialog.getLatestDialog();
            return d instanceof androidx.appcompat.app.AlertDialog && d.isShowing();
        }));
        assertTrue(downloaded[0]);
        androidx.appcompat.app.AlertDialog rename = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        rename.getButton(DialogInterface.BUTTON_POSITIVE).performClick(); // OK with no name asks again
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(rename.isShowing());
        ((EditText) rename.findViewById(R.id.edtFileName)).setText("holiday");
        // Once a name is given, the output is saved as holiday.mkv in Downloads and the temp
        // output is gone.
        rename.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(until(() -> DONE.equals(DrawerJobsTest.lastMessage())));
        File out = new File(downloads, "holiday.mkv");
        assertTrue(out.length() > 0);
        assertFalse(new File(downloads, "temp.mkv").exists());
        // A URL source is recorded as the URL itself.
        assertEquals(url, MediaItem.loadAll().get(0).getSourcePath());
        assertEquals(out.getPath(), MediaItem.loadAll().get(0).getOutputPath());
        // A local conversion after a URL one asks for no name and saves its record.
        AlertDialog last = ShadowAlertDialog.getLatestAlertDialog();
        convert(media("local.mp4", 3), R.id.btnAVI);
        // Waits until either a new alert appears or the rename dialog reopens; the next assertion
        // tells which happened.
        assertTrue(until(() -> ShadowAlertDialog.getLatestAlertDialog() != last || rename.isShowing()));
        assertFalse(rename.isShowing());
        assertEquals(2, MediaItem.loadAll().size());
    }

    @Test
    public void cancelKillsFfmpegAndResetsScreen() throws Exception {
        AppUtils.savePref("outRes", "1280:720"); // the 1280x720 setting keeps ffmpeg busy for seconds
        launch(8642);
        convert(media("long.mp4", 60), R.id.btnWEBM);
        assertTrue(until(() -> text(R.id.mainTitle).contains("speed=")));
        // The running ffmpeg Process is read from the activity's private task, so the test can
        // check it gets killed.
        Process ffmpeg = ReflectionHelpers.getField(ReflectionHelpers.getField(act, "ffmpegTask"), "process");
        assertTrue(ffmpeg.isAlive());
        v(R.id.btnCancelConvert).performClick();
        // Cancel acts at once: the message and the reset screen show without waiting.
        assertEquals(CANCELLED, DrawerJobsTest.lastMessage());
        assertEquals("", text(R.id.edtURL));
        assertEquals("Start", text(R.id.mainTask));
        // The killed process exits with a non-zero code.
        assertNotEquals(0, ffmpeg.waitFor());
        // The stopped run reports nothing more: no error notification follows the user's cancel.
        assertFalse(Host.settle(() -> posted() != null || DONE.equals(DrawerJobsTest.lastMessage()), 3000));
        // A cancelled run saves no record.
        assertTrue(MediaItem.loadAll().isEmpty());
    }

    @Test
    public void notifiesProgressInBackgroundAndCompletionWithScreenOff() throws Exception {
        launch(8642);
        File out = new File(root, "clip.avi");
        convert(media("clip.mp4", 3), R.id.btnAVI);
        // Pausing the activity puts the app in the background, where progress goes to a
        // notification.
        ctl.pause();
        assertTrue(until(() -> postedTitle().startsWith("Converting")));
        // at most one progress notification in 5 s: it still shows ffmpeg's first line
        assertTrue(String.valueOf(posted().extras.getCharSequence(Notification.EXTRA_TEXT)).startsWith("ffmpeg version"));
        // Back in the foreground but with the screen off, completion is still notified.
        ctl.resume();
        act.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        assertTrue(until(() -> DONE.equals(postedTitle())));
        // The completion notification's tap intent views the output file.
        Intent open = shadowOf(posted().contentIntent).getSavedIntent();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals(Uri.fromFile(out), open.getData());
    }
}
