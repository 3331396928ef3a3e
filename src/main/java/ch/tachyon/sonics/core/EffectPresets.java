package ch.tachyon.sonics.core;

import ch.tachyon.tunnel.host.effect.IEffect;
import ch.tachyon.tunnel.host.engine.IPluginBundle;
import ch.tachyon.tunnel.host.EngineResolver;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.Map;

/**
 * Store effect parameter settings in a serialized memory buffer.
 * 
 */
public class EffectPresets {

	/**
	 * Storage for settings which is kept for the current session.
	 */
	private static final Map<String, byte[]> sessionDefaults = new HashMap<String, byte[]>();

	/**
	 * Serialize the parameter values for an effect, so they can be reloaded for a new effect instance.
	 * The values are stored in-memory (for the session only).
	 * @param effect
	 * @throws IOException
	 * @throws InvocationTargetException
	 */
	public static void storeEffectSessionDefaults(IPluginBundle bundle, IEffect effect) throws IOException,
			InvocationTargetException {
		// The key pairs the bundle URL with the class name, so the same class from two bundles
		// keeps separate values. A later store replaces the earlier one. The map is static and
		// unsynchronized, and it lives as long as the JVM.
		String key = bundle.getUrlString() + ":" + effect.getClassName();

		ByteArrayOutputStream output = new ByteArrayOutputStream();
		EngineResolver.getEngine().getStorage().storeParameterValues(effect.getParameters(), output);
		sessionDefaults.put(key, output.toByteArray());
	}

	/**
	 * Deserialize a set of parameter values and apply them to an effect.
	 * If no values have been stored already, keeps the effect default settings.
	 * @param effect
	 * @throws IOException
	 * @throws InvocationTargetException
	 * @throws ClassNotFoundException
	 * @throws InstantiationException
	 * @throws IllegalAccessException
	 */
	public static void loadEffectSessionDefaults(IPluginBundle bundle, IEffect effect) throws IOException,
			InvocationTargetException, IllegalAccessException, InstantiationException, ClassNotFoundException {
		// This key must be built exactly as in storeEffectSessionDefaults.
		String key = bundle.getUrlString() + ":" + effect.getClassName();
		byte[] data = sessionDefaults.get(key);

		// When nothing has been stored yet, the effect parameters are left untouched.
		if (data == null) {
			return;
		}

		ByteArrayInputStream input = new ByteArrayInputStream(data);
		EngineResolver.getEngine().getStorage().loadParameterValues(input, bundle, effect.getParameters());
	}
}
