/*
 * Loads icons from the class path, scales them, picks a flag icon for each location, and paints a
 * ZXing bit matrix as an RGB image.
 */
package com.mj.leapvpn.util;

import com.alibaba.fastjson.JSON;
import com.google.zxing.common.BitMatrix;
import com.mj.leapvpn.model.Location;

import java.awt.Dimension;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.util.List;
import java.util.Objects;

import javax.swing.ImageIcon;

public class ImageUtils {
    public static ImageIcon getIcon(String path) {
        // A missing resource fails here with a NullPointerException that names the path, instead
        // of producing a blank icon.
        return new ImageIcon(Objects.requireNonNull(ImageUtils.class.getResource(path), path));
    }

    public static ImageIcon resizeImage(ImageIcon icon, int width, int height) {
        // The new ImageIcon waits for the smoothly scaled image to load before returning.
        return new ImageIcon(icon.getImage().getScaledInstance(width, height, Image.SCALE_SMOOTH));
    }

    public static ImageIcon resizeImage(ImageIcon icon, Dimension size) {
        return resizeImage(icon, size.width, size.height);
    }

    /**
     * One flag a location, in the same order, named by the "flag" of its details.
     */
    public static ImageIcon[] getFlagsFromLocation(List<Location> locations) {
        ImageIcon[] icons = new ImageIcon[locations.size()];
        for (int i = 0; i < icons.length; i++) {
            // Each location's details are JSON text. If the flag key is missing, the path becomes
            // /image/flag/null.png, and getIcon then throws for it.
            String flag = JSON.parseObject(locations.get(i).getLocationDetails()).getString("flag");
            icons[i] = getIcon("/image/flag/" + flag + ".png");
        }
        return icons;
    }

    /**
     * Black for set bits, white for the rest.
     */
    public static BufferedImage toBufferedImage(BitMatrix matrix) {
        BufferedImage image = new BufferedImage(matrix.getWidth(), matrix.getHeight(), BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < matrix.getWidth(); x++) {
            for (int y = 0; y < matrix.getHeight(); y++) {
                // x is the column and y the row in both the matrix and the image, so the picture
                // is not transposed.
                image.setRGB(x, y, matrix.get(x, y) ? 0x000000 : 0xFFFFFF);
            }
        }
        return image;
    }
}
