package com.mj.leapvpn.call.linux;

import com.mj.leapvpn.call.Executor;
import com.mj.leapvpn.util.HttpUtils;

import java.io.IOException;

import javax.swing.JOptionPane;

/**
 * Runs the "leap" binary on Linux and leaves proxy setup to the user, since only a dialog with the
 * local ports is shown.
 */
public class LinuxExecutor extends Executor {
    public LinuxExecutor() {
        super("leap");
    }

    @Override
    public boolean downloadExecutableFile(HttpUtils.OnDownloadProgress onDownloadProgress) {
        // The executable bit is set only after the base download reports success, because a
        // freshly written file is not runnable.
        if (super.downloadExecutableFile(onDownloadProgress)) {
            try {
                // A failed chmod is only logged, and the method still returns true once the
                // download succeeded.
                Process process = new ProcessBuilder("chmod", "+x", runtimePath + "/leap")
                        .redirectErrorStream(true).start();
                process.waitFor();
            } catch (IOException | InterruptedException e) {
                e.printStackTrace();
            }
            return true;
        }
        return false;
    }

    @Override
    public void stop() {
        super.stop();
        try {
            // Also ends a runtime left over from an earlier run, found by its process name. It is
            // waited for, so it cannot end a runtime that is started right after.
            Runtime.getRuntime().exec(new String[]{"pkill", "-9", "-x", "leap"}).waitFor();
        } catch (IOException | InterruptedException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void enableProxy() {
        // Lists the local HTTP port 10809 and SOCKS5 port 10808 for manual setup, since the proxy
        // is never configured automatically here.
        JOptionPane.showMessageDialog(null, "http/https=http://127.0.0.1:10809\nsocks5=127.0.0.1:10808", "请手动配置代理", JOptionPane.INFORMATION_MESSAGE);
    }

    @Override
    public void disableProxy() {

    }
}
