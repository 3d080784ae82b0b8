/*
 * Picks one base font when the class loads, chosen by OS type, and hands out variants of it at a
 * requested size and style.
 */
package com.mj.leapvpn.util;

import java.awt.Font;

public class FontUtil {

	private static Font font = null;

	static {
		// os type 0 is Windows
		if (OSUtil.getOsType() == 0) {
			font = new Font("微软雅黑", Font.PLAIN, 14);
		} else {
			font = new Font("PingFang SC", Font.PLAIN, 14);
		}
	}

	public static Font getDefaultFont() {
		return getDefaultFont(14, Font.PLAIN);
	}

	public static Font getDefaultFont(int size) {
		return getDefaultFont(size, Font.PLAIN);
	}

	public static Font getDefaultFont(int size, int style) {
		// deriveFont returns a new Font and leaves the shared base font unchanged. The int size is
		// widened to float points.
		return font.deriveFont(style, size);
	}
}
