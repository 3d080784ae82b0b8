/*
 * Windows variant of the executor. The runtime is named leap.exe, and stopping also force-kills
 * any leap.exe process tree by name. The system proxy is switched through the current user's
 * Internet Settings registry values: enableProxy points ProxyServer at the local port and sets
 * ProxyEnable to 1, and disableProxy reverses both, so the two are called as a pair.
 */
package com.mj.leapvpn.call.windows;

import com.mj.leapvpn.call.Executor;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

public class WindowsExecutor extends Executor {
    // HKEY_CURRENT_USER root handle
    private static final int HKEY_CURRENT_USER = 0x80000001;

    public WindowsExecutor() {
        super("leap.exe");
    }

    @Override
    public void stop() {
        super.stop();
        // The ".exe" suffix is added by killProcess, so the bare name is enough here.
        killProcess("leap");
    }

    @Override
    public void enableProxy() {
        String proxyServerKey = "SOFTWARE\\Microsoft\\Windows\\CurrentVersion\\Internet Settings\\ProxyServer";
        try {
            WinRegistry.createKey(HKEY_CURRENT_USER, proxyServerKey);
            WinRegistry.writeStringValue(HKEY_CURRENT_USER, "SOFTWARE\\Microsoft\\Windows\\CurrentVersion\\Internet Settings", "ProxyServer", "localhost:10809", 0);
            // ProxyEnable is the number 1 and is set back to 0 in disableProxy.
            WinRegistry.writeDwordValue(HKEY_CURRENT_USER, "SOFTWARE\\Microsoft\\Windows\\CurrentVersion\\Internet Settings", "ProxyEnable", 1);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void disableProxy() {
        try {
            WinRegistry.writeDwordValue(HKEY_CURRENT_USER, "SOFTWARE\\Microsoft\\Windows\\CurrentVersion\\Internet Settings", "ProxyEnable", 0);
            WinRegistry.deleteKey(HKEY_CURRENT_USER, "SOFTWARE\\Microsoft\\Windows\\CurrentVersion\\Internet Settings\\ProxyServer");
        } catch (Exception e) {
        }
    }

    /**
     * Appends ".exe" only when it is missing, so "leap" and "leap.exe" both target leap.exe; the
     * /t switch also ends child processes of the matched ones.
     */
    public static void killProcess(String processName) {
        if (!processName.endsWith(".exe")) {
            processName = processName + ".exe";
        }
        try (BufferedReader br = new BufferedReader(
                new InputStreamReader(
                        Runtime.getRuntime().exec("taskkill /f /im \"" + processName + "\" /t")
                                .getInputStream()))) {
            // The output is read to its end so the method returns only after taskkill has closed
            // its output, not as soon as the command is launched.
            while (br.readLine() != null) {
                try {
                    Thread.sleep(0L);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

}
