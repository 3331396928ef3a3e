/*
 * Builds Hann windows with Windows.fillShrunkWindow and caches them by size, shrink and
 * energy-correction flag, so equal requests get the same array; the shorter overloads default
 * shrink to 1 and energy correction to true.
 */
package ch.tachyon.sonics.effect.base.stft;

import java.util.Map;
import java.util.WeakHashMap;

import org.welrano.common.dsp.fft.Windows;

public class WindowsFactory {

	private final static Map<WindowSpec, float[]> cache = new WeakHashMap<>();

	public static float[] getHannWindow(int size) {
		return getHannWindow(size, 1.0F);
	}

	/**
	 * Shrink is the block-to-support ratio, e.g. block 1024 with support 512 gives 2.0.
	 */
	public static float[] getHannWindow(int supportSize, int blockSize) {
		if (supportSize > blockSize) {
			throw new IllegalArgumentException();
		}
		float shrink = (float)blockSize / supportSize;
		return getHannWindow(blockSize, shrink);
	}

	public static float[] getHannWindow(int size, float shrink) {
		return getHannWindow(size, shrink, true);
	}

	/**
	 * Synchronized since WeakHashMap isn't thread safe; cached arrays are shared, so writing into
	 * one changes later results.
	 */
	public static synchronized float[] getHannWindow(int size, float shrink, boolean energyCorrection) {
		WindowSpec spec = new WindowSpec(size, shrink, energyCorrection);

		float[] result = cache.get(spec);
		if (result == null) {
			result = new float[size];
			Windows.fillShrunkWindow(result, Windows.HannCoefs, shrink, energyCorrection);
			cache.put(spec, result);
		}
		return result;
	}

}
