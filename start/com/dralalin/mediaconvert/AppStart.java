/*
 * Runs the app once and records what it shows: the archive server is started before the launch,
 * since the app fetches ffmpeg once it is running, and is stopped in finally. The screen is then
 * drawn into a PNG and its visible texts printed, with hints standing in for empty fields.
 */
package com.dralalin.mediaconvert;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.dralalin.mediaconvert.host.Host;
import com.dralalin.mediaconvert.host.ShadowMediaScanner;
import com.dralalin.mediaconvert.stubs.ArchiveServer;
import com.dralalin.mediaconvert.utils.AppUtils;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start: opens the app as a person would, on Robolectric (the Android host here), with the
 * ffmpeg archive server stand-in on this machine. Writes target/screen.png and prints the texts
 * on the screen. Run: mvn -q test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowMediaScanner.class, qualifiers = "w400dp-h760dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    @Test
    public void start() throws Exception {
        HttpServer server = ArchiveServer.start(8642);
        try {
            Host.grantStorage();
            Activity screen = Host.launch().get();
            File ffmpeg = new File(AppUtils.getConfigDir(), "ffmpeg");
            // settle gives up after 30 s without failing the run; the outcome is only printed, so
            // a picture is still taken when the fetch did not finish.
            Host.settle(ffmpeg::exists, 30000);
            System.out.println("ffmpeg archive fetched and unpacked: " + ffmpeg.exists());

            View decor = screen.getWindow().getDecorView();
            // The decor view has the size given by the w400dp-h760dp qualifiers, laid out by the
            // setup() in Host.launch.
            Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
            // Real pixels come out of this draw only because the class runs in Robolectric's
            // NATIVE graphics mode.
            decor.draw(new Canvas(bitmap));
            // A relative path, resolved against the working folder of the test run.
            File png = new File("target/screen.png");
            try (FileOutputStream out = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            StringBuilder texts = new StringBuilder();
            Host.collectTexts(decor, texts);
            System.out.println("Screen picture: " + png.getAbsolutePath() + "\nTexts on the screen:\n" + texts);
        } finally {
            server.stop(0);
        }
    }
}
