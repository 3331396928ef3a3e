package ch.tachyon.sonics.gui.message;

import javax.swing.ImageIcon;

import org.welrano.common.gui.IconLoader;

/**
 * The type of a message to be displayed.
 */
public enum MessageType {
	SUCCESSFUL,
	INFORMATION,
	SUGGESTION,
	WARNING,
	ERROR,
	EXCEPTION; // uncaught run-time error
	
	/**
	 * Loads "<lowercase name>.png" beside this class, scaled to size by size. For example, WARNING
	 * loads warning.png.
	 */
	public ImageIcon getIcon(int size) {
		String name = name().toLowerCase() + ".png";
		return IconLoader.getImageIcon(MessageType.class, name, size, size);
	}
}
