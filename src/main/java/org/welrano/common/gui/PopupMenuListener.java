package org.welrano.common.gui;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JPopupMenu;

/**
 * Shows a popup menu where the platform's popup gesture happens on the components it listens to
 * (on press or on release, depending on the platform).
 */
public class PopupMenuListener extends MouseAdapter {

    private final JPopupMenu popupMenu;

    public PopupMenuListener(JPopupMenu popupMenu) {
        this.popupMenu = popupMenu;
    }

    @Override
    public void mousePressed(MouseEvent e) {
        showIfTrigger(e);
    }

    @Override
    public void mouseReleased(MouseEvent e) {
        showIfTrigger(e);
    }

    private void showIfTrigger(MouseEvent e) {
        if (e.isPopupTrigger()) {
            popupMenu.show(e.getComponent(), e.getX(), e.getY());
        }
    }
}
