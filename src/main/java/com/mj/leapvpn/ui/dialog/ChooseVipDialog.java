/*
 * Lists the purchasable plans that HttpService.getPayTypes returns, one button per plan in a
 * vertically scrolling panel. Clicking a plan closes this dialog and opens a PayDialog on
 * MainFrame.instance with that plan's pay type and price. The owner is disabled while the list is
 * shown, and closing the window routes through close() to enable it again.
 */
package com.mj.leapvpn.ui.dialog;

import com.mj.leapvpn.model.PayType;
import com.mj.leapvpn.service.HttpService;
import com.mj.leapvpn.ui.frame.MainFrame;
import com.mj.leapvpn.util.Utils;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ScrollPaneConstants;

public class ChooseVipDialog
        extends JDialog {
    public JFrame owner;

    public ChooseVipDialog(JFrame owner) {
        super(owner);
        this.owner = owner;
        this.owner.setEnabled(false);
        setResizable(false);
        setVisible(true);
        setTitle("选择Vip");
        setSize(300, 400);
        setLocation(Utils.getCenterPoint(getSize()));
        JPanel panel = new JPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
        // The plans are fetched on the thread building the dialog, so construction waits for the
        // server. A null result shows a connection error and leaves the panel empty.
        PayType[] payTypes = HttpService.getPayTypes();
        JLabel br;
        if (payTypes == null) {
            JOptionPane.showMessageDialog(null, "无法连接至服务器", "无法连接至服务器", JOptionPane.ERROR_MESSAGE);
        } else {
            // Blank labels act as vertical spacers, one before the first button and one after each
            // button.
            br = new JLabel("    ");
            panel.add(br);
            for (var payType : payTypes) {
                // The HTML text shows the limited-time price and duration, followed by the
                // description struck through as the original price.
                JButton button = new JButton("<html><t>限时" + payType.getPrice() + "元" + payType.getTime() + "  原价</t><strike>" + payType.getDescription() + "</strike></html>");
                button.addActionListener(e -> {
                    // Closing first enables the owner again, and the new PayDialog then disables
                    // MainFrame.instance in its place.
                    close();
                    new PayDialog(MainFrame.instance, payType.getPayType(), payType.getPrice());
                });
                button.setAlignmentX(CENTER_ALIGNMENT);
                panel.add(button);
                br = new JLabel("    ");
                panel.add(br);
            }
        }
        JScrollPane scrollPane = new JScrollPane(panel);
        scrollPane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED);
        add(scrollPane);

        // Closing the window always goes through close(), which enables the owner again.
        this.setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        this.addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                ChooseVipDialog.this.close();
            }
        });
    }

    private void close() {
        this.setEnabled(false);
        this.owner.setEnabled(true);
        this.dispose();
    }
}
