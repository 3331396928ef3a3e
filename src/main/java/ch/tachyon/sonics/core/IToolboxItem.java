package ch.tachyon.sonics.core;

import java.util.List;

/**
 * Common interface for Categories, Effects and other things to be displayed in the toolbox tree.
 * 
 */
public interface IToolboxItem {

	/**
	 * Effect returns null from getChildren for items that are not categories.
	 */
	public boolean isCategory();

	public List<IToolboxItem> getChildren();

	public IToolboxItem getParent();

	public String getName();
}
