// Stand-in for the ffmpeg-android library (nl.bravobit.ffmpeg), which no registry serves:
// tells the processor family of this machine from the os.arch property.
package nl.bravobit.ffmpeg;

import java.util.Locale;

public class CpuArchHelper {

    public static CpuArch getCpuArch() {
        String arch = System.getProperty("os.arch", "").toLowerCase(Locale.ROOT);
        if (arch.equals("amd64") || arch.equals("x86_64") || arch.equals("x86")
                || arch.matches("i[3-6]86")) {
            return CpuArch.x86;
        }
        if (arch.equals("aarch64") || arch.equals("arm64")) {
            return CpuArch.ARM64;
        }
        if (arch.startsWith("arm")) {
            return CpuArch.ARMv7;
        }
        return CpuArch.NONE;
    }
}
