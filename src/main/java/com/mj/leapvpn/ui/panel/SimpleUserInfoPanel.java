/*
 * Stacks a centred icon label over a centred text label in a BorderLayout. setData replaces both
 * together, and passing null for either clears that label.
 */
package com.mj.leapvpn.ui.panel;

import java.awt.BorderLayout;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

/**
 * An icon above a line of text.
 */
public class SimpleUserInfoPanel extends JPanel {
    private final JLabel iconLabel = new JLabel("", SwingConstants.CENTER);
    private final JLabel textLabel = new JLabel("", SwingConstants.CENTER);

    public SimpleUserInfoPanel() {
        super(new BorderLayout());
        add(iconLabel, BorderLayout.CENTER);
        add(textLabel, BorderLayout.SOUTH);
    }

    public void setData(ImageIcon icon, String text) {
        iconLabel.setIcon(icon);
        textLabel.setText(text);
    }
}
