/*
 * Keeps the one top-level window currently shown and swaps it. Each switch disposes the previous
 * frame first, removing the tray icon when that frame was the main window, and opening the main
 * window adds the tray icon again.
 */
package com.mj.leapvpn.ui;

import com.mj.leapvpn.ui.frame.LoginFrame;
import com.mj.leapvpn.ui.frame.MainFrame;

import javax.swing.JFrame;

public class UIManager {
    public static JFrame currentFrame;


    public static void disposeFrame() {
        if (currentFrame != null) {
            currentFrame.dispose();
            if (currentFrame instanceof MainFrame) {
                Tray.remove();
            }
        }
    }

    public static void showWindow() {
    }

    public static void loginFrame() {
        disposeFrame();
        currentFrame = new LoginFrame(true);
    }

    public static void loginFrame(int x, int y) {
        // The position is set after the frame is built, moving the new login window to the given
        // point.
        loginFrame();
        currentFrame.setLocation(x, y);
    }

    public static void loginFrameWithoutAutoLogin() {
        disposeFrame();
        currentFrame = new LoginFrame(false);
    }

    public static void mainFrame() {
        disposeFrame();
        currentFrame = new MainFrame();
        Tray.initTray();
    }
}
