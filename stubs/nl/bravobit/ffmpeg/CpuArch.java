// Stand-in for the ffmpeg-android library (nl.bravobit.ffmpeg), which no registry serves:
// the processor families an ffmpeg binary is built for.
package nl.bravobit.ffmpeg;

public enum CpuArch {
    x86, ARMv7, ARM64, NONE
}
