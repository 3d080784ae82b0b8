/*
 * Shows a borderless, centred window with an icon and text header above a 0–100 progress bar. The
 * parent frame is disabled on construction. progressBar is public so that its value can be set
 * from outside. success() only disposes the window, while close() also enables the parent again.
 */
package com.mj.leapvpn.ui.dialog;

import com.mj.components.Colors;
import com.mj.components.MJProgressBar;
import com.mj.leapvpn.Define;
import com.mj.leapvpn.ui.panel.SimpleUserInfoPanel;
import com.mj.leapvpn.util.Utils;
import com.mj.ui.GradientProgressBarUI;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Point;

import javax.swing.ImageIcon;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.border.LineBorder;

public class DownloadRuntimeDialog extends JDialog {

    public MJProgressBar progressBar;
    private SimpleUserInfoPanel simpleUserInfoPanel;
    public static final int DIALOG_WIDTH = 290;
    public static final int DIALOG_HEIGHT = 160;

    public DownloadRuntimeDialog(JFrame parent) {
        super(parent);
        parent.setEnabled(false);
        initComponents();
        initView();
        setUserData(Define.icon, "飞跃VPN正在下载运行库");
        setVisible(true);
    }

    private void initComponents() {
        simpleUserInfoPanel = new SimpleUserInfoPanel();
        simpleUserInfoPanel.setPreferredSize(new Dimension(100, 135));

        // 设置样式
        Point p = Utils.getCenterPoint(new Dimension(DIALOG_WIDTH, DIALOG_HEIGHT));
        setBounds(p.x, p.y, DIALOG_WIDTH, DIALOG_HEIGHT);
        setUndecorated(true);
        this.getRootPane().setBorder(new LineBorder(Colors.DIALOG_BORDER));

        progressBar = new MJProgressBar();
        progressBar.setMaximum(100);
        progressBar.setMinimum(0);
        progressBar.setUI(new GradientProgressBarUI());
        // The bar is a 3-pixel strip under the 135-pixel header inside the 160-pixel-high window.
        progressBar.setPreferredSize(new Dimension(100, 3));
    }

    private void initView() {
        // The dialog's content pane uses BorderLayout by default, so the header goes to the top
        // and the bar fills the centre.
        this.add(simpleUserInfoPanel, BorderLayout.NORTH);
        this.add(progressBar, BorderLayout.CENTER);
    }

    public void setUserData(ImageIcon icon, String text) {
        simpleUserInfoPanel.setData(icon, text);
    }

    /**
     * Unlike close(), this leaves the parent frame as it is.
     */
    public void success() {
        dispose();
    }

    public void close() {
        this.setEnabled(false);
        // For a dialog, getParent() returns the owner frame passed to super, which is the frame
        // the constructor disabled.
        this.getParent().setEnabled(true);
        this.dispose();
    }

}
