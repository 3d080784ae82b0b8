/*
 * Draws each location row of a JList as a freshly built panel: the name with an optional icon on
 * the left, and a TCPing readout on the right coloured by the ping value. Icons are picked by row
 * index from the array given at construction. Hover highlighting depends on the list's mouse
 * handling calling setHoverIndex, which stores the row and repaints so the grey background follows
 * the pointer.
 */
package com.mj.leapvpn.ui;

import com.mj.leapvpn.model.Location;
import com.mj.leapvpn.util.ImageUtils;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.ListCellRenderer;

public class LocationListCellRenderer extends JPanel implements ListCellRenderer<Location> {
    Icon[] icons;
    private int hoverIndex = -1;

    public LocationListCellRenderer() {
    }

    public LocationListCellRenderer(Icon[] icons) {
        this.icons = icons;
    }

    @Override
    public Component getListCellRendererComponent(JList list, Location value, int index, boolean isSelected, boolean cellHasFocus) {
        JPanel panel = new JPanel();
        JLabel label = new JLabel(value.toString());
        // Row 0 gets icons[0] scaled to 25 by 20, and rows at or past the array's length get no
        // icon.
        label.setIcon(index < icons.length ? ImageUtils.resizeImage((ImageIcon) icons[index], 25, 20) : null);
        label.setEnabled(list.isEnabled());
        label.setFont(list.getFont());
        if (value.toString().contains("体验")) {
            label.setForeground(new Color(0, 200, 0));
        }
        label.setOpaque(true);

        panel.setLayout(new BorderLayout());
        panel.add(label);

        JPanel pingPanel = new JPanel();
        pingPanel.setLayout(new BorderLayout());
        JLabel pingTitleLabel = new JLabel("TCPing:");
        pingTitleLabel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
        JLabel pingLabel = new JLabel();
        // A value of 0 shows "Pinging" and -1 shows a red "timeout"; any other value shows
        // milliseconds, so 120 gives a green "120ms", 800 gives an orange "800ms", and exactly 500
        // stays green.
        if (value.getTcPing() == 0) {
            pingLabel.setText("Pinging");
        } else {
            if (value.getTcPing() == -1) {
                pingLabel.setText("timeout");
                pingLabel.setForeground(Color.RED);
            } else {
                pingLabel.setText(value.getTcPing() + "ms");
                pingLabel.setForeground(Color.GREEN);
                if (value.getTcPing() > 500) {
                    pingLabel.setForeground(Color.ORANGE);
                }
            }
        }
        pingLabel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
        pingPanel.add(pingTitleLabel, BorderLayout.WEST);
        pingPanel.add(pingLabel);
        panel.add(pingPanel, BorderLayout.EAST);
        // Every component in the row gets the same background, with selection taking priority over
        // hover, so a selected row under the mouse stays blue.
        if (isSelected) {
            Color selectColor = new Color(184, 207, 229);
            label.setBackground(selectColor);
            pingTitleLabel.setBackground(selectColor);
            pingLabel.setBackground(selectColor);
            pingPanel.setBackground(selectColor);
            panel.setBackground(selectColor);
        } else {
            Color normalColor = index == hoverIndex ? Color.LIGHT_GRAY : list.getBackground();
            label.setBackground(normalColor);
            pingTitleLabel.setBackground(normalColor);
            pingLabel.setBackground(normalColor);
            pingPanel.setBackground(normalColor);
            panel.setBackground(normalColor);
        }

        return panel;
    }

    public void setHoverIndex(JList list, int index) {
        // Skipping an unchanged index avoids repainting the whole list on every mouse move within
        // one row.
        if (hoverIndex == index) return;
        hoverIndex = index;
        list.repaint();
    }
}
