/*
 * Swing file chooser filter that accepts directories and any file whose name ends with one of the
 * given suffixes, and builds its label from those suffixes.
 */
package com.mj.leapvpn.util;

import java.io.File;

import javax.swing.filechooser.FileFilter;

public class Filter extends FileFilter {

	private String[] filterString = null;

	public Filter(String[] filStrings) {
		this.filterString = filStrings;
	}

	@Override
	public boolean accept(File file) {
		// Directories always pass so the user can still navigate into them.
		if (file.isDirectory()) {
			return true;
		}
		for (int i = 0; i < this.filterString.length; i++) {
			if (file.getName().endsWith(this.filterString[i])) {
				return true;
			}
		}
		return false;
	}

	@Override
	public String getDescription() {
		String ss = "";
		for (int i = 0; i < this.filterString.length; i++) {
			ss += (" *" + this.filterString[i]);
		}
		String s = ss.replace("*", "").replace(".", "");
		// For {".png"}, ss is " *.png" and s is " png", giving "Png Files( *.png)". The leading
		// space is why the capital is taken at index 1. An empty array or a single empty suffix
		// makes substring throw.
		return s.substring(1, 2).toUpperCase() + s.substring(2) + " Files("
				+ ss + ")";
	}

}
