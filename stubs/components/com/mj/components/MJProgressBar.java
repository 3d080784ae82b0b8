package com.mj.components;

import javax.swing.JProgressBar;

/**
 * Stand-in for the maker's component library: its progress bar, drawn by GradientProgressBarUI.
 */
public class MJProgressBar extends JProgressBar {
}
