package org.welrano.common.gui;

import java.awt.Image;
import java.net.URL;
import java.util.Map;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.UIManager;

import org.welrano.common.struct.CacheMap;
import org.welrano.common.utils.MultiKey;

/**
 * Loading of icons from jar files.
 * 
 */
public class IconLoader {
	
	// Cache for icons, to avoid loading of the same file again and again.
	private static Map<MultiKey, ImageIcon> iconCache = new CacheMap<MultiKey, ImageIcon>();
	
	// Indicates if we're using the Napkin look and feel.
	private static boolean napkin = isNapkin();
	
	/**
	 * Load and scale an ImageIcon. Icons are cached to never load an icon
	 * more than once.
	 * @param forClass Used to access resources in the jar file of that class.
	 * @param path The name of the icon resource, starting with a slash for
	 *             absolute paths.
	 * @param width The desired icon width.
	 * @param height The desired icon height.
	 * @return The ImageIcon object, or null if the icon could not be found.
	 */
	public synchronized static ImageIcon getImageIcon(Class<?> forClass,
			String path, int width, int height) {
		// The look and feel can change while the program runs, and cached icons were sketched or
		// not for the previous one, so the whole cache is dropped when the Napkin state flips.
		if (napkin != isNapkin()) {
			// Refresh icon cache on L & F change.
			napkin = isNapkin();
			iconCache.clear();
		}
		// Check icon cache.
		MultiKey key = new MultiKey(forClass, path, width, height);
		// Width and height are part of the key, so one resource asked for at two sizes is loaded
		// and cached twice.
		ImageIcon icon = iconCache.get(key);
		if (icon == null) {
			// Not in cache, load it.
			URL imgURL = forClass.getResource(path);
			// A missing resource is never cached, so each later request looks it up again.
			if (imgURL == null) {
				return null;
			}
			icon = new ImageIcon(imgURL);
			// Scale icon if necessary.
			if ((width > 0 && icon.getIconWidth() != width)
			|| (height > 0 && icon.getIconHeight() != height)) {
				// A zero or negative size keeps that original dimension but not the aspect ratio:
				// asking 32 by 0 for a 64 by 48 image gives 32 by 48.
				if (width <= 0) {
					width = icon.getIconWidth();
				}
				if (height <= 0) {
					height = icon.getIconHeight();
				}
				Image img = icon.getImage().getScaledInstance(width, height,
						Image.SCALE_SMOOTH);
				icon = new ImageIcon(img);
			}
			// Sketching runs after scaling, so it works on the final pixel size.
			if (isNapkin()) {
				Image orig = icon.getImage();
				Image sketch = SketchifiedImage.sketchify(orig);
				icon = new ImageIcon(sketch);
			}
			// Cache icon.
			iconCache.put(key, icon);
		}
		return icon;
	}
	
	/**
	 * Tells us if we're using the Napkin look and feel.
	 * @return True if we're using that look and feel, false otherwise.
	 */
	private static boolean isNapkin() {
		// Matching on the class name means the Napkin classes need not be on the classpath.
		return UIManager.getLookAndFeel().getClass().getName().contains("NapkinLookAndFeel");
	}
	
	/**
	 * Load and scale an Icon. Icons are cached to never load an icon
	 * more than once.
	 * @param forClass Used to access resources in the jar file of that class.
	 * @param path The name of the icon resource, starting with a slash for
	 *             absolute paths.
	 * @param size The desired icon size in both directions.
	 * @return The Icon object, or null if the icon could not be found.
	 */
	public static Icon getIcon(Class<?> forClass, String path, int size) {
		return getIcon(forClass, path, size, size);
	}
	
	/**
	 * Load and scale an Icon. Icons are cached to never load an icon
	 * more than once.
	 * @param forClass Used to access resources in the jar file of that class.
	 * @param path The name of the icon resource, starting with a slash for
	 *             absolute paths.
	 * @param width The desired icon width.
	 * @param height The desired icon height.
	 * @return The Icon object, or null if the icon could not be found.
	 */
	public static Icon getIcon(Class<?> forClass, String path, int width, int height) {
		// Use ImageIcon, it is a subclass of Icon.
		return getImageIcon(forClass, path, width, height);
	}
	
	/**
	 * Load and scale an image.
	 * @param forClass Used to access resources in the jar file of that class.
	 * @param path The name of the image resource, starting with a slash for
	 *             absolute paths.
	 * @param size The desired image size in both directions.
	 * @return The Image object, or null if the image could not be found.
	 */
	public static Image getImage(Class<?> forClass, String path, int size) {
		return getImage(forClass, path, size, size);
	}
	
	/**
	 * Load and scale an image.
	 * @param forClass Used to access resources in the jar file of that class.
	 * @param path The name of the image resource, starting with a slash for
	 *             absolute paths.
	 * @param width The desired image width.
	 * @param height The desired image height.
	 * @return The Image object, or null if the image could not be found.
	 */
	public static Image getImage(Class<?> forClass, String path, int width, int height) {
		// The cast holds because getIcon always returns the ImageIcon from getImageIcon.
		ImageIcon icon = (ImageIcon) getIcon(forClass, path, width, height);
		return icon == null ? null : icon.getImage();
	}
	
}
