// Stand-in for the ffmpeg-android library (nl.bravobit.ffmpeg), which no registry serves:
// the callbacks of one ffmpeg run, all called on the main thread.
package nl.bravobit.ffmpeg;

public interface FFcommandExecuteResponseHandler {

    /** The run has started. */
    void a();

    /** The run succeeded; the whole output. */
    void a(String output);

    /** The run is over (after success or failure). */
    void b();

    /** One line of output. */
    void b(String line);

    /** The run failed; the whole output or the error message. */
    void c(String output);
}
