/*
 * Turns the os word from PlatformDetection into a small int code, so callers can compare numbers
 * instead of strings.
 */
package com.mj.leapvpn.util;

import com.mj.leapvpn.call.util.PlatformDetection;

public class OSUtil {
    /**
     * 0 is Windows, 1 macOS, 2 any other system.
     */
    public static int getOsType() {
        switch (new PlatformDetection().getOs()) {
            case "windows":
                return 0;
            case "darwin":
                return 1;
            default:
                return 2;
        }
    }
}
