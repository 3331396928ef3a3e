/*
 * Colour maps for the spectrogram: each constant fills a given int array with packed RGB colours,
 * deriving every entry from its position value = i / length, which runs from 0 up to just under 1.
 * Most maps are built from segments split at knee values, using crop to clamp saturation,
 * brightness or hue to [0, 1] and norm to wrap hues back into range.
 */
package ch.tachyon.sonics.gui.file.view.spectrogram;

import java.awt.Color;

public enum GradientType {

	GREYSCALE {
		@Override
		public void initGradient(int[] gradient) {
			for (int i=0; i<gradient.length; i++) {
				float value = (float)i / gradient.length;
				// Squaring makes the fade nonlinear: index 0 is white, value 0.5 gives level 0.25,
				// and the last entries approach black.
				float level = crop(1f - value);
				level *= level;
				gradient[i] = new Color(level, level, level).getRGB();	
			}
		}
	},
	
	GREEN {
		@Override
		public void initGradient(int[] gradient) {
			final float KNEE = 0.33f;
			final float greenHue = 0.33f;
			final float midBright = 0.70f;
			final float maxBright = 0.85f;
			for (int i=0; i<gradient.length; i++) {
				float value = (float)i / gradient.length;
				if (value < KNEE) {
					final float hue = greenHue;
					final float sat = value / KNEE;
					// Before the knee saturation rises from 0 to 1 while brightness falls from
					// 0.85 to 0.70.
					final float bright = maxBright - (value / KNEE) * (maxBright - midBright);
					gradient[i] = Color.HSBtoRGB(hue, crop(sat), bright);
				} else {
					final float hue = greenHue;
					float n = (value - KNEE) / (1 - KNEE);
					// The square root makes brightness fall fast after the knee: for value 0.5, n
					// is about 0.254, its root about 0.504, so brightness is about 0.35.
					n = (float)Math.sqrt(n);
					final float bright = (1-n) * midBright;
					gradient[i] = Color.HSBtoRGB(crop(hue), 1f, crop(bright));
				}
			}
		}
	},
	
	RED_BLUE {
		@Override
		public void initGradient(int[] gradient) {
			final float KNEE1 = 0.33f;
			final float KNEE2 = 0.66f;
			final float maxBright = 0.8f;
			final float midBright = 0.5f;
			final float minBright = 0.1f;
			final float redHue = 1.02f;
			final float blueHue = 0.60f;
			final float maxSat = 0.9f;
			for (int i=0; i<gradient.length; i++) {
				float value = (float)i / gradient.length;
				if (value < KNEE1) {
					final float hue = redHue;
					final float sat = value / KNEE1;
					final float bright = maxBright;
					gradient[i] = Color.HSBtoRGB(norm(hue), crop(sat * maxSat), bright);
				} else if (value < KNEE2) {
					float a = (value - KNEE1) / (KNEE2 - KNEE1);
					// Hue moves linearly from 1.02 to 0.60; norm wraps values above 1, so the
					// start becomes about 0.02.
					final float hue = (1-a) * redHue + a * blueHue;
					final float bright = maxBright - a*(maxBright - midBright);
					gradient[i] = Color.HSBtoRGB(norm(hue), maxSat, crop(bright));
				} else {
					final float hue = blueHue;
					final float a = (value - KNEE2) / (1 - KNEE2);
					// Brightness falls from 0.5 at the second knee toward 0.1 at the top.
					final float bright = (1-a)*(midBright - minBright) + minBright;
					gradient[i] = Color.HSBtoRGB(norm(hue), maxSat, crop(bright));
				}
			}
		}
	},
	
	RAINBOW {
		@Override
		public void initGradient(int[] gradient) {
			final float KNEE = 0.25f;
			final float maxHue = 0.95f;
			final float brightMax = 0.8f;
			final float brightMin = 0.2f;
			final float brightRange = brightMax - brightMin;
			for (int i=0; i<gradient.length; i++) {
				float value = (float)i / gradient.length;
				if (value < KNEE) {
					final float hue = 0.0f;
					final float sat = value / KNEE;
					final float bright = brightMax;
					gradient[i] = Color.HSBtoRGB(hue, crop(sat), bright);
				} else {
					// After the knee the hue sweeps from 0 to 0.95 while brightness falls from 0.8
					// toward 0.2.
					final float hue = ((value - KNEE)/(1 - KNEE)) * maxHue;
					final float bright = (1-(value - KNEE)/(1 - KNEE)) * brightRange + brightMin;
					gradient[i] = Color.HSBtoRGB(crop(hue), 1f, crop(bright));
				}
			}
		}
	},
	
	SIMPLE_HUE {
		@Override
		public void initGradient(int[] gradient) {
			final float SATURATION = 0.80f;
			final float BRIGHTNESS = 0.80f;
			for (int i=0; i<gradient.length; i++) {
				// Only the hue varies, across the whole range, at fixed saturation and brightness.
				final float hue = (float)i / gradient.length;
				gradient[i] = Color.HSBtoRGB(hue, SATURATION, BRIGHTNESS);
			}
		}
	},
	
	;
	
	/**
	 * Fills every slot of the given array; an empty array is left untouched.
	 */
	public abstract void initGradient(int[] gradient);
	
	private static float crop(final float n) {
		if (n < 0f) {
			return 0f;
		} else if (n > 1f) {
			return 1f;
		} else {
			return n;
		}
	}
	
	/**
	 * Wraps by whole turns, so 1.02 becomes about 0.02 and -0.1 becomes 0.9; an exact 1 is kept.
	 */
	private static float norm(float n) {
		while (n < 0f) n += 1f;
		while (n > 1f) n -= 1f;
		return n;
	}
	
}
