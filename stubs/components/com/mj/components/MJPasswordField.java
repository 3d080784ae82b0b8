package com.mj.components;

import java.awt.Graphics;

import javax.swing.JPasswordField;

/**
 * Stand-in for the maker's component library: a password field that shows a grey hint while
 * empty.
 */
public class MJPasswordField extends JPasswordField {
    private String placeholder;

    public void setPlaceholder(String placeholder) {
        this.placeholder = placeholder;
        repaint();
    }

    @Override
    protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        MJTextField.paintPlaceholder(this, g, placeholder);
    }
}
