// Stand-in for the ffmpeg-android library (nl.bravobit.ffmpeg), which no registry serves:
// the callbacks of one ffmpeg run, all called on the main thread.
package nl.bravobit.ffmpeg;

public interface FFcommandExecuteResponseHandler {

    /** The run has started. */
    void onStart();

    /** The run succeeded; the whole output. */
    void onSuccess(String output);

    /** The run is over (after success or failure). */
    void onFinish();

    /** One line of output. */
    void onProgress(String line);

    /** The run failed; the whole output or the error message. */
    void onFailure(String output);
}
