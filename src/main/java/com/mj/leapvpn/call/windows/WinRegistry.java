/*
 * Writes the current user's registry by running reg with add or delete. Every public method turns
 * its hkey and key into an "HKCU\" path through path, which refuses any other hive with
 * IllegalArgumentException. It then hands the arguments to reg, which adds "reg" in front, passes
 * /f so reg never prompts, and waits for the process to end. A non-zero exit code becomes an
 * IOException.
 */
package com.mj.leapvpn.call.windows;

import java.io.IOException;

/**
 * Writes the registry through Windows' own reg command. Only the current user's hive is used.
 */
public class WinRegistry {
    private static final int HKEY_CURRENT_USER = 0x80000001;

    public static void createKey(int hkey, String key) throws IOException, InterruptedException {
        reg("add", path(hkey, key), "/f");
    }

    /**
     * wow64 selects no registry view here; the callers pass 0, the default view.
     */
    public static void writeStringValue(int hkey, String key, String valueName, String value, int wow64) throws IOException, InterruptedException {
        reg("add", path(hkey, key), "/v", valueName, "/t", "REG_SZ", "/d", value, "/f");
    }

    public static void writeDwordValue(int hkey, String key, String valueName, int value) throws IOException, InterruptedException {
        reg("add", path(hkey, key), "/v", valueName, "/t", "REG_DWORD", "/d", String.valueOf(value), "/f");
    }

    public static void deleteKey(int hkey, String key) throws IOException, InterruptedException {
        reg("delete", path(hkey, key), "/f");
    }

    private static String path(int hkey, String key) {
        if (hkey != HKEY_CURRENT_USER) {
            throw new IllegalArgumentException("hkey " + hkey);
        }
        return "HKCU\\" + key;
    }

    private static void reg(String... args) throws IOException, InterruptedException {
        String[] command = new String[args.length + 1];
        command[0] = "reg";
        System.arraycopy(args, 0, command, 1, args.length);
        // Standard error is merged into standard output and both are discarded, so reg can never
        // block on a full pipe that nobody reads.
        int exitCode = new ProcessBuilder(command).redirectErrorStream(true)
                .redirectOutput(ProcessBuilder.Redirect.DISCARD).start().waitFor();
        if (exitCode != 0) {
            // The message holds only the verb and the path, never the value data.
            throw new IOException("reg " + args[0] + " " + args[1] + " failed: " + exitCode);
        }
    }
}
