package org.welrano.common.gui;

/**
 * Told after the look and feel has changed and the component trees have been updated to it.
 * 
 * @see AwtTools#addPostLafListener(ILafListener)
 */
public interface ILafListener {

    /**
     * Called on the Swing thread.
     * 
     * @param lafClassName Class name of the new look and feel
     */
    void lookAndFeelChanged(String lafClassName);
}
