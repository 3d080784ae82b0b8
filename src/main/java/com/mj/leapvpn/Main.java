/*
 * Starts the client by preparing the environment and calling Call.stop once at startup, then
 * registers that same stop step as a shutdown hook, builds an undecorated loading dialog with
 * title, contact and website labels, and finally opens the login frame.
 */
package com.mj.leapvpn;

import com.mj.components.Colors;
import com.mj.leapvpn.call.Call;
import com.mj.leapvpn.ui.UIManager;
import com.mj.leapvpn.util.Utils;

import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Point;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.border.LineBorder;

public class Main {
    public static void main(String[] args) {
        Utils.setAndCheckEnv();

        Utils.initialization();
        Call.stop();

        // The hook runs Call.stop when the JVM shuts down, including after System.exit or a
        // termination signal, so stopping does not depend on the UI closing cleanly.
        Runtime.getRuntime().addShutdownHook(new Thread(Call::stop));

        JDialog dialog = new JDialog();
        // The centre point is computed for the same 350 by 100 size given to setBounds, so change
        // both together.
        Point point = Utils.getCenterPoint(new Dimension(350, 100));
        dialog.setBounds(point.x, point.y, 350, 100);
        dialog.setUndecorated(true);
        dialog.getRootPane().setBorder(new LineBorder(Colors.DIALOG_BORDER));
        dialog.setLayout(new FlowLayout());
        dialog.add(new JLabel("                              飞跃VPN                             "));
        dialog.add(new JLabel("加载中，请稍后..."));
        dialog.add(new JLabel("          有问题请联系support@site-a.example          "));
        JButton button = new JButton("官网（点击复制）：" + Define.officialWebsite);
        button.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                // Only the website value goes to the clipboard, not the label prefix shown on the
                // button.
                Utils.setClipboardString(Define.officialWebsite);
            }
        });
        button.setBounds(0, 70, 350, 30);
        dialog.add(button);

        UIManager.loginFrame();
    }
}
