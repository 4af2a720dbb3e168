// Stand-in for the ffmpeg-android library (nl.bravobit.ffmpeg), which no registry serves:
// a running ffmpeg process that can be stopped.
package nl.bravobit.ffmpeg;

public class FFtask {

    private Process process;
    private boolean stopped;

    synchronized boolean attach(Process process) {
        this.process = process;
        return !stopped;
    }

    synchronized boolean stopped() {
        return stopped;
    }

    /** Stops the run: ends the ffmpeg process. */
    public synchronized void killRunningProcess() {
        stopped = true;
        if (process != null) {
            process.destroy();
        }
    }
}
