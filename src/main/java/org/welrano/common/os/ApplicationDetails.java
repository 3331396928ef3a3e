package org.welrano.common.os;

import java.io.File;

import javax.swing.Action;
import javax.swing.JMenuItem;

/**
 * What an application hands to the desktop integration: the actions of its about, preferences and
 * quit entries with their menu items, and the handling of files the desktop asks it to open.
 */
public interface ApplicationDetails {

    Action getAboutAction();

    JMenuItem getAboutMenuItem();

    Action getPreferenceAction();

    JMenuItem getPreferenceMenuItem();

    Action getQuitAction();

    JMenuItem getQuitMenuItem();

    /**
     * @return Whether the file was taken
     */
    boolean handleOpenFile(File file);

    /**
     * Called when the user reopens the running application (for example by its dock icon).
     * 
     * @return Whether the application handled it
     */
    boolean handleReopen();
}
