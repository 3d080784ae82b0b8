/*
 * Picks one platform Executor when the class loads and drives connecting and disconnecting through
 * it. If the runtime executable is missing, start creates the runtime directory, shows a download
 * dialog and downloads on a separate thread, updating the progress bar, and starts the runtime
 * only if the download succeeded. startRuntime extracts the geo data files for non-global (PAC)
 * mode, launches the runtime with the config URL and then enables the system proxy, setting
 * Define.connected only on success. stop kills the process, disables the proxy and clears the
 * flag.
 */
package com.mj.leapvpn.call;

import com.mj.leapvpn.Define;
import com.mj.leapvpn.call.darwin.DarwinExecutor;
import com.mj.leapvpn.call.linux.LinuxExecutor;
import com.mj.leapvpn.call.util.PlatformDetection;
import com.mj.leapvpn.call.windows.WindowsExecutor;
import com.mj.leapvpn.ui.UIManager;
import com.mj.leapvpn.ui.dialog.DownloadRuntimeDialog;
import com.mj.leapvpn.util.HttpUtils;

import javax.swing.JOptionPane;

public class Call {
    public static Executor executor;

    static {
        PlatformDetection platformDetection = new PlatformDetection();
        // Any OS string other than windows or darwin, including an unrecognised one, gets the
        // Linux executor.
        switch (platformDetection.getOs()) {
            case "windows":
                executor = new WindowsExecutor();
                break;
            case "darwin":
                /* 接近Linux执行方式 */
                executor = new DarwinExecutor();
                break;
            default:
                executor = new LinuxExecutor();
                break;
        }
    }

    public static boolean checkRuntime() {
        return executor.exeFile.exists();
    }

    public static void stop() {
        executor.stop();
        executor.disableProxy();
        Define.connected = false;
    }

    public static void start(String url, boolean global) {
        if (!checkRuntime()) {
            executor.createRuntimeDirectory();

            DownloadRuntimeDialog downloadRuntimeDialog = new DownloadRuntimeDialog(UIManager.currentFrame);
            new Thread(() -> {
                boolean success = executor.downloadExecutableFile(new HttpUtils.OnDownloadProgress() {
                    @Override
                    public void onProgress(long offset, long length) {
                        // Converts bytes done into a percentage in double so integer division does
                        // not truncate it, e.g. 512 of 2048 bytes gives 25.
                        downloadRuntimeDialog.progressBar.setValue((int) ((double) offset / length * 100.0));
                    }
                });

                // The dialog closes whether or not the download succeeded.
                downloadRuntimeDialog.close();
                if (!success) {
                    JOptionPane.showMessageDialog(null, "下载失败", "下载失败",
                            JOptionPane.ERROR_MESSAGE);
                    return;
                }

                startRuntime(url, global);
            }).start();

        } else {
            // With the runtime already present, this runs on the caller's thread, so the config
            // fetch and process launch block that thread.
            startRuntime(url, global);
        }
    }

    /**
     * Starts the runtime that is in place and sets the proxy; a failed start is reported.
     */
    private static void startRuntime(String url, boolean global) {
        if (!global) {
            executor.extractGeoFiles();
        }

        // The PAC flag is appended with a leading &, which assumes url already has a query part,
        // e.g. base?x=1 becomes base?x=1&pac=true.
        if (!executor.startWithUrl(url + (global ? "" : "&pac=true"))) {
            JOptionPane.showMessageDialog(null, "启动失败", "启动失败", JOptionPane.ERROR_MESSAGE);
            return;
        }
        // The proxy is enabled only after the runtime has started, so a failed start leaves the
        // system proxy untouched.
        executor.enableProxy();
        Define.connected = true;
    }
}
