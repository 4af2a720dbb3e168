// Stand-in for the ffmpeg-android library (nl.bravobit.ffmpeg), which no registry serves:
// runs the ffmpeg binary that the app downloads and unzips into its config folder.
package nl.bravobit.ffmpeg;

import android.content.Context;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FFmpeg {

    private static FFmpeg instance;

    private final Handler handler = new Handler(Looper.getMainLooper());

    private FFmpeg() {
    }

    public static synchronized FFmpeg getInstance(Context context) {
        if (instance == null) {
            instance = new FFmpeg();
        }
        return instance;
    }

    private static File binary() {
        File configDir = new File(Environment.getExternalStorageDirectory(), "ThenMediaConverter/Config");
        return new File(configDir, "ffmpeg");
    }

    /** Whether the ffmpeg binary is there and can be run. */
    public boolean isSupported() {
        File bin = binary();
        if (!bin.isFile()) {
            return false;
        }
        bin.setExecutable(true);
        return bin.canExecute();
    }

    /** Runs ffmpeg with the given arguments on a new thread; reports to the handler on the main thread. */
    public FFtask execute(String[] args, FFcommandExecuteResponseHandler responseHandler) {
        FFtask task = new FFtask();
        new Thread(() -> run(args, responseHandler, task)).start();
        return task;
    }

    private void run(String[] args, FFcommandExecuteResponseHandler responseHandler, FFtask task) {
        handler.post(responseHandler::onStart);
        List<String> command = new ArrayList<>();
        command.add(binary().getAbsolutePath());
        command.addAll(Arrays.asList(args));
        Process process;
        try {
            process = new ProcessBuilder(command).redirectErrorStream(true).start();
            process.getOutputStream().close();
        } catch (IOException e) {
            String message = String.valueOf(e.getMessage());
            handler.post(() -> {
                responseHandler.onFailure(message);
                responseHandler.onFinish();
            });
            return;
        }
        if (!task.attach(process)) {
            process.destroy();
        }
        StringBuilder output = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                String message = line;
                handler.post(() -> responseHandler.onProgress(message));
                if (output.length() > 0) {
                    output.append('\n');
                }
                output.append(line);
            }
        } catch (IOException e) {
            // the stream is closed when the task is stopped
        }
        int exitCode;
        try {
            exitCode = process.waitFor();
        } catch (InterruptedException e) {
            process.destroy();
            exitCode = -1;
        }
        if (task.stopped()) {
            // a stopped run reports nothing more: its caller has already moved on
            return;
        }
        boolean success = exitCode == 0;
        String result = output.toString();
        handler.post(() -> {
            if (success) {
                responseHandler.onSuccess(result);
            } else {
                responseHandler.onFailure(result);
            }
            responseHandler.onFinish();
        });
    }
}
