package com.mj.components;

import java.awt.Color;

/**
 * Stand-in for the maker's component library (com.mj.components, com.mj.ui), which is not
 * published: the colours its callers use.
 */
public class Colors {
    public static final Color DIALOG_BORDER = new Color(200, 200, 200);
    public static final Color MAIN_COLOR = new Color(0, 150, 255);
    public static final Color MAIN_COLOR_DARKER = new Color(0, 110, 210);
    public static final Color RED = new Color(230, 50, 50);
}
