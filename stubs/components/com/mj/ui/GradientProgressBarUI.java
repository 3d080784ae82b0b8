package com.mj.ui;

import com.mj.components.Colors;

import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;

import javax.swing.JComponent;
import javax.swing.plaf.basic.BasicProgressBarUI;

/**
 * Stand-in for the maker's component library: fills the done part of a progress bar with a
 * gradient of the main colours.
 */
public class GradientProgressBarUI extends BasicProgressBarUI {
    @Override
    protected void paintDeterminate(Graphics g, JComponent c) {
        Insets b = progressBar.getInsets();
        int width = progressBar.getWidth() - b.left - b.right;
        int height = progressBar.getHeight() - b.top - b.bottom;
        int done = getAmountFull(b, width, height);
        Graphics2D g2 = (Graphics2D) g;
        g2.setPaint(new GradientPaint(b.left, 0, Colors.MAIN_COLOR, b.left + width, 0, Colors.MAIN_COLOR_DARKER));
        g2.fillRect(b.left, b.top, done, height);
    }
}
