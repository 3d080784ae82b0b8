/*
 * Builds the account tab, which shows the version, username and VIP expiry and has buttons to
 * upgrade VIP, change the password and log out. The VIP label is static so the static reload can
 * update it after a sign-in; this needs a panel to have been built first. Logout clears the user
 * and stops Call only after the server confirms it. On failure the user stays logged in and an
 * error dialog shows.
 */
package com.mj.leapvpn.ui.panel;

import com.mj.leapvpn.Define;
import com.mj.leapvpn.call.Call;
import com.mj.leapvpn.service.HttpService;
import com.mj.leapvpn.ui.UIManager;
import com.mj.leapvpn.ui.dialog.ChangePwdDialog;
import com.mj.leapvpn.ui.dialog.ChooseVipDialog;
import com.mj.leapvpn.ui.frame.MainFrame;

import java.awt.Dimension;
import java.awt.FlowLayout;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

public class MinePanel extends JPanel {
    public static JLabel usernameLabel;
    /**
     * Static so reload, called from MainPanel after sign-in, can update the label.
     */
    public static JLabel vipLabel;

    public MinePanel() {
        super();

        setLayout(new FlowLayout(FlowLayout.CENTER, 10, 10));

        JLabel label = new JLabel("版本: " + Define.version);
        add(label);
        JLabel br = new JLabel();
        br.setPreferredSize(new Dimension(400, 10));
        add(br);

        usernameLabel = new JLabel("用户名: " + Define.user.getUsername());
        add(usernameLabel);
        br = new JLabel();
        br.setPreferredSize(new Dimension(400, 10));
        add(br);

        vipLabel = new JLabel("Vip到期时间: " + new SimpleDateFormat("yyyy年MM月dd日HH时mm分ss秒").format(new Date(Define.user.getVip())));
        add(vipLabel);
        br = new JLabel();
        br.setPreferredSize(new Dimension(400, 10));
        add(br);

        JButton updateVipButton = new JButton("升级Vip");
        updateVipButton.addActionListener(e -> new ChooseVipDialog(MainFrame.instance));
        add(updateVipButton);
        br = new JLabel();
        br.setPreferredSize(new Dimension(400, 10));
        add(br);

        JButton changePwd = new JButton("修改密码");
        changePwd.addActionListener(e -> {
            // The dialog gets the email stored for the current user.
            new ChangePwdDialog(MainFrame.instance, Define.user.getEmail());
        });
        add(changePwd);
        br = new JLabel();
        br.setPreferredSize(new Dimension(400, 10));
        add(br);

        JButton logoutButton = new JButton("退出登录");
        logoutButton.addActionListener(e -> {
            if (HttpService.logout()) {
                // The user is cleared and the connection stopped before the login frame opens,
                // with auto-login turned off so the user is not logged in again at once.
                Define.user = null;
                Call.stop();
                UIManager.loginFrameWithoutAutoLogin();
            }
            else
                JOptionPane.showMessageDialog(null, "无法连接至服务器", "无法连接至服务器", JOptionPane.ERROR_MESSAGE);
        });
        add(logoutButton);
    }

    /**
     * Reads Define.user, so it must run while a user is logged in.
     */
    public static void reload() {
        vipLabel.setText("Vip到期时间: " + new SimpleDateFormat("yyyy年MM月dd日HH时mm分ss秒").format(new Date(Define.user.getVip())));
    }
}
