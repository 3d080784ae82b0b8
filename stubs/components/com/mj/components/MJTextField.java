package com.mj.components;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Insets;

import javax.swing.JTextField;
import javax.swing.text.JTextComponent;

/**
 * Stand-in for the maker's component library: a text field that shows a grey hint while empty.
 */
public class MJTextField extends JTextField {
    private String placeholder;

    public void setPlaceholder(String placeholder) {
        this.placeholder = placeholder;
        repaint();
    }

    @Override
    protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        paintPlaceholder(this, g, placeholder);
    }

    static void paintPlaceholder(JTextComponent field, Graphics g, String placeholder) {
        if (placeholder != null && field.getDocument().getLength() == 0) {
            Insets insets = field.getInsets();
            g.setColor(Color.GRAY);
            g.setFont(field.getFont());
            int y = (field.getHeight() + g.getFontMetrics().getAscent() - g.getFontMetrics().getDescent()) / 2;
            g.drawString(placeholder, insets.left, y);
        }
    }
}
