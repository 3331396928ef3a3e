/*
 * Checks where TableLayout places components in a grid of a fixed column count, or in one row when
 * the count is -1. Components go in add order, each to the next free cell, and they skip cells
 * still held by an earlier row or column span. A hidden component keeps its cell, while a removed
 * one gives it up. The default constraints passed to the layout are copied when it is built. Each
 * test runs preferredLayoutSize before reading the constraints it checks.
 */
package org.welrano.common.gui;

import static org.junit.Assert.assertEquals;

import java.awt.Component;
import java.awt.GridBagConstraints;

import javax.swing.JLabel;
import javax.swing.JPanel;

import org.junit.Test;

public class TableLayoutTest {

    /**
     * Reads the constraints that the layout holds for the component and compares only the cell it
     * was given.
     */
    private static void assertCell(TableLayout layout, Component cmp, int x, int y) {
        GridBagConstraints c = layout.getConstraints(cmp);
        assertEquals("x", x, c.gridx);
        assertEquals("y", y, c.gridy);
    }

    /**
     * Builds constraints that set only a span, so the layout still chooses the cell.
     */
    private static GridBagConstraints span(int width, int height) {
        GridBagConstraints c = new GridBagConstraints();
        c.gridwidth = width;
        c.gridheight = height;
        return c;
    }

    /** The three-column layout of FilePanel: spans over columns and rows, hiding and removing. */
    @Test
    public void placesByAddOrderAroundSpans() {
        TableLayout layout = new TableLayout(3);
        JPanel panel = new JPanel(layout);
        Component[] c = new Component[9];
        for (int i = 0; i < c.length; i++) {
            c[i] = new JLabel("" + i);
        }
        panel.add(c[0]);
        panel.add(c[1], span(2, 1));
        panel.add(c[2]);
        panel.add(c[3]);
        panel.add(c[4]);
        panel.add(c[5], span(3, 1));
        panel.add(c[6], span(1, 2));
        panel.add(c[7]);
        panel.add(c[8], span(2, 1));
        // c3 is hidden but keeps cell (1,1), which is why c4 is expected at column 2 and not
        // column 1.
        c[3].setVisible(false);
        layout.preferredLayoutSize(panel);
        assertCell(layout, c[1], 1, 0);
        assertCell(layout, c[4], 2, 1);
        assertCell(layout, c[5], 0, 2);
        assertCell(layout, c[7], 1, 3);
        // column 0 of the next row is still taken by c[6]
        assertCell(layout, c[8], 1, 4);

        // After c2 to c5 are removed, c6 moves up to row 1 and still spans rows 1 and 2, so c8
        // lands at (1,2).
        panel.remove(c[2]);
        panel.remove(c[3]);
        panel.remove(c[4]);
        panel.remove(c[5]);
        layout.preferredLayoutSize(panel);
        assertCell(layout, c[6], 0, 1);
        assertCell(layout, c[8], 1, 2);
    }

    @Test
    public void singleRowDefaultsAndWrapping() {
        // The defaults are copied: ToolboxPanel changes its object after giving it
        GridBagConstraints defaults = new GridBagConstraints();
        defaults.fill = GridBagConstraints.HORIZONTAL;
        // A column count of -1 keeps every component in row 0. The weightx set after this line is
        // expected to stay 0 in the layout's copy.
        TableLayout row = new TableLayout(-1, defaults);
        defaults.weightx = 1;
        JPanel panel = new JPanel(row);
        Component[] c = { new JLabel(), new JLabel(), new JLabel() };
        panel.add(c[0]);
        panel.add(c[1], span(2, 1));
        panel.add(c[2]);
        row.preferredLayoutSize(panel);
        // c0 takes column 0, and c1 spans columns 1 and 2, so c2 follows at column 3.
        assertCell(row, c[2], 3, 0);
        assertEquals(GridBagConstraints.HORIZONTAL, row.getConstraints(c[0]).fill);
        assertEquals(0.0, row.getConstraints(c[0]).weightx, 0.0);

        // two columns: a two-column component after one cell goes to the next row
        TableLayout table = new TableLayout(2);
        panel = new JPanel(table);
        panel.add(c[0]);
        panel.add(c[1], span(2, 1));
        panel.add(c[2]);
        table.preferredLayoutSize(panel);
        // Only one column is left after c0, so the two-column c1 wraps to row 1 and c2 goes on to
        // row 2.
        assertCell(table, c[1], 0, 1);
        assertCell(table, c[2], 0, 2);
    }
}
