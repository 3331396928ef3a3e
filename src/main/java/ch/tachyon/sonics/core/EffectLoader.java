/*
 * Builds the toolbox effects tree from the core plugin library by loading plugins for five effect
 * interfaces from a jar, or from a directory fallback. loadEffects wraps each plugin in an Effect,
 * and lookupCategoryFor finds or creates its category path under a hidden "Transformations" root.
 * mapCategories reduces a plugin's colon-separated category string to toolbox labels first. After
 * the plugin loader is released, sortEffectTree orders every level by name, and the root's direct
 * children are returned.
 */
package ch.tachyon.sonics.core;

import ch.tachyon.sonics.TachyonSonics;
import ch.tachyon.tunnel.host.effect.IEffect;
import ch.tachyon.tunnel.host.effect.IPushEffect;
import ch.tachyon.tunnel.host.effect.ISimpleEffect;
import ch.tachyon.tunnel.host.effect.ISingleChanEffect;
import ch.tachyon.tunnel.host.effect.ISingleChanPullEffect;
import ch.tachyon.tunnel.host.effect.ISingleChanPushEffect;
import ch.tachyon.tunnel.engine.PluginBundleImpl;
import ch.tachyon.tunnel.utils.Debug;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.welrano.common.utils.AppUtils;

/**
 * This class is responsible for creating the effects tree from plugins.
 * 
 */
public class EffectLoader {

	public static final String PLUGINS_DIR = "plugins";
	public static final String CORE_PLUGINS_JAR = PLUGINS_DIR + "/Core-Plugins.jar";
	public static final String TRANSFORMATIONS_GROUP = "Transformations";

	/**
	 * Keys are lowercase because lookups lowercase and trim the plugin category; several keys
	 * share one label, so for example "tempo" and "pitch" plugins land in the same category.
	 */
	private static final Map<String, String> categoryMapper = new HashMap<String, String>();

	static {
		categoryMapper.put("amplitude", "Amplitude & Dynamics");
		categoryMapper.put("dynamics", "Amplitude & Dynamics");
		categoryMapper.put("channels", "Channels & Mixing");
		categoryMapper.put("mixing", "Channels & Mixing");
		categoryMapper.put("separation", "Extraction & Separation");
		categoryMapper.put("filters", "Frequency Filters");
		categoryMapper.put("frequency", "Frequency Filters");
		categoryMapper.put("tempo", "Tempo & Pitch");
		categoryMapper.put("pitch", "Tempo & Pitch");
		categoryMapper.put("distortion", "Timbre & Distortion");
		categoryMapper.put("timbre", "Timbre & Distortion");
		categoryMapper.put("time", "Time & Reverb");
		categoryMapper.put("reverb", "Time & Reverb");
		categoryMapper.put("restoration", "Restoration");
	}

	/**
	 * This default reads the Core Effects library.
	 * @throws IOException
	 */
	public static List<Effect> loadEffects() throws IOException {
		List<Effect> result = new ArrayList<Effect>();
		Effect root = new Effect();
		root.setName(TRANSFORMATIONS_GROUP);
		root.setEffectChildren(new ArrayList<Effect>());

		// The jar sits under the application directory; if it is missing, a relative directory of
		// compiled classes is used instead.
		File source = new File(AppUtils.getApplicationDirectory(TachyonSonics.class), CORE_PLUGINS_JAR);

		if (!source.exists()) {
			Debug.warn("Core Plugins library \"{0}\" cannot be found", source);
			source = new File("../ch.tachyon.sonics.effects/bin");
		}

		// Only plugins implementing one of these interfaces are loaded from the bundle.
		Class<?>[] pluginInterfaces = new Class<?>[] { ISingleChanEffect.class,
				ISimpleEffect.class,
				ISingleChanPullEffect.class,
				ISingleChanPushEffect.class,
				IPushEffect.class
		};

		PluginBundleImpl bundle = new PluginBundleImpl(source, true);
		Collection<IEffect> plugins = bundle.loadAllPlugins((List) Arrays.asList(pluginInterfaces));

		for (IEffect plugin : plugins) {
			Effect effect = new Effect(plugin, bundle);
			Effect category = lookupCategoryFor(plugin, root);
			category.addChild(effect);
		}

		// Called only after every Effect has been built from its plugin; each Effect still keeps a
		// reference to the bundle.
		bundle.releaseLoader();

		// Sort all the tree effects alphabetically
		sortEffectTree(root);

		// The root itself is not returned, but the returned categories keep it as their parent, so
		// getRoot on any of them still reaches the "Transformations" node.
		for (Effect effect : root.getEffectChildren()) {
			result.add(effect);
		}

		return result;
	}

	/**
	 * Sort effects through the tree by alphabetical name order.
	 * @param node
	 */
	private static void sortEffectTree(Effect node) {
		// A null result marks a leaf, so the recursion stops there; the comparator sorts by
		// case-insensitive name only and ignores whether a node is a category.
		if (node.getChildren() != null) {

			Collections.sort(node.getEffectChildren(), new Comparator<Effect>() {
				@Override
				public int compare(Effect o1, Effect o2) {
					return o1.getName().compareToIgnoreCase(o2.getName());
				}
			});

			for (Effect child : node.getEffectChildren()) {
				sortEffectTree(child);
			}
		}
	}

	/**
	 * Map the first category name to its toolbox category; unknown names are placed under "Other".
	 * @param categories
	 */
	private static String[] mapCategories(String[] categories) {
		List<String> result = new ArrayList<String>();

		// Only index 0 is kept; for "Filters:EQ" the result is just "Frequency Filters", while an
		// unknown "Custom:X" gives "Other" then "Custom".
		for (int i = 0; i < categories.length; i++) {
			String category = categories[i];

			if (i == 0) {
				String mapped = categoryMapper.get(category.trim().toLowerCase());

				if (mapped == null) {
					result.add("Other");
					result.add(category);
				} else {
					result.add(mapped);
				}

			}
		}

		return result.toArray(new String[result.size()]);
	}

	/**
	 * Look up or create the category path the effect requires, and return the last element of it.
	 * @param plugin
	 * @param root
	 */
	private static Effect lookupCategoryFor(IEffect plugin, Effect root) {
		String categoryName = plugin.getCategory();

		// A null or blank category is treated as "Other" before mapping.
		if (categoryName == null || categoryName.trim().equals("")) {
			categoryName = "Other";
		}

		String[] categories = categoryName.split(":");
		categories = mapCategories(categories);

		Effect result = root;

		// Look through categories for matching hierarchical structure, create missing items
		for (String category : categories) {
			Effect next = null;

			// Linear scan through tree to find matching name
			for (Effect child : result.getEffectChildren()) {
				// The match is exact and case-sensitive and only accepts categories; a leaf effect
				// with the same name is skipped, so a new category is created beside it.
				if (child.getName().equals(category)) {
					if (child.getChildren() != null) {
						next = child;
					}
				}
			}

			if (next == null) {
				next = new Effect();
				next.setName(category);
				// The empty list marks the new node as a category, so later plugins with the same
				// path match it instead of creating a duplicate.
				next.setEffectChildren(new ArrayList<Effect>());
				result.addChild(next);
			}

			result = next;
		}

		return result;
	}
}
