package org.welrano.common.gui;

import java.awt.Dimension;

import javax.swing.JPanel;

/**
 * A panel whose preferred size only grows: it is the largest size preferred so far, so that a
 * changing content (such as a label with a varying text) does not make the layout jump back and
 * forth.
 */
public class JUnshrinkablePanel extends JPanel {

    private static final long serialVersionUID = 1L;

    private final Dimension maxSize = new Dimension();

    @Override
    public Dimension getPreferredSize() {
        Dimension size = super.getPreferredSize();
        maxSize.width = Math.max(maxSize.width, size.width);
        maxSize.height = Math.max(maxSize.height, size.height);
        return new Dimension(maxSize);
    }
}
