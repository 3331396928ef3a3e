/*
 * Builds and describes the toolbox tree, where each node carries plugin metadata (class name, host
 * interface, bundle, channel and sample-rate annotations) and display flags. A node counts as a
 * category exactly when its children list is non-null, even if that list is empty. addChild is the
 * call that links a child back to its parent, which getParent and getRoot then follow upward.
 * loadDemoList builds a forest of such nodes from an indented text resource, and toString prints a
 * subtree with two spaces of indent per depth.
 */
package ch.tachyon.sonics.core;

import ch.tachyon.tunnel.host.effect.IEffect;
import ch.tachyon.tunnel.host.engine.IPluginBundle;
import ch.tachyon.tunnel.plugin.opt.spec.Channels;
import ch.tachyon.tunnel.plugin.opt.spec.SampleRates;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.welrano.common.io.ResourceLoader;
import org.welrano.common.utils.StringUtils;

/**
 * An effect or an effect category shown in the toolbox tree.
 */
public class Effect implements Comparable<Effect>, IToolboxItem {

	private IPluginBundle bundle;
	private String className;
	private Class<? extends IEffect> hostInterface;
	private String name;
	private String description;
	private Channels channels;
	private SampleRates sampleRates;
	private boolean radioButton;
	private boolean checkbox;
	private boolean toggle;
	/**
	 * Null for a plain effect and non-null, even when empty, for a category; isCategory and the
	 * sorting in EffectLoader both rely on this distinction.
	 */
	private List<Effect> children;
	/**
	 * Only addChild sets this link; setEffectChildren installs a list without touching the
	 * children's parent fields.
	 */
	private Effect parent;

	public Effect() {

	}

	/**
	 * Fills a leaf node from a loaded plugin, keeping the bundle so later code can reach the
	 * plugin's source.
	 */
	public Effect(IEffect plugin, IPluginBundle bundle) {
		setBundle(bundle);
		setClassName(plugin.getClassName());
		setHostInterface(plugin.getInterface());
		setName(plugin.getName());
		setDescription(plugin.getDescription());
		// The channels and sample rates come straight from the plugin annotations, which may be
		// null.
		channels = (Channels) plugin.getAnnotation(Channels.class);
		sampleRates = (SampleRates) plugin.getAnnotation(SampleRates.class);
	}

	public IPluginBundle getBundle() {
		return bundle;
	}

	public void setBundle(IPluginBundle bundle) {
		this.bundle = bundle;
	}

	public String getClassName() {
		return className;
	}

	public void setClassName(String className) {
		this.className = className;
	}

	public Class<? extends IEffect> getHostInterface() {
		return hostInterface;
	}

	public void setHostInterface(Class<? extends IEffect> pluginInterface) {
		this.hostInterface = pluginInterface;
	}

	@Override
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDescription() {
		return description;
	}

	public Channels getChannels() {
		return channels;
	}

	public void setChannels(Channels channels) {
		this.channels = channels;
	}

	public SampleRates getSampleRates() {
		return sampleRates;
	}

	public void setSampleRates(SampleRates sampleRates) {
		this.sampleRates = sampleRates;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	/**
	 * True for a radio button type effect in the toolbox.
	 */
	public boolean isRadioButton() {
		return radioButton;
	}

	public void setRadioButton(boolean radioButton) {
		this.radioButton = radioButton;
	}

	/**
	 * True for a checkbox type effect in the toolbox.
	 */
	public boolean isCheckbox() {
		return checkbox;
	}

	public void setCheckbox(boolean checkbox) {
		this.checkbox = checkbox;
	}

	/**
	 * True for a toggle type effect in the toolbox.
	 */
	public boolean isToggle() {
		return toggle;
	}

	public void setToggle(boolean toggle) {
		this.toggle = toggle;
	}

	@Override
	public List<IToolboxItem> getChildren() {
		if (children == null) {
			return null;
		}

		// Returns a fresh list, so adding to or removing from the result does not change this
		// node's children.
		return new ArrayList<IToolboxItem>(children);
	}

	public List<Effect> getEffectChildren() {
		return children;
	}

	public void setEffectChildren(List<Effect> children) {
		this.children = children;
	}

	public void addChild(Effect effect) {
		if (children == null) {
			// Creating the list lazily turns a leaf into a category as soon as it receives its
			// first child.
			children = new ArrayList<Effect>();
		}

		children.add(effect);
		effect.parent = this;
	}

	@Override
	public Effect getParent() {
		return parent;
	}

	public Effect getRoot() {
		Effect root = this;

		// Stops at the first node whose parent is null, which for loader-built trees is the
		// "Transformations" group node.
		while (root.getParent() != null) {
			root = root.getParent();
		}

		return root;
	}

	@Override
	public boolean isCategory() {
		if (children != null) {
			return true;
		}
		return false;
	}

	@Override
	public int compareTo(Effect other) {
		// Plain effects sort before categories; two nodes of the same kind compare by
		// case-insensitive name, so "delay" precedes "Echo".
		if (!isCategory() && other.isCategory()) {
			return -1;
		}

		if (isCategory() && !other.isCategory()) {
			return 1;
		}

		return getName().compareToIgnoreCase(other.getName());
	}

	@Override
	public String toString() {
		StringBuilder result = new StringBuilder();
		toString(result, "");
		return result.toString();
	}

	/**
	 * Each recursion level adds two spaces, so a grandchild line starts with four spaces.
	 */
	private void toString(StringBuilder result, String prefix) {
		result.append(prefix);
		result.append(getName());
		result.append("\n");

		if (children != null) {
			for (Effect child : children) {
				child.toString(result, prefix + "  ");
			}
		}
	}

	/**
	 * This is a mock of the actual Host Effect loader
	 */
	public static List<Effect> loadDemoList() {
		List<Effect> result = new ArrayList<Effect>();
		Effect parent = null;
		// A value of -1 means no entry has been read yet, which clamps the first entry to level 0.
		int parentLevel = -1;

		try (BufferedReader reader = (BufferedReader) ResourceLoader.getResourceReader(Effect.class, "Effects.txt")) {
			String line = reader.readLine();

			while (line != null) {
				if (!StringUtils.isBlank(line)) {
					int level = 0;
					char ch = line.charAt(0);
					while (ch == ' ') {
						level++;
						ch = line.charAt(level);
					}

					line = line.substring(level);
					// Odd indents round down, for example 3 spaces give level 1.
					// A level never exceeds one below the previous entry, so it matches the real depth.
					level = Math.min(level / 2, parentLevel + 1);

					Effect effect = new Effect();
					// Climbs one parent per level dropped: with parentLevel 2 and a new level 0,
					// inLevel runs -1, 0, 1, so three steps reach null and the entry becomes a
					// top-level item in result.
					for (int inLevel = level - 1; inLevel < parentLevel; inLevel++) {
						parent = parent.getParent();
					}

					if (parent == null) {
						result.add(effect);
					} else {
						parent.addChild(effect);
					}

					parent = effect;
					parentLevel = level;

					// The prefix sets the node kind: "[] " gives an empty children list (a
					// category), "o " a plain effect, "x " a radio button, "+ " a checkbox and "*
					// " a toggle; with no known prefix the whole text becomes the name.
					if (line.startsWith("[] ")) {
						line = line.substring("[] ".length());
						effect.children = new ArrayList<Effect>();
					} else if (line.startsWith("o ")) {
						line = line.substring("o ".length());
					} else if (line.startsWith("x ")) {
						line = line.substring("x ".length());
						effect.setRadioButton(true);
					} else if (line.startsWith("+ ")) {
						line = line.substring("+ ".length());
						effect.setCheckbox(true);
					} else if (line.startsWith("* ")) {
						line = line.substring("* ".length());
						effect.setToggle(true);
					}

					effect.setName(line);
				}

				line = reader.readLine();
			}

			return result;
		} catch (IOException ex) {
			throw new RuntimeException();
		}
	}

	public static void main(String[] args) {
		// Prints each top-level tree on its own, with its whole subtree indented underneath.
		List<Effect> effects = loadDemoList();

		for (Effect effect : effects) {
			System.out.println(effect.toString());
		}
	}
}
