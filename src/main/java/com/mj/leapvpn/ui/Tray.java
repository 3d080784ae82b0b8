/*
 * Static holder for the system tray icon shown while the main window is open. initTray builds the
 * icon with a popup offering to show the main window or to quit, and a left-click also shows the
 * main window; remove takes the icon off again. Both do nothing when the platform has no system
 * tray.
 */
package com.mj.leapvpn.ui;

import com.mj.leapvpn.call.Call;
import com.mj.leapvpn.ui.frame.MainFrame;
import com.mj.leapvpn.util.ImageUtils;

import java.awt.AWTException;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.SystemTray;
import java.awt.TrayIcon;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.ImageIcon;

public class Tray {
    /**
     * Stays null when trays are unsupported, which remove checks before use.
     */
    public static SystemTray systemTray = SystemTray.isSupported() ? SystemTray.getSystemTray() : null;
    public static TrayIcon tray;

    public static void initTray() {
        if (SystemTray.isSupported()) {
            //adding a SystemTray.
            ImageIcon icon = ImageUtils.resizeImage(ImageUtils.getIcon("/image/ic_launcher.png"), SystemTray.getSystemTray().getTrayIconSize());
            PopupMenu popupMenu = new PopupMenu();

            MenuItem showItem = new MenuItem("显示主面板");
            showItem.addActionListener(e -> {
                MainFrame.instance.show();
            });
            popupMenu.add(showItem);

            MenuItem exitItem = new MenuItem("退出");
            exitItem.addActionListener(e -> {
                // Call.stop runs before System.exit, since nothing placed after the exit call
                // would run.
                Call.stop();
                System.exit(0);
            });
            popupMenu.add(exitItem);
            tray = new TrayIcon(icon.getImage(), "飞跃VPN", popupMenu);
            tray.addMouseListener(new MouseAdapter() {
                @Override
                public void mouseClicked(MouseEvent e) {
                    if (e.getButton() == MouseEvent.BUTTON1) {
                        MainFrame.instance.show();
                    }
                }
            });
            try {
                systemTray.add(tray);
            } catch (AWTException e) {
                e.printStackTrace();
            }
        }
    }

    public static void remove() {
        if (systemTray != null && tray != null) {
            systemTray.remove(tray);
        }
    }
}
