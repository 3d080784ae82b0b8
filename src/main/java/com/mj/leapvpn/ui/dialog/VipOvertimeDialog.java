package com.mj.leapvpn.ui.dialog;

import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * Asks whether to buy Vip, and opens the plan list on yes. The plan list is built on the event
 * thread, since some callers ask from a worker thread.
 */
public class VipOvertimeDialog {
    public VipOvertimeDialog(JFrame owner) {
        this(owner, "Vip已到期", "您的Vip已到期，是否购买Vip？");
    }

    public VipOvertimeDialog(JFrame owner, String title, String message) {
        // This blocks the calling thread until the user answers.
        if (JOptionPane.showConfirmDialog(owner, message, title, JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) {
            // Deferred so that the plan list is built on the event thread after this dialog has
            // closed.
            SwingUtilities.invokeLater(() -> new ChooseVipDialog(owner));
        }
    }
}
