/*
 * Assembles the toolbox roots from actions already owned by the menu bar: File, View,
 * Transformations, Transport and Help, in that order. Nested MenuGroupBase objects make the
 * submenus. The order in which items are added is the row order in the tool tree, and the last
 * root, Help, is drawn with the closing connector.
 */
package ch.tachyon.sonics.gui.toolbox;

import ch.tachyon.sonics.Controller;
import ch.tachyon.sonics.action.EditMenu;
import ch.tachyon.sonics.action.HelpMenu;
import ch.tachyon.sonics.action.MenuBar;
import ch.tachyon.sonics.action.MenuGroupBase;
import ch.tachyon.sonics.action.TransportMenu;
import ch.tachyon.sonics.action.ViewMenu;

import java.util.ArrayList;
import java.util.List;

public class ToolboxBuilder {

	/**
	 * Must equal the tree panel's effect group name, so that effects are spliced in and the group
	 * starts open.
	 */
	public static final String TRANSFORMATIONS_GROUP = "Transformations";

	public static List<MenuGroupBase> buildToolbox(MenuBar menuBar) {

		List<MenuGroupBase> result = new ArrayList<MenuGroupBase>();

		// File menu
		result.add(menuBar.getFileMenu());

		// View menu
		Controller controller = menuBar.getController();
		// View is a new group rather than the menu bar's view menu; it regroups view and selection
		// actions taken from two menus.
		MenuGroupBase viewBox = new MenuGroupBase(controller, "View");
		result.add(viewBox);

		MenuGroupBase zoomBox = viewBox.addMenu("Zoom");
		ViewMenu viewMenu = menuBar.getViewMenu();
		zoomBox.addItem(viewMenu.getFitFileAction());
		zoomBox.addItem(viewMenu.getFitSelectionAction());
		zoomBox.addItem(viewMenu.getZoomSelectionStartAction());
		zoomBox.addItem(viewMenu.getZoomSelectionStopAction());
		zoomBox.addItem(viewMenu.getZoomInAction());
		zoomBox.addItem(viewMenu.getZoomOutAction());
		zoomBox.addItem(viewMenu.getFitHorzAction());

		MenuGroupBase verticalBox = viewBox.addMenu("Vertical");
		verticalBox.addItem(viewMenu.getZoomInVertAction());
		verticalBox.addItem(viewMenu.getZoomOutVertAction());
		verticalBox.addItem(viewMenu.getFitVertAction());

		viewBox.addItem(viewMenu.getViewTypeAction());

		MenuGroupBase selectionBox = viewBox.addMenu("Selection");
		EditMenu editMenu = menuBar.getEditMenu();
		selectionBox.addItem(editMenu.getSelectAllAction());
		selectionBox.addItem(editMenu.getSelectVisibleAction());
		selectionBox.addItem(editMenu.getToggleSelectionAction());
		selectionBox.addItem(editMenu.getDeselectAllAction());

		// Transformations
		MenuGroupBase transformationBox = new MenuGroupBase(controller, TRANSFORMATIONS_GROUP);
		result.add(transformationBox);

		// Edit must stay the first child of Transformations, because the tree inserts the effect
		// rows right after the first child's subtree.
		MenuGroupBase editBox = transformationBox.addMenu("Edit");
		editBox.addItem(editMenu.getCutAction());
		editBox.addItem(editMenu.getCopyAction());
		editBox.addItem(editMenu.getPasteAction());
		editBox.addItem(editMenu.getPasteSpecialAction());
		editBox.addItem(editMenu.getTrimAction());
		editBox.addItem(editMenu.getSilenceAction());
		editBox.addItem(editMenu.getDeleteAction());

		// Undo and Redo follow Edit, so in the tree they appear after the effect rows.
		transformationBox.addItem(editMenu.getUndoAction());
		transformationBox.addItem(editMenu.getRedoAction());

		// Transport menu
		MenuGroupBase transportBox = new MenuGroupBase(controller, "Transport");
		result.add(transportBox);
		TransportMenu transportMenu = menuBar.getTransportMenu();
		transportBox.addItem(transportMenu.getStopAction());
		transportBox.addItem(transportMenu.getSkipToStartAction());
		transportBox.addItem(transportMenu.getSeekBackwardAction());
		transportBox.addItem(transportMenu.getPlayAction());
		transportBox.addItem(transportMenu.getPauseAction());
		transportBox.addItem(transportMenu.getSeekForwardAction());
		transportBox.addItem(transportMenu.getSkipToEndAction());

		MenuGroupBase trOptionsBox = transportBox.addMenu("Playback");
		trOptionsBox.addItem(transportMenu.getLoopAction());
		trOptionsBox.addItem(transportMenu.getPlaySelectionAction());
		trOptionsBox.addItem(transportMenu.getScrollingAction());

		// Record is added after the Playback submenu, so it comes below that submenu's rows.
		transportBox.addItem(transportMenu.getRecordAction());

		// Help menu
		MenuGroupBase helpBox = new MenuGroupBase(controller, "Help");
		result.add(helpBox);

		// Preferences comes from the edit menu but is grouped with the help actions here.
		helpBox.addItem(editMenu.getPreferencesAction());
		HelpMenu helpMenu = menuBar.getHelpMenu();
		helpBox.addItem(helpMenu.getUserManualAction());
		helpBox.addItem(helpMenu.getKeyboardShortcutsAction());
		helpBox.addItem(helpMenu.getCheckForUpdatesAction());
		helpBox.addItem(helpMenu.getAboutAction());

		return result;
	}
}
