package org.welrano.common.gui;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

/**
 * Pixel operations on images.
 */
public class ImageUtils {

    private ImageUtils() {
        // prevents instantiation of this utility class
    }

    /**
     * Copies a rectangle of the drawing surface of the graphics by dx, dy, as
     * {@link java.awt.Graphics#copyArea(int, int, int, int, int, int)} does.
     */
    public static void copyArea(Graphics2D g, int x, int y, int width, int height, int dx, int dy) {
        g.copyArea(x, y, width, height, dx, dy);
    }

    /**
     * Sets a rectangle of pixels from packed RGB values, row by row. Images that store packed
     * integer pixels get them written directly, others through colour conversion.
     */
    public static void setPixels(BufferedImage image, int x, int y, int width, int height, int[] rgb) {
        int type = image.getType();
        if (type == BufferedImage.TYPE_INT_RGB || type == BufferedImage.TYPE_INT_ARGB) {
            image.getRaster().setDataElements(x, y, width, height, rgb);
        } else {
            image.setRGB(x, y, width, height, rgb, 0, width);
        }
    }
}
