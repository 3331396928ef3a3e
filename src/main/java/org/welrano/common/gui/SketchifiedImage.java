package org.welrano.common.gui;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;

/**
 * Turns an image into a pencil sketch of itself, to match the hand-drawn Napkin look and feel:
 * the outlines become grey pencil strokes over a pale wash of the original colours.
 */
public class SketchifiedImage {

	private static final int PENCIL = 0x3C3C3C;

	private SketchifiedImage() {
		// prevents instantiation of this utility class
	}

	/**
	 * @param image A fully loaded image
	 * @return The sketch, of the same size
	 */
	public static Image sketchify(Image image) {
		int width = image.getWidth(null);
		int height = image.getHeight(null);
		BufferedImage src = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = src.createGraphics();
		g.drawImage(image, 0, 0, null);
		g.dispose();

		// Brightness of each pixel over a white paper, 0 (black) to 255 (white)
		int[] argb = src.getRGB(0, 0, width, height, null, 0, width);
		int[] lum = new int[argb.length];
		for (int i = 0; i < argb.length; i++) {
			int a = argb[i] >>> 24;
			int l = (((argb[i] >> 16) & 0xFF) * 299 + ((argb[i] >> 8) & 0xFF) * 587 + (argb[i] & 0xFF) * 114) / 1000;
			lum[i] = (l * a + 255 * (255 - a)) / 255;
		}

		BufferedImage result = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				// Sobel gradient of the brightness; edge pixels repeat their border neighbour
				int gx = lum(lum, width, height, x + 1, y - 1) + 2 * lum(lum, width, height, x + 1, y)
						+ lum(lum, width, height, x + 1, y + 1) - lum(lum, width, height, x - 1, y - 1)
						- 2 * lum(lum, width, height, x - 1, y) - lum(lum, width, height, x - 1, y + 1);
				int gy = lum(lum, width, height, x - 1, y + 1) + 2 * lum(lum, width, height, x, y + 1)
						+ lum(lum, width, height, x + 1, y + 1) - lum(lum, width, height, x - 1, y - 1)
						- 2 * lum(lum, width, height, x, y - 1) - lum(lum, width, height, x + 1, y - 1);
				int stroke = Math.min(255, (Math.abs(gx) + Math.abs(gy)) / 2);

				// The wash: the original colour half way to white, at 60% of its opacity
				int p = argb[y * width + x];
				int washA = (p >>> 24) * 6 / 10;
				int r = (((p >> 16) & 0xFF) + 255) / 2;
				int gr = (((p >> 8) & 0xFF) + 255) / 2;
				int b = ((p & 0xFF) + 255) / 2;

				// Pencil stroke over the wash
				int outA = stroke + washA * (255 - stroke) / 255;
				if (outA > 0) {
					r = (((PENCIL >> 16) & 0xFF) * stroke + r * washA * (255 - stroke) / 255) / outA;
					gr = (((PENCIL >> 8) & 0xFF) * stroke + gr * washA * (255 - stroke) / 255) / outA;
					b = ((PENCIL & 0xFF) * stroke + b * washA * (255 - stroke) / 255) / outA;
				}
				result.setRGB(x, y, (outA << 24) | (r << 16) | (gr << 8) | b);
			}
		}
		return result;
	}

	private static int lum(int[] lum, int width, int height, int x, int y) {
		x = Math.max(0, Math.min(width - 1, x));
		y = Math.max(0, Math.min(height - 1, y));
		return lum[y * width + x];
	}
}
