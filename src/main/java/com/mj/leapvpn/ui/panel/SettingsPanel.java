/*
 * Shows three checkboxes, for auto-connect, PAC mode and auto-login, each bound to a flag in
 * Define. One shared listener finds the clicked box, copies its state into the matching flag and
 * saves all settings. The boxes are set from Define after the listener is added; setSelected fires
 * no action event, so this does not trigger a save.
 */
package com.mj.leapvpn.ui.panel;

import com.mj.leapvpn.Define;
import com.mj.leapvpn.util.DataUtil;

import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class SettingsPanel extends JPanel implements ActionListener {
    /**
     * Static, so other code can read the boxes of the panel built last.
     */
    public static JCheckBox autoConnectBox;
    public static JCheckBox pacBox;
    public static JCheckBox autoLoginBox;

    public SettingsPanel() {
        super();

        setLayout(new FlowLayout(FlowLayout.LEFT, 10, 10));

        JLabel label = new JLabel("版本: " + Define.version);
        add(label);
        JLabel br = new JLabel();
        br.setPreferredSize(new Dimension(300, 10));
        add(br);

        br = new JLabel();
        br.setPreferredSize(new Dimension(300, 10));
        add(br);

        autoConnectBox = new JCheckBox("启动时自动连接Vpn");
        autoConnectBox.addActionListener(this);
        add(autoConnectBox);

        pacBox = new JCheckBox("启用PAC模式（国内网站不用经过Vpn代理）");
        pacBox.addActionListener(this);
        add(pacBox);

        //添加间隔
        br = new JLabel();
        br.setPreferredSize(new Dimension(40, 10));
        add(br);

        autoLoginBox = new JCheckBox("自动登录");
        autoLoginBox.addActionListener(this);
        add(autoLoginBox);

        // Each box starts with the flag stored in Define.
        autoConnectBox.setSelected(Define.autoConnect);
        pacBox.setSelected(Define.pac);
        autoLoginBox.setSelected(Define.autoLogin);
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        //判断哪个组件被点击了
        if (e.getSource() == autoConnectBox) {
            Define.autoConnect = autoConnectBox.isSelected();
        }
        else if (e.getSource() == pacBox) {
            Define.pac = pacBox.isSelected();
        }
        else if(e.getSource() == autoLoginBox) {
            Define.autoLogin = autoLoginBox.isSelected();
        }

        // Saves once per click, whichever box changed.
        DataUtil.save();
    }
}
