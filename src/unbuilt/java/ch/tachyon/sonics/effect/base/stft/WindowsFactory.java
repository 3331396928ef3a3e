/*
 * Hands out Hann windows from a map keyed by WindowSpec, building one with
 * Windows.fillShrunkWindow only when no entry exists for that key.
 */
package ch.tachyon.sonics.effect.base.stft;

import java.util.Map;

import org.welrano.common.dsp.fft.Windows;
import org.welrano.common.struct.WeakCacheMap;

public class WindowsFactory {
	/**
	 * Callers with equal specs receive the same array instance, so no caller may write into a
	 * returned window.
	 */
	private static final Map<WindowSpec, float[]> cache = new WeakCacheMap<WindowSpec, float[]>();

	public static float[] getHannWindow(int size) {
		return getHannWindow(size, 1f);
	}

	public static float[] getHannWindow(int supportSize, int blockSize) {
		if (supportSize > blockSize) {
			throw new IllegalArgumentException();
		}
		// Support must fit the block: support 512 in block 1024 gives shrink 2.
		final float shrink = (float) blockSize / (float) supportSize;
		return getHannWindow(blockSize, shrink);
	}

	public static float[] getHannWindow(int size, float shrink) {
		return getHannWindow(size, shrink, true);
	}

	/**
	 * The whole lookup-and-fill is locked, so concurrent callers cannot build and store two arrays
	 * for one spec.
	 */
	public static synchronized float[] getHannWindow(int size, float shrink,
			boolean energyCorrection) {
		WindowSpec spec = new WindowSpec(size, shrink, energyCorrection);
		float[] result = cache.get(spec);
		if (result == null) {
			result = new float[size];
			Windows.fillShrunkWindow(result, Windows.HannCoefs, shrink,
					energyCorrection);
			cache.put(spec, result);
		}
		return result;
	}
}
