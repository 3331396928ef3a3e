/*
 * Builds a collapsible tree of tool rows on a grid-based table layout, one row per menu group,
 * action or effect. Each row is a run of connector cells, an extra folder cell for categories, the
 * main widget, and usually an empty spacer. All of a row's cells are stored per item, so that
 * clicking a category row can show or hide the rows below it. `init` computes the column count and
 * walks the menu roots depth-first. The effect rows are spliced into the walk inside the
 * Transformations group. Connector characters come from prefixes computed once for the whole tree
 * on first use.
 */
package ch.tachyon.sonics.gui.toolbox;

import ch.tachyon.sonics.Controller;
import ch.tachyon.sonics.action.ActionBase;
import ch.tachyon.sonics.action.ActionDisplayType;
import ch.tachyon.sonics.action.MenuGroupBase;
import ch.tachyon.sonics.action.effect.EffectActionBase;
import ch.tachyon.sonics.core.Effect;
import ch.tachyon.sonics.core.IToolboxItem;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.AbstractButton;
import javax.swing.ButtonGroup;
import javax.swing.Icon;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButton;
import javax.swing.JToggleButton;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;

import org.welrano.common.gui.AwtTools;
import org.welrano.common.gui.IconLoader;
import org.welrano.common.gui.PopupMenuListener;
import org.welrano.common.gui.TableLayout;

public class ToolTreePanel extends JPanel {

	/**
	 * Name of the group that gets the effect rows and whose toggling also shows or hides them; it
	 * must match ToolboxBuilder.TRANSFORMATIONS_GROUP for either to happen.
	 */
	private static final String EFFECT_GROUP_NAME = "Transformations";

	/**
	 * Names of groups that start open; an item named here must be a category, because only
	 * category rows create the second connector panel that is marked expanded.
	 */
	private final static Set<String> EXPANDED = new HashSet<String>(Arrays.asList(EFFECT_GROUP_NAME));

	private final List<MenuGroupBase> menus;

	private final List<Effect> effects;

	private final Controller controller;

	/**
	 * Every cell of each built row, keyed by its item. The toggle methods look rows up here, so
	 * any item reached while toggling must already have a row.
	 */
	private final Map<IToolboxItem, Collection<JComponent>> lines = new HashMap<IToolboxItem, Collection<JComponent>>();

	/**
	 * Categories currently open; changed only by the click toggle and by the initial EXPANDED
	 * check.
	 */
	private final Set<IToolboxItem> expandedNodes = new HashSet<IToolboxItem>();

	/**
	 * Tree-connector prefix per item, one character per level; built lazily by getStructurePrefix.
	 */
	private Map<IToolboxItem, String> structurePrefixes;

	/**
	 * One group shared by every radio-style effect in the panel, so only one of them can be
	 * selected at a time.
	 */
	private final ButtonGroup group = new ButtonGroup();

	private Icon pluginIcon;

	public ToolTreePanel(List<MenuGroupBase> menus, List<Effect> effects, Controller controller) {
		this.menus = menus;
		this.effects = effects;
		this.controller = controller;
		init();
	}

	private void init() {
		pluginIcon = IconLoader.getImageIcon(ToolTreePanel.class, "Plugin.png", 16, 16);

		// Effects sit one level below their group, hence the +1. The two extra columns hold the
		// category folder cell and the trailing spacer. Example: menus nesting group, submenu,
		// action gives depthM 3; flat effects give depthE 2; so nbColumns is 5.
		int depthE = getDepth(effects) + 1;
		int depthM = getDepth(menus);
		int depth = Math.max(depthE, depthM);
		final int nbColumns = depth + 2;
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.fill = GridBagConstraints.HORIZONTAL;
		setLayout(new TableLayout(nbColumns, gbc));

		// Only the menu roots are walked here; the effects are added from inside addAction when
		// the Transformations group is reached.
		for (int i = 0; i < menus.size(); i++) {
			ActionBase action = menus.get(i);
			addAction(action, 0, gbc, nbColumns, false, null);
		}
	}

	/**
	 * Deepest item in the list, or 0 for an empty list.
	 */
	public static int getDepth(List<? extends IToolboxItem> items) {
		int result = 0;
		for (IToolboxItem effect : items) {
			int depth = getDepth(effect);
			if (depth > result) {
				result = depth;
			}
		}
		return result;
	}

	/**
	 * Counts levels with a leaf as 1. Null children add nothing beyond 1. Example: a group holding
	 * a submenu with actions gives 1 + (1 + 1) = 3.
	 */
	public static int getDepth(IToolboxItem item) {
		int result = 1;
		if (item.getChildren() != null) {
			for (IToolboxItem child : item.getChildren()) {
				int subDepth = child == null ? 1 : 1 + getDepth(child);
				if (subDepth > result) {
					result = subDepth;
				}
			}
		}
		return result;
	}

	/**
	 * Builds one effect row and, for a category, the rows of its child effects, using the same
	 * column accounting as addAction. Effect prefixes start at length 1 while effects are placed
	 * at level 1, so here the prefix length equals level rather than level + 1.
	 */
	private void addEffect(final Effect effect, final int level, GridBagConstraints gbc, final int nbColumns, boolean isLastRoot,
			Controller controller) {

		int nbRemaining = nbColumns;

		final String effectName = effect.getName();

		final Collection<JComponent> components = new ArrayList<JComponent>();

		String treeStruct = getStructurePrefix(effect, isLastRoot);
		assert treeStruct.length() == level;

		GridBagConstraints gbc2 = (GridBagConstraints) gbc.clone();
		gbc2.fill = GridBagConstraints.BOTH;

		// tree structure (with nodes for 'folders')

		for (int i = 0; i < level; i++) {
			TreeStructurePanel tPanel = new TreeStructurePanel(treeStruct.substring(i, i + 1));
			add(tPanel, gbc2);
			components.add(tPanel);
			--nbRemaining;
		}
		// The final prefix character is also used for the row's own connector cell, which is the
		// cell the click toggle updates.
		String lastStruct = treeStruct.substring(level - 1, level);
		TreeStructurePanel lPanel1 = new TreeStructurePanel(lastStruct);
		add(lPanel1, gbc2);
		components.add(lPanel1);
		--nbRemaining;
		TreeStructurePanel lPanel2 = null;
		// Categories take one more column for the folder cell, so their label spans one column
		// less than a leaf's widget.
		if (effect.isCategory()) {
			lPanel2 = new TreeStructurePanel("F");
			add(lPanel2, gbc2);
			components.add(lPanel2);
			--nbRemaining;

			// collapse folders
			lPanel1.setExpanded(false);
			lPanel2.setExpanded(false);
		}

		// main content

		final Collection<JComponent> popupComponents = new ArrayList<JComponent>();

		GridBagConstraints gbc3 = (GridBagConstraints) gbc.clone();
		// Default span for radio and checkbox rows, which have no spacer. The other branches take
		// one column less and add a spacer, so every row fills exactly nbColumns.
		gbc3.gridwidth = nbRemaining;

		if (effect.isCategory()) {
			gbc3.gridwidth = nbRemaining - 1;
			JLabel label = new JLabel();
			label.setText(effectName + " ");
			label.setToolTipText("Click to open or close this group");
			label.setFont(getFont().deriveFont(Font.BOLD));
			label.setBorder(new EmptyBorder(new Insets(2, 2, 2, 2)));
			label.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
			add(label, gbc3);
			components.add(label);

			// empty spacer
			JLabel spacer = new JLabel();
			add(spacer, gbc2);
			components.add(spacer);
		}
		else if (effect.isRadioButton()) {
			JPanel panel = new JPanel();
			panel.setLayout(new BorderLayout());

			JRadioButton radio = new JRadioButton();
			// Radio and checkbox rows put the text in a separate label wired by assignLabelTo, so
			// clicking the label also flips the button.
			group.add(radio);
			panel.add(radio, BorderLayout.LINE_START);
			popupComponents.add(radio);

			JLabel label = new JLabel();
			label.setText(effectName);
			label.setIcon(pluginIcon);
			assignLabelTo(label, radio);
			panel.add(label, BorderLayout.CENTER);
			popupComponents.add(label);

			add(panel, gbc3);
			components.add(panel);
		}
		else if (effect.isCheckbox()) {
			JPanel panel = new JPanel();
			panel.setLayout(new BorderLayout());

			JCheckBox checkBox = new JCheckBox();
			panel.add(checkBox, BorderLayout.LINE_START);
			popupComponents.add(checkBox);

			JLabel label = new JLabel();
			label.setText(effectName);
			label.setIcon(pluginIcon);
			assignLabelTo(label, checkBox);
			panel.add(label, BorderLayout.CENTER);
			popupComponents.add(label);

			add(panel, gbc3);
			components.add(panel);
		}
		else if (effect.isToggle()) {
			gbc3.gridwidth = nbRemaining - 1;
			JToggleButton button = new JToggleButton();
			button.setText(effectName);
			button.setToolTipText("<html><body>This effect has not been " + "implemented yet</body></html>");
			button.setIcon(pluginIcon);
			button.setHorizontalAlignment(SwingConstants.LEADING);
			button.putClientProperty("JButton.buttonType", "toggle");
			JComponent cmp = addMargins(button);
			add(cmp, gbc3);
			components.add(cmp);
			popupComponents.add(button);

			// empty spacer
			JLabel spacer = new JLabel();
			add(spacer, gbc2);
			components.add(spacer);
		}
		else {
			// Plain effects get a button from a generated action; the plugin icon is used only
			// when the action gives none.
			@SuppressWarnings("deprecation")
			final ActionBase action = EffectActionBase.createActionFor(effect);
			action.setController(controller);
			gbc3.gridwidth = nbRemaining - 1;
			AbstractButton button = action.createButton(false);
			if (button.getIcon() == null) {
				button.setIcon(pluginIcon);
			}
			button.setHorizontalAlignment(SwingConstants.LEADING);
			JComponent cmp = addMargins(button);
			add(cmp, gbc3);
			components.add(cmp);
			popupComponents.add(button);

			// empty spacer
			JLabel spacer = new JLabel();
			add(spacer, gbc2);
			components.add(spacer);
		}

		// Non-category rows get a Settings/Information popup attached to their interactive parts
		// only, not to the connector cells.
		if (effect.isCategory() == false) {

			// add popup menu
			final JPopupMenu popupMenu = new JPopupMenu();
			JMenuItem mSettings = new JMenuItem("Settings...");
			mSettings.setIcon(IconLoader.getIcon(ToolTreePanel.class, "Settings.png", 16));
			mSettings.setToolTipText("Change settings for this tool");
			popupMenu.add(mSettings);

			JMenuItem mInfo = new JMenuItem("Information...", IconLoader.getIcon(ToolTreePanel.class, "Information.png", 16));
			mInfo.setToolTipText("Show information and help for this tool");
			popupMenu.add(mInfo);

			MouseListener popupListener = new PopupMenuListener(popupMenu);
			for (JComponent cmp : popupComponents) {
				cmp.addMouseListener(popupListener);
			}

			AwtTools.addDetachedComponent(popupMenu);
		}

		// Registered before any child row is built, so the rows of a whole subtree are in the map
		// by the time a click can toggle it.
		lines.put(effect, components);

		if (EXPANDED.contains(effectName)) {
			expandedNodes.add(effect);
			lPanel1.setExpanded(true);
			lPanel2.setExpanded(true);
		}
		else {
			// Rows stay visible only if they have no parent or their parent starts open; deeper
			// rows under an open group stay hidden until their own group opens.
			if (effect.getParent() != null && !EXPANDED.contains(effect.getParent().getName())) {
				for (JComponent cmp : components) {
					cmp.setVisible(false);
				}
			}
		}

		// Every cell of a category row, connectors included, toggles the group on a left press
		// that has not already been consumed.
		if (effect.isCategory()) {
			for (JComponent cmp : components) {
				cmp.addMouseListener(new MouseAdapter() {
					@Override
					public void mousePressed(final MouseEvent e) {
						if (e.isConsumed()) {
							return;
						}
						if (e.getButton() == MouseEvent.BUTTON1) {
							toggle(effect);
						}
					}
				});
			}
		}

		if (effect.isCategory()) {
			List<Effect> children = effect.getEffectChildren();
			for (Effect child : children) {
				addEffect(child, level + 1, gbc, nbColumns, isLastRoot, controller);
			}
		}
	}

	/**
	 * Builds the row for a menu item and, recursively, the rows of its children. It returns the
	 * created button, or null for a category, so the caller can put radio children into a button
	 * group. Cell count per row: level connectors + 1 + folder (categories) + content (nbRemaining
	 * - 1) + spacer = nbColumns.
	 */
	private AbstractButton addAction(final ActionBase action, final int level, GridBagConstraints gbc, final int nbColumns,
			boolean isLastRoot, String currentCategory) {

		AbstractButton result = null;

		int nbRemaining = nbColumns;

		String actionName = action.getText();

		final Collection<JComponent> components = new ArrayList<JComponent>();

		String treeStruct = getStructurePrefix(action, isLastRoot);
		// Menu prefixes have one character per level including the item's own, so a root at level
		// 0 has length 1.
		assert treeStruct.length() == level + 1;

		GridBagConstraints gbc2 = (GridBagConstraints) gbc.clone();
		gbc2.fill = GridBagConstraints.BOTH;

		// tree structure (with nodes for 'folders')
		for (int i = 0; i < level; i++) {
			String struct = treeStruct.substring(i, i + 1);
			TreeStructurePanel tPanel = new TreeStructurePanel(struct);
			add(tPanel, gbc2);
			components.add(tPanel);
			--nbRemaining;
		}
		// The item's own connector; the loop above drew only the ancestors' columns.
		String lastStruct = treeStruct.substring(level, level + 1);
		TreeStructurePanel lPanel1 = new TreeStructurePanel(lastStruct);
		add(lPanel1, gbc2);
		components.add(lPanel1);
		--nbRemaining;
		TreeStructurePanel lPanel2 = null;
		if (action.isCategory()) {
			lPanel2 = new TreeStructurePanel("F");
			add(lPanel2, gbc2);
			components.add(lPanel2);
			--nbRemaining;

			// collapse folders
			lPanel1.setExpanded(false);
			lPanel2.setExpanded(false);
		}

		// main content

		final Collection<JComponent> popupComponents = new ArrayList<JComponent>();

		GridBagConstraints gbc3 = (GridBagConstraints) gbc.clone();
		gbc3.gridwidth = nbRemaining;

		if (action.isCategory()) {
			gbc3.gridwidth = nbRemaining - 1;
			JLabel label = new JLabel();
			label.setText(actionName + " ");
			label.setToolTipText("Click to open or close this group");
			label.setFont(getFont().deriveFont(Font.BOLD));
			label.setBorder(new EmptyBorder(new Insets(2, 2, 2, 2)));
			label.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
			add(label, gbc3);
			components.add(label);
			// empty spacer
			JLabel spacer = new JLabel();
			add(spacer, gbc2);
			components.add(spacer);
		}
		else {
			action.setController(controller);
			gbc3.gridwidth = nbRemaining - 1;
			AbstractButton button = action.createButton(false);
			button.setHorizontalAlignment(SwingConstants.LEADING);
			JComponent cmp = addMargins(button);
			add(cmp, gbc3);
			components.add(cmp);
			popupComponents.add(button);

			// empty spacer
			JLabel spacer = new JLabel();
			add(spacer, gbc2);
			components.add(spacer);

			// Only leaf rows report a button; category rows return null.
			result = button;
		}

		lines.put(action, components);

		// Same open-at-start rule as for effects; a non-category name in EXPANDED would leave
		// lPanel2 null here.
		if (EXPANDED.contains(actionName)) {
			expandedNodes.add(action);
			lPanel1.setExpanded(true);
			lPanel2.setExpanded(true);
		}
		else {
			if (action.getParent() != null && !EXPANDED.contains(action.getParent().getName())) {
				for (JComponent cmp : components) {
					cmp.setVisible(false);
				}
			}
		}

		if (action.isCategory()) {
			for (JComponent cmp : components) {
				cmp.addMouseListener(new MouseAdapter() {
					@Override
					public void mousePressed(final MouseEvent e) {
						if (e.isConsumed()) {
							return;
						}
						if (e.getButton() == MouseEvent.BUTTON1) {
							toggle(action);
						}
					}
				});
			}
		}

		if (action.isCategory()) {

			// Fresh group per category, created only if a child displays as a radio button, so
			// radio actions exclude each other only among siblings.
			ButtonGroup group = null;

			int index = 0;
			for (IToolboxItem child : action.getChildren()) {
				if (child != null) {
					// Non-null children of a menu item are assumed to be actions; null entries get
					// no row.
					ActionBase childAction = (ActionBase) child;
					AbstractButton button = addAction(childAction, level + 1, gbc, nbColumns, isLastRoot, null);

					if (childAction.getDisplayType() == ActionDisplayType.RADIO) {
						if (group == null) {
							group = new ButtonGroup();
						}
						group.add(button);
					}

					// effects are inserted right after the first child of the transformations group
					if (++index == 1 && action.getText().equals(EFFECT_GROUP_NAME)) {
						// index counts only non-null children. The first child's subtree has
						// already been added by the recursive call, so the effect rows come after
						// that entire subtree and before the second child.
						for (int j = 0; j < effects.size(); j++) {
							Effect effect = effects.get(j);
							addEffect(effect, 1, gbc, nbColumns, false, controller);
						}
					}
				}
			}
		}

		return result;
	}

	/**
	 * Builds every prefix on first call and looks the item up afterwards. Only the last menu root
	 * gets a closing corner; effect roots are always treated as not last.
	 */
	public String getStructurePrefix(IToolboxItem item, boolean isLastRoot) {
		if (structurePrefixes == null) {
			structurePrefixes = new HashMap<IToolboxItem, String>();
			for (IToolboxItem rootItem : menus) {
				fillStructurePrefixes(rootItem, "", 0, rootItem == menus.get(menus.size() - 1));
			}
			for (IToolboxItem rootItem : effects) {
				fillStructurePrefixes(rootItem, "", 0, false);
			}
		}
		return structurePrefixes.get(item);
	}

	/**
	 * Appends "├" or, for the last sibling, "└", and passes "│" or a blank down to the children.
	 * Example: root View (not last) gives "├", its child Zoom (not last) gives "│├", and Zoom's
	 * last child gives "││└". Null children get no prefix.
	 */
	private void fillStructurePrefixes(IToolboxItem item, String prefix, int indent, boolean isLast) {

		final StringBuilder curPrefix = new StringBuilder();
		curPrefix.append(prefix);
		String nextPrefix = prefix;
		if (isLast) {
			curPrefix.append("\u2514");
			nextPrefix += " ";
		}
		else {
			curPrefix.append("\u251c");
			nextPrefix += "\u2502";
		}
		String structurePrefix = curPrefix.toString();
		structurePrefixes.put(item, structurePrefix);

		if (item.getChildren() != null) {
			final int lastIndex = item.getChildren().size() - 1;
			for (int i = 0; i <= lastIndex; i++) {
				IToolboxItem child = item.getChildren().get(i);
				if (child != null) {
					fillStructurePrefixes(child, nextPrefix, indent + 1, i == lastIndex);
				}
			}
		}

	}

	/**
	 * Lets a click on the text label flip the adjacent radio button or checkbox. It toggles
	 * selection directly and ignores presses already consumed.
	 */
	private void assignLabelTo(JLabel label, final JToggleButton toggle) {
		label.addMouseListener(new MouseAdapter() {
			@Override
			public void mousePressed(final MouseEvent e) {
				if (e.isConsumed()) {
					return;
				}
				if (e.getButton() == MouseEvent.BUTTON1) {
					toggle.setSelected(!toggle.isSelected());
				}
			}
		});
	}

	/**
	 * Wraps the widget in a panel with a 2-pixel bottom gap between consecutive rows.
	 */
	private JComponent addMargins(JComponent cmp) {
		JPanel panel = new JPanel();
		panel.setLayout(new BorderLayout());
		panel.setBorder(new EmptyBorder(0, 0, 2, 0));
		panel.add(cmp);
		return panel;
	}

	/**
	 * Returns the same list given to the constructor.
	 */
	public List<Effect> getEffects() {
		return effects;
	}

	/**
	 * Flips a category between open and closed and records the new state. validate() re-lays out
	 * the table because rows changed visibility.
	 */
	private void toggle(final IToolboxItem effect) {
		if (!effect.isCategory()) {
			return;
		}
		boolean isExpanded = expandedNodes.contains(effect);
		if (isExpanded) {
			toggle(effect, false);
			expandedNodes.remove(effect);
		}
		else {
			toggle(effect, true);
			expandedNodes.add(effect);
		}
		validate();
	}

	/**
	 * Updates the category's own connector cells, then its descendants. The effects are not
	 * children of the Transformations group, so they are handled by name.
	 */
	private void toggle(final IToolboxItem effect, boolean expanded) {

		final Collection<JComponent> components = lines.get(effect);
		for (JComponent cmp : components) {
			if (cmp instanceof TreeStructurePanel) {
				TreeStructurePanel tsp = (TreeStructurePanel) cmp;
				// Only connector cells that report an expansion state are redrawn; others are left
				// as they are.
				if (tsp.isExpanded() != null) {
					tsp.setExpanded(expanded);
					tsp.repaint();
				}
			}
		}

		toggle(effect.getChildren(), expanded);

		if (effect.getName().equals(EFFECT_GROUP_NAME)) {
			toggle(new ArrayList<IToolboxItem>(effects), expanded);
		}
	}

	/**
	 * Shows or hides each child row. When closing, it recurses through every sub-category so that
	 * all descendants hide. When opening, it recurses only into sub-categories that are themselves
	 * open. Example: opening View shows Zoom's row, but Zoom's actions stay hidden unless Zoom was
	 * open.
	 */
	private void toggle(final List<IToolboxItem> children, boolean expanded) {
		for (final IToolboxItem child : children) {
			if (child != null) {
				final Collection<JComponent> components = lines.get(child);
				for (JComponent cmp : components) {
					cmp.setVisible(expanded);
				}
				if (child.isCategory()) {
					if (expanded == false || expandedNodes.contains(child)) {
						toggle(child.getChildren(), expanded);
					}
				}
			}
		}
	}
}
