/*
 * Builds the main window: a tabbed pane holding home, node list, personal and settings panels,
 * each with a 30 by 30 icon loaded from /image/ on the classpath. The constructor records itself
 * in the static instance field and shows the window at once. Switching to the first tab calls the
 * static MainPanel.reload(), and switching to the second calls reload() on the node panel; the
 * other two tabs reload nothing.
 */
package com.mj.leapvpn.ui.frame;

import com.mj.leapvpn.Define;
import com.mj.leapvpn.ui.panel.LocationPanel;
import com.mj.leapvpn.ui.panel.MainPanel;
import com.mj.leapvpn.ui.panel.MinePanel;
import com.mj.leapvpn.ui.panel.SettingsPanel;
import com.mj.leapvpn.util.ImageUtils;

import java.awt.BorderLayout;
import java.awt.Toolkit;

import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JTabbedPane;

public class MainFrame extends JFrame {

    /**
     * Set by the constructor; each new MainFrame replaces the previous reference.
     */
    public static MainFrame instance;

    public MainFrame() {
        instance = this;
        // 设置窗口标题
        setTitle("飞跃VPN");

        // 设置窗口大小
        setSize(450, 500);

        // 设置窗口关闭操作
        setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);

        // 禁止窗口缩放
        setResizable(false);

        // 设置左上角图标
        setIconImage(Define.icon.getImage());

        // 设置窗口在屏幕中央显示
        setLocation((Toolkit.getDefaultToolkit().getScreenSize().width - getWidth()) / 2, (Toolkit.getDefaultToolkit().getScreenSize().height - getHeight()) / 2);

        JTabbedPane tabbedPane = new JTabbedPane(JTabbedPane.TOP);

        MainPanel mainPanel = new MainPanel();
        tabbedPane.addTab("主页", ImageUtils.resizeImage(new ImageIcon(getClass().getResource("/image/主页.png")), 30, 30), mainPanel, "主页");
        LocationPanel locationPanel = new LocationPanel();
        tabbedPane.addTab("节点", ImageUtils.resizeImage(new ImageIcon(getClass().getResource("/image/列表.png")), 30, 30), locationPanel, "选择节点");
        MinePanel minePanel = new MinePanel();
        tabbedPane.addTab("我的", ImageUtils.resizeImage(new ImageIcon(getClass().getResource("/image/个人中心.png")), 30, 30), minePanel, "我的");
        SettingsPanel settingsPanel = new SettingsPanel();
        tabbedPane.addTab("设置", ImageUtils.resizeImage(new ImageIcon(getClass().getResource("/image/设置.png")), 30, 30), settingsPanel, "设置");
        tabbedPane.addChangeListener(e -> {
            if (tabbedPane.getSelectedIndex() == 0)
                MainPanel.reload();
            if (tabbedPane.getSelectedIndex() == 1)
                locationPanel.reload();
        });

        add(tabbedPane, BorderLayout.CENTER);

        // 显示窗口
        setVisible(true);

        // Replaces the EXIT_ON_CLOSE set before the window was shown, so closing this window
        // disposes it rather than exiting the JVM.
        setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
    }
}
