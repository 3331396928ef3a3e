/*
 * Stores values in the user preferences node of the calling class's package. Strings longer than
 * Preferences.MAX_VALUE_LENGTH and serialized objects longer than MAX_BYTE_ARRAY_LENGTH bytes are
 * split across numbered keys "key.0", "key.1" and so on. Readers try the plain key first, then
 * join numbered parts in order until one is missing. Writers remove numbered parts left over from
 * an earlier, longer value, so reads never append stale data.
 */
package org.welrano.common.io;

import ch.tachyon.tunnel.utils.Debug;
import ch.tachyon.tunnel.utils.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.prefs.Preferences;

/**
 * This class has methods to access and change Java preferences, with the advantage
 * that it is easy to pass arbitrarily large values without exceptions. If a value is
 * too large, it is stored as multiple values.
 * 
 */
public class Prefs {

	/**
	 * Preferences stores byte arrays Base64-encoded, so 6144 bytes become 8192 characters, which
	 * is exactly Preferences.MAX_VALUE_LENGTH.
	 */
	private static final int MAX_BYTE_ARRAY_LENGTH = 6 * 1024;
	
	/* Caching. */
	private static Package curPackage = null;
	private static Preferences curPrefs = null;
	
	private static Preferences prefs(Class<?> clazz) {
		// Compare the package to the package from last call, to avoid
		// creating a new object each time a call is done within the same
		// package scope.
		Package pack = clazz.getPackage();
		// The cached node is replaced only when the package changes; the first call always creates
		// it because curPackage starts as null.
		if (!pack.equals(curPackage)) {
			curPackage = pack;
			curPrefs = Preferences.userNodeForPackage(clazz);
		}
		return curPrefs;
	}

	public static String getString(Class<?> clazz, String key, String def) {
		String result = prefs(clazz).get(key, null);
		if (result != null)
			return result;
		else {
			StringBuilder builder = new StringBuilder();
			int index = 0;
			String part;
			// Parts are read from index 0 upward, so a missing index ends the value there.
			while ((part = prefs(clazz).get(key + "." + index, null)) != null) {
				builder.append(part);
				index++;
			}
			// If no numbered part was found, index stays 0 and the default is returned.
			return index != 0 ? builder.toString() : def;
		}
	}

	public static void putString(Class<?> clazz, String key, String value) {
		int index = 0;
		// For example, a 20000-character value with an 8192 limit is stored as parts .0 and .1 of
		// 8192 characters and part .2 of 3616 characters, leaving index at 3. The plain key is
		// removed first because getString would otherwise return it instead of the parts.
		if (value.length() > Preferences.MAX_VALUE_LENGTH) {
			prefs(clazz).remove(key);
			int offset = 0;
			while (offset < value.length()) {
				int amount = Math.min(value.length() - offset, Preferences.MAX_VALUE_LENGTH);
				prefs(clazz).put(key + "." + (index++), value.substring(offset, offset + amount));
				offset += amount;
			}
			if (index > 10)
				Debug.warn("Class {0} has put a long preference value for key {1}, length: {2}",
						   clazz.getSimpleName(), key, value.length());
		} else {
			prefs(clazz).put(key, value);
		}
		// index is now the first unused part number, or 0 if the value was stored under the plain
		// key, and every higher part from an earlier value is deleted.
		while (prefs(clazz).get(key + "." + index, null) != null)
			prefs(clazz).remove(key + "." + (index++));
	}

	public static long getLong(Class<?> clazz, String key, long def) {
		return prefs(clazz).getLong(key, def);
	}

	public static void putLong(Class<?> clazz, String key, long value) {
		prefs(clazz).putLong(key, value);
	}

	public static int getInt(Class<?> clazz, String key, int def) {
		return prefs(clazz).getInt(key, def);
	}

	public static void putInt(Class<?> clazz, String key, int value) {
		prefs(clazz).putInt(key, value);
	}

	public static float getFloat(Class<?> clazz, String key, float def) {
		return prefs(clazz).getFloat(key, def);
	}

	public static void putFloat(Class<?> clazz, String key, float value) {
		prefs(clazz).putFloat(key, value);
	}

	public static double getDouble(Class<?> clazz, String key, double def) {
		return prefs(clazz).getDouble(key, def);
	}

	public static void putDouble(Class<?> clazz, String key, double value) {
		prefs(clazz).putDouble(key, value);
	}

	public static boolean getBoolean(Class<?> clazz, String key, boolean def) {
		return prefs(clazz).getBoolean(key, def);
	}

	public static void putBoolean(Class<?> clazz, String key, boolean value) {
		prefs(clazz).putBoolean(key, value);
	}
	
	public static void remove(Class<?> clazz, String key) {
		prefs(clazz).remove(key);
	}
	
	private static byte[] getByteArray(Class<?> clazz, String key) {
		return prefs(clazz).getByteArray(key, null);
	}
	
	private static void putByteArray(Class<?> clazz, String key, byte[] value) {
		assert value.length <= MAX_BYTE_ARRAY_LENGTH;
		prefs(clazz).putByteArray(key, value);
	}
	
	public static <E> E getObject(Class<?> clazz, String key, E def, Class<E> type) {
		byte[] data = getByteArray(clazz, key);
		if (data != null) {
			try {
				// Any failure while deserializing yields the default rather than an exception.
				return (E) Utils.fromByteArray(data, type);
			} catch (Exception ex) {
				return def;
			}
		} else {
			List<byte[]> parts = new ArrayList<byte[]>();
			int length = 0;
			int index = 0;
			byte[] part = null;
			while ((part = getByteArray(clazz, key + "." + index)) != null) {
				parts.add(part);
				length += part.length;
				index++;
			}
			if (parts.isEmpty()) {
				return def;
			} else {
				// The parts are copied in index order into one buffer whose size is the sum of
				// their lengths.
				data = new byte[length];
				int offset = 0;
				for (byte[] item : parts) {
					System.arraycopy(item, 0, data, offset, item.length);
					offset += item.length;
				}
				try {
					return (E) Utils.fromByteArray(data, type);
				} catch (Exception ex) {
					return def;
				}
			}
		}
	}

	public static <E> void putObject(Class<?> clazz, String key, E value) {
		int index = 0;
		byte[] data = Utils.toByteArray(value);
		if (data.length > MAX_BYTE_ARRAY_LENGTH) {
			remove(clazz, key);
			int offset = 0;
			while (offset < data.length) {
				int amount = Math.min(data.length - offset, MAX_BYTE_ARRAY_LENGTH);
				byte[] block = new byte[amount];
				System.arraycopy(data, offset, block, 0, amount);
				putByteArray(clazz, key + "." + (index++), block);
				offset += amount;
			}
			if (index > 10)
				Debug.warn("Class {0} has put a long preference value for key {1}, length: {2}",
						   clazz.getSimpleName(), key, data.length);
		} else {
			putByteArray(clazz, key, data);
		}
		// The string getter also finds byte-array parts, since these are stored as their encoded
		// text.
		while (prefs(clazz).get(key + "." + index, null) != null)
			prefs(clazz).remove(key + "." + (index++));
	}

}
