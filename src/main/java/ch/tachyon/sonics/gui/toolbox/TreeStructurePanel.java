/*
 * Draws one cell of a tree's connector column as an icon-only label. The struct code plus an
 * optional O or C suffix for the open or closed state forms a key. That key is resolved to a
 * look-and-feel icon or a bundled image and cached in a static map shared by all instances. The
 * preferred width is a static maximum, so all cells in the column line up. A change of look and
 * feel clears the caches and decides again whether native icons are used.
 */
package ch.tachyon.sonics.gui.toolbox;

import java.awt.Dimension;
import java.awt.Graphics;
import java.util.HashMap;
import java.util.Map;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.LookAndFeel;
import javax.swing.SwingConstants;
import javax.swing.UIManager;

import org.welrano.common.gui.AwtTools;
import org.welrano.common.gui.ILafListener;
import org.welrano.common.gui.IconLoader;
import org.welrano.common.utils.Platform;
import org.welrano.common.utils.StringUtils;

public class TreeStructurePanel extends JLabel implements ILafListener {

    /**
     * Keys are struct plus "O" (open) or "C" (closed). nativeIcons maps a key to a UIManager key,
     * customIcons maps it to a bundled image name, and icons caches the resolved Icon per key for
     * every instance.
     */
    private final static Map<String, String> nativeIcons = new HashMap<String, String>();
    private final static Map<String, String> customIcons = new HashMap<String, String>();
    private final static Map<String, Icon> icons = new HashMap<String, Icon>();
    static {
        nativeIcons.put("\u251cO", "Tree.expandedIcon");
        nativeIcons.put("\u251cC", "Tree.collapsedIcon");
        nativeIcons.put("\u2514O", "Tree.expandedIcon");
        nativeIcons.put("\u2514C", "Tree.collapsedIcon");
        nativeIcons.put("FO", "Tree.openIcon");
        nativeIcons.put("FC", "Tree.closedIcon");

        customIcons.put("\u251cO", "CollapseArrow.png");
        customIcons.put("\u251cC", "ExpandArrow.png");
        customIcons.put("\u2514O", "CollapseArrow.png");
        customIcons.put("\u2514C", "ExpandArrow.png");
        customIcons.put("FO", "FolderOpen.png");
        customIcons.put("FC", "FolderClosed.png");
    }

    private final String struct;
    /**
     * Null means no open or closed suffix. The key is then the bare struct, which has no entry in
     * either map, so no icon is shown.
     */
    private Boolean expanded;
    private Icon icon;
    private boolean useNativeIcons;

    /**
     * Grows across all instances and only shrinks back to 0 when the look and feel changes.
     */
    private static int maxWidth = 0;

    public TreeStructurePanel(String struct) {
        super();
        this.struct = struct;
        super.setHorizontalAlignment(SwingConstants.CENTER);
        super.setIconTextGap(0);
        AwtTools.addPostLafListener(this);
        useNativeIcons = useNativeIcons();
    }

    public Boolean isExpanded() {
        return expanded;
    }

    public void setExpanded(Boolean expanded) {
        this.expanded = expanded;
        // Clearing the icon makes the next lookupIcon resolve the icon for the new key.
        icon = null;
    }

    private String getFullStruct() {
        String result = struct;

        if (expanded != null) {
            if (expanded) {
                result += "O";
            } else {
                result += "C";
            }
        }
        return result;
    }

    @Override
    protected void paintComponent(Graphics g) {
        // The icon is resolved lazily, at paint time, so a change to the expanded state takes
        // effect on the next repaint.
        lookupIcon();
        super.setIcon(icon);
        super.paintComponent(g);
    }

    private void lookupIcon() {
        String struct = getFullStruct();
        // An instance that already holds an icon skips the lookup entirely; blank keys never get
        // an icon.
        if (icon == null && StringUtils.isNotBlank(struct)) {
            icon = icons.get(struct);
            if (icon == null) {
                // Try for native icon first
                if (useNativeIcons) {
                    String key = nativeIcons.get(struct);
                    if (key != null) {
                        icon = UIManager.getIcon(key);
                        // Native icons 4 pixels wide or narrower are discarded and not cached, so
                        // the bundled image is used instead. For example, a look and feel that
                        // reports a 0-wide expanded icon falls back to CollapseArrow.png.
                        if (icon != null && icon.getIconWidth() > 4) {
                            icons.put(struct, icon);
                        } else {
                            // Filter epsilon icons
                            icon = null;
                        }
                    }
                }
                if (icon == null) {
                    String name = customIcons.get(struct);
                    if (name == null) {
                        // The key has no bundled image, so the icon stays null and painting shows
                        // nothing.
                        return;
                    }
                    icon = IconLoader.getIcon(TreeStructurePanel.class, name, -1);
                    icons.put(struct, icon);
                }
            }
        }
    }

    @Override
    public Dimension getPreferredSize() {
        lookupIcon();
        // Example: if one cell reports a 9-pixel icon and a later cell a 16-pixel icon, every cell
        // asked afterwards reports 16. A cell without an icon counts as 16 wide. The height is
        // always 16.
        int width = icon == null ? 16 : icon.getIconWidth();
        if (width > maxWidth) {
            maxWidth = width;
        }
        return new Dimension(maxWidth, 16);
    }

    public void lookAndFeelChanged(String lafClassName) {
        // The static caches are cleared so that icons from the previous look and feel are not
        // reused. The shared maximum width restarts from the next size query.
        icons.clear();
        maxWidth = 0;
        icon = null;
        revalidate();
        repaint();
        useNativeIcons = useNativeIcons();
    }

    public boolean useNativeIcons() {
        LookAndFeel laf = UIManager.getLookAndFeel();
        String lafName = laf.getName().toLowerCase();
        // The && binds tighter than ||, so the extra test applies only to names containing
        // "windows". For those, native icons are used only for a class named as the classic
        // variant or when Platform.isBelowJava16 holds.
        boolean result = lafName.contains("mac os") ||
        // Mac OS X
                lafName.startsWith("cde") ||
                lafName.startsWith("metal") ||
                lafName.startsWith("substance") ||
                lafName.contains("windows") && (laf.getClass().getSimpleName().toLowerCase().contains("windowsclassic") || Platform.isBelowJava16());
        // As a side effect, native icons are centred vertically and bundled ones are top-aligned.
        // This runs both in the constructor and after each look-and-feel change.
        if (result) {
            super.setVerticalAlignment(SwingConstants.CENTER);
        } else {
            super.setVerticalAlignment(SwingConstants.TOP);
        }
        return result;
    }

}
