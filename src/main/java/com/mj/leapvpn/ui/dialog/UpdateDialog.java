package com.mj.leapvpn.ui.dialog;

import com.alibaba.fastjson.JSONObject;
import com.mj.leapvpn.Define;
import com.mj.leapvpn.util.HttpUtils;

import javax.swing.JFrame;
import javax.swing.JOptionPane;

/**
 * Downloads the new version named by the update reply into the working folder, says where it
 * went, and ends the program. It has no window to disable, so a hidden frame is its parent.
 */
public class UpdateDialog extends DownloadRuntimeDialog {
    public UpdateDialog(JSONObject json) {
        // The hidden frame only satisfies the parent constructor; disabling it has no visible
        // effect.
        super(new JFrame());
        setUserData(Define.icon, "飞跃VPN正在下载新版本" + json.getString("version"));
        new Thread(() -> {
            String url = json.getString("url");
            // The file is named after the last URL segment, e.g. ".../leapvpn-1.1.jar" becomes
            // user.dir/leapvpn-1.1.jar. An existing file with that name is overwritten.
            String path = System.getProperty("user.dir") + "/" + url.substring(url.lastIndexOf('/') + 1);
            boolean success = HttpUtils.download(url, path, (offset, length) -> progressBar.setValue((int) (offset * 100 / length)));
            close();
            if (success) {
                JOptionPane.showMessageDialog(null, "新版本已下载至:\n" + path + "\n请运行新版本", "下载完成", JOptionPane.INFORMATION_MESSAGE);
            } else {
                JOptionPane.showMessageDialog(null, "下载失败", "下载失败", JOptionPane.ERROR_MESSAGE);
            }
            // The program exits whether or not the download worked.
            System.exit(0);
        }).start();
    }
}
