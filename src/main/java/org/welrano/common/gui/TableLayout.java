package org.welrano.common.gui;

import java.awt.Component;
import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridBagLayoutInfo;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.List;

/**
 * A grid bag layout that places the components itself, in the order they were added, filling a
 * table of a given number of columns row by row, as an HTML table does. A component takes
 * <code>gridwidth</code> columns and <code>gridheight</code> rows of its constraints; a component
 * that does not fit in the rest of a row starts the next one, and cells covered by components of
 * the rows above are skipped. <code>gridx</code> and <code>gridy</code> are ignored; the other
 * constraints (fill, anchor, weights, insets...) work as in {@link GridBagLayout}.
 * <p>
 * Hidden components keep their cells, so showing and hiding does not move the others. Removing a
 * component moves the ones added after it up.
 */
public class TableLayout extends GridBagLayout {

    private static final long serialVersionUID = 1L;

    private final int nbColumns;

    /**
     * @param nbColumns Number of columns, or a value below 1 for a single row of any length
     */
    public TableLayout(int nbColumns) {
        this(nbColumns, new GridBagConstraints());
    }

    /**
     * @param nbColumns Number of columns, or a value below 1 for a single row of any length
     * @param defaults Constraints (copied) of the components added without constraints
     */
    public TableLayout(int nbColumns, GridBagConstraints defaults) {
        this.nbColumns = nbColumns;
        this.defaultConstraints = (GridBagConstraints) defaults.clone();
    }

    /**
     * Every computation of the grid starts by placing the components.
     */
    @Override
    protected GridBagLayoutInfo getLayoutInfo(Container parent, int sizeflag) {
        placeComponents(parent);
        return super.getLayoutInfo(parent, sizeflag);
    }

    private void placeComponents(Container parent) {
        // occupied.get(row) has a bit set for each column taken in that row
        List<BitSet> occupied = new ArrayList<BitSet>();
        int x = 0;
        int y = 0;
        for (Component cmp : parent.getComponents()) {
            GridBagConstraints constraints = lookupConstraints(cmp);
            int width = Math.max(1, constraints.gridwidth);
            int height = Math.max(1, constraints.gridheight);
            if (nbColumns > 0) {
                width = Math.min(width, nbColumns);
            }
            // Moves on until the component fits in free cells
            while (true) {
                if (nbColumns > 0 && x > 0 && x + width > nbColumns) {
                    x = 0;
                    y++;
                } else if (isOccupied(occupied, x, y, width, height)) {
                    x++;
                } else {
                    break;
                }
            }
            constraints.gridx = x;
            constraints.gridy = y;
            for (int row = y; row < y + height; row++) {
                while (occupied.size() <= row) {
                    occupied.add(new BitSet());
                }
                occupied.get(row).set(x, x + width);
            }
            x += width;
            if (nbColumns > 0 && x >= nbColumns) {
                x = 0;
                y++;
            }
        }
    }

    private static boolean isOccupied(List<BitSet> occupied, int x, int y, int width, int height) {
        for (int row = y; row < y + height && row < occupied.size(); row++) {
            BitSet cells = occupied.get(row).get(x, x + width);
            if (!cells.isEmpty()) {
                return true;
            }
        }
        return false;
    }
}
