/*
 * Maps the JVM's os.name and os.arch properties to short platform words. An os.name containing
 * "win" gives windows, one containing "mac" gives darwin, and anything else gives linux. The usual
 * 64-bit x86, 64-bit ARM and 32-bit x86 names collapse to amd64, arm64 and 386.
 */
package com.mj.leapvpn.call.util;

/**
 * Names the platform the way the runtime's download path does: "&lt;os&gt;-&lt;arch&gt;".
 */
public class PlatformDetection {
    public String getOs() {
        String os = System.getProperty("os.name").toLowerCase();
        if (os.contains("win")) {
            return "windows";
        }
        if (os.contains("mac")) {
            return "darwin";
        }
        return "linux";
    }

    public String getArch() {
        String arch = System.getProperty("os.arch").toLowerCase();
        switch (arch) {
            case "amd64":
            case "x86_64":
                return "amd64";
            case "aarch64":
            case "arm64":
                return "arm64";
            case "x86":
            case "i386":
            case "i686":
                return "386";
            default:
                // Other names that start with arm, such as armv7, give arm. Any other value is
                // returned lower-cased as it came.
                return arch.startsWith("arm") ? "arm" : arch;
        }
    }
}
