package com.mj.components;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JButton;

/**
 * Stand-in for the maker's component library: a flat button whose colour follows the mouse.
 */
public class MJButton extends JButton {
    public MJButton(String text, Color normal, Color hover, Color pressed) {
        super(text);
        setContentAreaFilled(false);
        setBorderPainted(false);
        setFocusPainted(false);
        setForeground(Color.WHITE);
        setBackground(normal);
        addMouseListener(new MouseAdapter() {
            @Override
            public void mouseEntered(MouseEvent e) {
                setBackground(hover);
            }

            @Override
            public void mouseExited(MouseEvent e) {
                setBackground(normal);
            }

            @Override
            public void mousePressed(MouseEvent e) {
                setBackground(pressed);
            }

            @Override
            public void mouseReleased(MouseEvent e) {
                setBackground(contains(e.getPoint()) ? hover : normal);
            }
        });
    }

    @Override
    protected void paintComponent(Graphics g) {
        g.setColor(isEnabled() ? getBackground() : Color.LIGHT_GRAY);
        g.fillRect(0, 0, getWidth(), getHeight());
        super.paintComponent(g);
    }
}
