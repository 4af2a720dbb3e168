/*
 * Checks the app's rules under Robolectric, each test on its own: how MediaItem records are stored
 * in the default SharedPreferences and read back, that unzip writes no entry outside its target
 * folder, how the main screen derives the output path and title from the typed source and the
 * chosen format, how MultiRadioGroup wraps children into rows or columns, the offsets
 * GridSpacingDecoration gives, and the paths where a conversion must not start or must end in an
 * error. The screen tests launch MainHomeScreen through DrawerJobsTest and read its private
 * outputPath field by reflection. Where the app must reach the network, the tests serve it from
 * loopback HttpServers that a finally block stops.
 */
package com.dralalin.mediaconvert;

import static org.junit.Assert.*;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dralalin.mediaconvert.controls.MultiRadioGroup;
import com.dralalin.mediaconvert.host.Host;
import com.dralalin.mediaconvert.host.ShadowMediaScanner;
import com.dralalin.mediaconvert.model.MediaItem;
import com.dralalin.mediaconvert.screens.MainHomeScreen;
import com.dralalin.mediaconvert.stubs.ArchiveServer;
import com.dralalin.mediaconvert.utils.AppUtils;
import com.dralalin.mediaconvert.utils.GridSpacingDecoration;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** The rules, branches and error paths that the jobs rest on. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowMediaScanner.class, qualifiers = "w400dp-h760dp")
public class DrawerRulesTest {
    /**
     * Host.app() returns the Robolectric application after registering the Picasso content
     * provider on it.
     */
    private final Context app = Host.app();

    @Before
    public void setUp() {
        // Runs before each test: the app is reset first and then granted both external storage
        // permissions, so every test starts from the same state with storage usable.
        DrawerJobsTest.resetApp();
        Host.grantStorage();
    }

    @Test
    public void mediaItemSaveLoadDeleteClear() {
        AppUtils.createAppDirs();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // A setting unrelated to items, stored first so the last assertion can show that clearAll
        // removes saved items but leaves other preferences alone.
        prefs.edit().putString("outRes", "640:480").commit();
        // An empty source path is expected back as "_", and an item saved without a thumbnail
        // reports "_" as its thumbnail path; the last argument, 100, is the timestamp that orders
        // items and names their preference key.
        assertTrue(new MediaItem("", "/o/old.mp3", "mp4", "mp3", 1L, 2L, 100L).save());
        MediaItem newer = new MediaItem("/i/new.mp4", "/o/new.avi", "mp4", "avi", 1L, 2L, 300L);
        // The thumbnail is written before save, and the loaded item must point at an existing file
        // that delete later removes.
        newer.saveThumbnail(Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888));
        assertTrue(newer.save());
        // a "#" in a source URL or an output name, and a "%23" kept as it is
        new MediaItem("http://h/mid.mp4#t=1", "/o/mid #1%23.avi", "mp4#t=1", "avi", 1L, 2L, 200L).save();

        // loadAll is expected to return the items newest first: timestamps 300, 200, 100.
        List<MediaItem> all = MediaItem.loadAll();
        assertEquals(3, all.size());
        assertEquals(300L, (long) all.get(0).getTimestamp());
        assertEquals(200L, (long) all.get(1).getTimestamp());
        assertEquals("http://h/mid.mp4#t=1", all.get(1).getSourcePath());
        assertEquals("/o/mid #1%23.avi", all.get(1).getOutputPath());
        assertEquals("_", all.get(2).getSourcePath());
        assertEquals("_", all.get(2).getThumbnailPath());
        File thumb = new File(all.get(0).getThumbnailPath());
        assertTrue(thumb.exists());

        // Deleting the newest item must remove both its "item_300" preference and its thumbnail
        // file, leaving two items.
        all.get(0).delete();
        assertFalse(prefs.contains("item_300"));
        assertFalse(thumb.exists());
        assertEquals(2, MediaItem.loadAll().size());

        // A malformed entry under an item key makes loadAll return null instead of skipping that
        // entry.
        prefs.edit().putString("item_400", "a#b#c").commit();
        assertNull(MediaItem.loadAll());
        // clearAll must still succeed with the malformed entry present and remove it too, while
        // "outRes" survives.
        assertTrue(MediaItem.clearAll());
        assertTrue(MediaItem.loadAll().isEmpty());
        assertEquals("640:480", prefs.getString("outRes", null));
    }

    @Test
    public void unzipKeepsEntriesInsideTheTarget() throws Exception {
        File base = new File(Environment.getExternalStorageDirectory(), "zips");
        File zip = new File(base, "a.zip"), out = new File(base, "out");
        base.mkdirs();
        try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(zip))) {
            // "../evil.txt" climbs out of the target; "../out2/sibling.txt" lands in a folder
            // whose name merely begins with "out", which a plain string prefix check on paths
            // would accept. Each entry's content is its own name, so the read-back below also
            // checks the bytes.
            for (String name : new String[]{"../evil.txt", "../out2/sibling.txt", "a/b/c.txt", "top.txt"}) {
                z.putNextEntry(new ZipEntry(name));
                z.write(name.getBytes());
                z.closeEntry();
            }
        }
        AppUtils.unzip(zip.getPath(), out.getPath());
        assertFalse(new File(base, "evil.txt").exists());
        assertFalse(new File(base, "out2/sibling.txt").exists());
        assertEquals("a/b/c.txt", new String(Files.readAllBytes(new File(out, "a/b/c.txt").toPath())));
        assertTrue(new File(out, "top.txt").exists());
    }

    /**
     * Binding to port 0 lets the system pick a free loopback port, read back through getAddress().
     * The counter is atomic because the handler runs on the server's threads: getAndDecrement
     * gives the first okAnswers requests 200 and all later ones 404, e.g. with 1 the first sees 1
     * and gets 200, the second sees 0 and gets 404. A length of -1 sends no body.
     */
    static HttpServer server(int okAnswers) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        AtomicInteger ok = new AtomicInteger(okAnswers);
        server.createContext("/", ex -> {
            ex.getResponseHeaders().set("Content-Type", "video/mp4");
            ex.sendResponseHeaders(ok.getAndDecrement() > 0 ? 200 : 404, -1);
            ex.close();
        });
        server.start();
        return server;
    }

    /**
     * The tests read outputPath and the title right after this call, so they rely on the screen
     * reacting to the text change within setText.
     */
    static void type(MainHomeScreen s, String text) {
        ((EditText) s.findViewById(R.id.edtURL)).setText(text);
    }

    @Test
    public void outputNameFollowsSourceAndFormat() throws Exception {
        MainHomeScreen s = DrawerJobsTest.launch();
        TextView title = s.findViewById(R.id.mainTitle);
        type(s, "/sdcard/Movies/clip.mp4");
        // With the source already mp4 and mp4 as the format, "_1" is added so the output does not
        // take the source's name; choosing AVI then changes only the extension and drops the
        // suffix.
        assertEquals("/sdcard/Movies/clip_1.mp4", ReflectionHelpers.getField(s, "outputPath"));
        assertEquals("Convert clip.mp4 to clip_1.mp4", title.getText().toString());
        DrawerJobsTest.click(s, R.id.btnAVI);
        assertEquals("/sdcard/Movies/clip.avi", ReflectionHelpers.getField(s, "outputPath"));
        assertEquals("Convert clip.mp4 to clip.avi", title.getText().toString());

        // 1000 answers is more than this test needs, so every request the screen makes for the URL
        // gets 200 with a video/mp4 type.
        HttpServer server = server(1000);
        try {
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/v.mp4";
            type(s, url);
            DrawerJobsTest.click(s, R.id.btnMKV);
            // For a URL source the title names the whole URL and the format, and the output goes
            // to the public Downloads folder as temp.<format>.
            assertEquals("Save " + url + " as MKV format", title.getText().toString());
            assertEquals(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "temp.mkv").getPath(),
                    ReflectionHelpers.getField(s, "outputPath"));
        } finally {
            // Stopping in finally frees the port even when an assertion above fails.
            server.stop(0);
        }
        // only the file's extension changes: not a folder named like it, nor other dots
        type(s, "/sdcard/avi/clip.avi");
        // MKV is still the chosen format: "/sdcard/avi/clip.avi" becomes "/sdcard/avi/clip.mkv"
        // with the folder untouched, while "/sdcard/com.app/clip.mkv" already has the chosen
        // extension, so it gets "_1" and the dot in "com.app" stays.
        String swapped = ReflectionHelpers.getField(s, "outputPath");
        type(s, "/sdcard/com.app/clip.mkv");
        assertEquals(Arrays.asList("/sdcard/avi/clip.mkv", "/sdcard/com.app/clip_1.mkv"),
                Arrays.asList(swapped, ReflectionHelpers.getField(s, "outputPath")));
    }

    @Test
    public void multiRadioGroupWrapsRows() {
        MultiRadioGroup group = new MultiRadioGroup(app, null);
        group.setOrientation(RadioGroup.HORIZONTAL);
        // Four children, each 100 wide, with heights 40, 60, 80 and 30, in a row exactly 400 wide
        // with a 50 gap between neighbours.
        for (int height : new int[]{40, 60, 80, 30}) {
            group.addView(new View(app), new RadioGroup.LayoutParams(100, height));
        }
        int width = MeasureSpec.makeMeasureSpec(400, MeasureSpec.EXACTLY);
        group.measure(width, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        group.layout(0, 0, 400, group.getMeasuredHeight());
        assertEquals(150, group.getChildAt(1).getLeft()); // 100 wide + 50 gap
        assertEquals(0, group.getChildAt(1).getTop());
        // 300 + 100 fits in 400 but not with its 50 gap: wraps, below the tallest of the first row
        assertEquals(0, group.getChildAt(2).getLeft());
        // The first row is as high as its tallest child, 60, so the second row starts there and
        // holds children 2 and 3, 80 high at most; 60 + 80 gives the measured height of 140.
        assertEquals(60, group.getChildAt(2).getTop());
        assertEquals(150, group.getChildAt(3).getLeft());
        assertEquals(60 + 80, group.getMeasuredHeight());
        // An AT_MOST limit caps the height at 100, while a limit of 1000 above the natural height
        // leaves it at 140.
        group.measure(width, MeasureSpec.makeMeasureSpec(100, MeasureSpec.AT_MOST));
        assertEquals(100, group.getMeasuredHeight());
        group.measure(width, MeasureSpec.makeMeasureSpec(1000, MeasureSpec.AT_MOST));
        assertEquals(140, group.getMeasuredHeight());

        // vertical: columns of children 100 high in 250; the next column starts right of the widest
        MultiRadioGroup column = new MultiRadioGroup(app, null);
        column.setOrientation(RadioGroup.VERTICAL);
        for (int w : new int[]{40, 60, 80, 30}) {
            column.addView(new View(app), new RadioGroup.LayoutParams(w, 100));
        }
        column.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(250, MeasureSpec.EXACTLY));
        column.layout(0, 0, column.getMeasuredWidth(), 250);
        // Within a column children stack with no gap: child 1 starts at 100, and child 2 would end
        // at 300, past 250, so it opens a second column at left 60, the width of the wider of
        // children 0 and 1; the total width is 60 + 80.
        assertEquals(100, column.getChildAt(1).getTop());
        assertEquals(60, column.getChildAt(2).getLeft());
        assertEquals(0, column.getChildAt(2).getTop());
        assertEquals(100, column.getChildAt(3).getTop());
        assertEquals(60 + 80, column.getMeasuredWidth());
    }

    @Test
    public void gridSpacingOffsets() {
        RecyclerView list = new RecyclerView(app);
        list.setLayoutManager(new GridLayoutManager(app, 3));
        list.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
                View v = new View(app);
                v.setLayoutParams(new RecyclerView.LayoutParams(10, 10));
                return new RecyclerView.ViewHolder(v) { };
            }
            @Override public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) { }
            @Override public int getItemCount() { return 6; }
        });
        // Measuring and laying out 300 by 300 creates the child views; rows 10 high let all six
        // items fit, so child index p is adapter position p.
        list.measure(MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY));
        list.layout(0, 0, 300, 300);
        // Rects are left, top, right, bottom for positions 0 to 2 (first row, columns 0 to 2) and
        // 3 (second row, column 0). With edges, left is 30, 20, 10 and right 10, 20, 30 across the
        // columns, so each column gets 40 in all and the cells stay equal; only the first row gets
        // a top of 30, and every item a bottom of 30.
        int[][] edge = {{30, 30, 10, 30}, {20, 30, 20, 30}, {10, 30, 30, 30}, {30, 0, 10, 30}};
        // Without edges, left is 0, 10, 20 and right 20, 10, 0, 20 per column; only rows after the
        // first get a top of 30, and no item gets a bottom.
        int[][] inner = {{0, 0, 20, 0}, {10, 0, 10, 0}, {20, 0, 0, 0}, {0, 30, 20, 0}};
        for (int p = 0; p < 4; p++) {
            Rect r = new Rect();
            new GridSpacingDecoration(3, 30, true).getItemOffsets(r, list.getChildAt(p), list, new RecyclerView.State());
            assertEquals("edge " + p, new Rect(edge[p][0], edge[p][1], edge[p][2], edge[p][3]), r);
            r = new Rect();
            new GridSpacingDecoration(3, 30, false).getItemOffsets(r, list.getChildAt(p), list, new RecyclerView.State());
            assertEquals("no edge " + p, new Rect(inner[p][0], inner[p][1], inner[p][2], inner[p][3]), r);
        }
    }

    @Test
    public void emptyBoxOrUnknownTypeDoesNotConvert() throws Exception {
        MainHomeScreen s = DrawerJobsTest.launch();
        // With the URL box empty a click on the task button starts nothing, so the mask stays
        // hidden.
        DrawerJobsTest.click(s, R.id.mainTask);
        assertEquals(View.GONE, s.findViewById(R.id.mask).getVisibility());
        // A .txt path must show the cannot-convert message and disable every option in both the
        // video and the audio format lists.
        type(s, "/sdcard/Documents/notes.txt");
        assertEquals(s.getString(R.string.cannot_convert), DrawerJobsTest.lastMessage());
        for (int group : new int[]{R.id.mainVideoList, R.id.mainAudioList}) {
            ViewGroup g = s.findViewById(group);
            for (int i = 0; i < g.getChildCount(); i++) assertFalse(g.getChildAt(i).isEnabled());
        }
        // A click with that unsupported source must also start nothing, and the button keeps its
        // start label.
        DrawerJobsTest.click(s, R.id.mainTask);
        assertEquals(View.GONE, s.findViewById(R.id.mask).getVisibility());
        assertEquals(s.getString(R.string.start), ((TextView) s.findViewById(R.id.mainTask)).getText().toString());
    }

    @Test
    public void failedDownloadCancelsWithTheError() throws Exception {
        // The app fetches its ffmpeg archive from this server on port 8642 after launch; the test
        // waits up to 30 s of real time for the binary to be unpacked before starting a job.
        HttpServer archive = ArchiveServer.start(8642);
        HttpServer media = server(1); // the Content-Type look-up, then 404
        try {
            MainHomeScreen s = DrawerJobsTest.launch();
            File ffmpeg = new File(AppUtils.getConfigDir(), "ffmpeg");
            assertTrue(Host.settle(ffmpeg::exists, 30000));
            type(s, "http://127.0.0.1:" + media.getAddress().getPort() + "/gone.mp4");
            s.findViewById(R.id.mainTask).performClick();
            // The mask showing right after the click means the job has begun.
            assertEquals(View.VISIBLE, s.findViewById(R.id.mask).getVisibility());
            String error = s.getString(R.string.convert_error);
            // Host.settle advances the main looper in 100 ms steps for up to 15 s of real time
            // until the download's failure shows the convert-error message; the mask must then be
            // hidden and the button back to its start label.
            assertTrue(Host.settle(() -> error.equals(DrawerJobsTest.lastMessage()), 15000));
            assertEquals(View.GONE, s.findViewById(R.id.mask).getVisibility());
            assertEquals(s.getString(R.string.start), ((TextView) s.findViewById(R.id.mainTask)).getText().toString());
        } finally {
            // Both servers stop in finally, whether or not the assertions pass.
            media.stop(0);
            archive.stop(0);
        }
    }
}
