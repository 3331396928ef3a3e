/*
 * Keeps a circular store of per-column spectra for one audio channel and turns it into pixels
 * through two cached images. refresh reads samples around each screen column, runs a windowed FFT
 * and stores one dB byte per bin; paint copies columns from a VolatileImage, which lookupImage
 * rebuilds from an RGB BufferedImage, which lookupRgbImage rebuilds from the stored bytes. Three
 * DirtyArea ranges in screen coordinates track which columns each stage still owes, and a later
 * stage is refreshed from the state of the earlier one. Scrolling only moves offlineOffset and the
 * dirty ranges, so stored columns are reused and rotate maps screen x to a storage column.
 * dataLock guards the spectrogram dirty range and paintLock guards the images; wherever both are
 * held, paintLock is taken first.
 */
package ch.tachyon.sonics.gui.file.view.spectrogram;

import ch.tachyon.sonics.data.audio.AudioChannel;
import ch.tachyon.sonics.data.stats.LoudestExtremum;
import ch.tachyon.sonics.gui.file.view.AudioChannelDataRange;
import ch.tachyon.sonics.gui.file.view.DirtyArea;
import ch.tachyon.sonics.gui.file.view.IChannelOfflineDataBuffer;
import ch.tachyon.sonics.gui.file.view.IRefreshObserver;
import ch.tachyon.tunnel.utils.Monitor;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.awt.image.VolatileImage;
import java.io.IOException;
import java.lang.ref.SoftReference;
import java.util.Arrays;
import java.util.BitSet;

import org.welrano.common.audio.AudioMath;
import org.welrano.common.dsp.fft.BooFFT;
import org.welrano.common.dsp.fft.Windows;
import org.welrano.common.gui.AwtTools;
import org.welrano.common.gui.ImageUtils;
import org.welrano.common.math.Cmplx;
import org.welrano.common.math.CubicInterpolator;
import org.welrano.common.math.FastMath;

/**
 * Buffer that can render a 1 channel after another. Thread safe. Optimized for
 * horizontal scrolling and fast rendering.
 */
public class SpectrogramOfflineBuffer implements IChannelOfflineDataBuffer {

	/**
	 * In logarithmic mode each bin gains 3 dB per octave above midFreq and loses 3 dB per octave
	 * below it, so a bin at four times midFreq gets +6 dB.
	 */
	private static final float DB_BOOST_PER_OCTAVE = 3;
	private static final boolean ENHANCE_TOWARD_ZERO = false;
	/**
	 * Extra gradient entries beyond dynamicRange, so nbDb is 90 by default; rebuildRgbColumn adds
	 * this to the negated level, so a level of +10 dB lands on gradient index 0.
	 */
	private static final int BOOST_DB = 10;
	/**
	 * Zero selects nearest-neighbour vertical scaling in rebuildRgbColumn; any other value selects
	 * area-weighted averaging.
	 */
	private static final int SCALING_QUALITY = 1;
	/**
	 * Below 1, getValue samples a single bin per row; otherwise it takes the loudest of several
	 * bins or interpolates between neighbours.
	 */
	private static final int SPECTRUM_QUALITY = 1;

	/**
	 * Added before a level is stored as a byte and subtracted again in getBoostedValue0; for
	 * example -20 dB is stored as (int) 19.5 = 19 and read back as -21.
	 */
	protected static final float SHIFT_DB = 40;

	protected final float maxFreq;
	protected final float midFreq;
	protected final boolean logarithmic;
	protected final int width;
	protected final int fftSize;
	protected final float sampleRate;
	protected final int nbBins;
	protected final float correction;
	protected final BooFFT fft;
	protected final float[] window;
	protected final float[] buffer;
	protected final Cmplx[] spectrum;
	/**
	 * Indexed [bin][storage column]; the column is rotate(x), not the screen x.
	 */
	protected final byte[][] spectrogram;

	/**
	 * Storage columns whose analysis window lies entirely outside the file; getValue returns
	 * negative infinity for them, so they are drawn in the background color.
	 */
	private final BitSet outOfFileColumns;
	/**
	 * Fractional bin index for each pixel row boundary after vertical zoom and log mapping, with
	 * NaN meaning not yet computed; it has nbBins + 1 entries because getValue also reads row y +
	 * 1.
	 */
	private final float[] lookupCache;
	private final float[] dbBoost;
	private final Color backgroundColor;
	private final Color busyColor;
	private final float[] gradientR;
	private final float[] gradientG;
	private final float[] gradientB;
	private GradientType gradientType;
	/**
	 * Soft references let the garbage collector drop either image; the lookup methods then
	 * recreate it and mark the whole width dirty.
	 */
	private SoftReference<BufferedImage> rgbImageRef = new SoftReference<>(
			null);
	private SoftReference<VolatileImage> imageRef = new SoftReference<>(null);
	/**
	 * Screen columns whose spectrum is not yet computed; the two ranges below track RGB columns
	 * not yet rebuilt and volatile-image columns not yet copied.
	 */
	private final DirtyArea dirtySpectrogram = new DirtyArea();
	private final DirtyArea dirtyRgb = new DirtyArea();
	private final DirtyArea dirtyImage = new DirtyArea();
	private final int scalingQuality;
	private final int spectrumQuality;
	private ColorData colorData;
	/**
	 * Storage column shown at screen x 0, kept in [0, width).
	 */
	private int offlineOffset;
	/**
	 * Rises at once to any longer duration and halves toward shorter ones, so one slow paint
	 * dominates for a while.
	 */
	private long avgPaintDuration = 0L;
	private final Object durationLock = new Monitor("durationLock");
	private final Object paintLock = new Monitor("paintLock");
	private final Object dataLock = new Monitor("dataLock");

	/**
	 * Scratch arrays reused for every column: the src arrays hold one color per bin, the dst
	 * arrays and rgb one per pixel row; rebuildRgbColumn replaces them when the height changes.
	 */
	static class ColorData {
		final float[] srcR;
		final float[] srcG;
		final float[] srcB;
		final float[] dstR;
		final float[] dstG;
		final float[] dstB;
		final int[] rgb;

		public ColorData(int nbBins, int height) {
			srcR = new float[nbBins];
			srcG = new float[nbBins];
			srcB = new float[nbBins];
			dstR = new float[height];
			dstG = new float[height];
			dstB = new float[height];
			rgb = new int[height];
		}

		public int getHeight() {
			return rgb.length;
		}

	}

	/**
	 * midFreq is maxFreq^0.7 for this exact class and maxFreq^0.76 for subclasses; at 44100 Hz,
	 * maxFreq is 22050 and 22050^0.7 is about 1.1 kHz. initBoost must run after nbBins and midFreq
	 * are set, and the gradient arrays must exist before setGradientType, which is never skipped
	 * here because gradientType starts null. The closing markDirty makes the first paint show the
	 * busy color until refresh fills columns.
	 */
	public SpectrogramOfflineBuffer(int width, int fftSize, float sampleRate,
			boolean logarithmic, GradientType gradientType,
			Color backgroundColor, Color busyColor) {
		this.width = width;
		this.fftSize = fftSize;
		this.sampleRate = sampleRate;
		this.maxFreq = sampleRate / 2;
		this.midFreq = getClass().equals(SpectrogramOfflineBuffer.class) ? (float) Math
				.pow(maxFreq, 0.7) : (float) Math.pow(maxFreq, 0.76);
		this.logarithmic = logarithmic;
		buffer = new float[fftSize];
		window = new float[fftSize];
		fft = BooFFT.getInstance(fftSize / 2);
		nbBins = fftSize / 2 + 1;
		correction = fftSize;
		spectrum = Cmplx.newArray(nbBins);
		spectrogram = new byte[nbBins][width];
		outOfFileColumns = new BitSet(width);
		lookupCache = new float[nbBins + 1];
		Arrays.fill(lookupCache, Float.NaN);
		dbBoost = new float[nbBins];
		initBoost();
		this.backgroundColor = backgroundColor;
		this.busyColor = busyColor;
		gradientR = new float[nbDb()];
		gradientG = new float[nbDb()];
		gradientB = new float[nbDb()];
		offlineOffset = 0;
		scalingQuality = SCALING_QUALITY;
		spectrumQuality = SPECTRUM_QUALITY;
		Windows.fillWindow(window, Windows.HannCoefs);
		setGradientType(gradientType);
		markDirty(0, width);
	}

	protected int dynamicRange() {
		return 80;
	}

	protected final int nbDb() {
		return dynamicRange() + BOOST_DB;
	}

	protected final float minDb() {
		return -nbDb();
	}

	/**
	 * For fftSize 1024 at 44100 Hz, bin y sits at y * 22050 / 512 Hz; bin 0 reuses bin 1's 43 Hz
	 * to avoid log(0), giving about -4.7 octaves or -14 dB, and the top bin gets about +13 dB. In
	 * linear mode the array stays all zeros.
	 */
	protected void initBoost() {
		if (!logarithmic)
			return;
		for (int y = 0; y < nbBins; ++y) {
			int y1 = Math.max(y, 1); // avoid a zero frequency for the first bin
			float freq = y1 * (sampleRate / 2) / (nbBins - 1);
			float octaves = (float) (Math.log(freq / midFreq) / Math.log(2));
			dbBoost[y] = octaves * DB_BOOST_PER_OCTAVE;
		}
	}

	public GradientType getGradientType() {
		return gradientType;
	}

	/**
	 * An identical type returns early; otherwise each packed 0xRRGGBB entry is split into channel
	 * values in [0, 1).
	 */
	public void setGradientType(GradientType gradientType) {
		if (this.gradientType == gradientType)
			return;
		this.gradientType = gradientType;
		int[] gradient = new int[nbDb()];
		gradientType.initGradient(gradient);
		for (int i = 0; i < gradient.length; ++i) {
			int rgb = gradient[i];
			gradientR[i] = ((rgb >> 16) & 255) / 256.0f;
			gradientG[i] = ((rgb >> 8) & 255) / 256.0f;
			gradientB[i] = ((rgb) & 255) / 256.0f;
		}
	}

	public int getWidth() {
		return width;
	}

	/**
	 * Each column's spectrum comes from fftSize samples centred on its position.
	 */
	public long getSmearAmount() {
		return fftSize;
	}

	/**
	 * The exclusive-end form returns width instead of wrapping to 0 so that a range ending at the
	 * last storage column stays non-empty. With width 100 and offset 30, rotate(70, false) is 0
	 * while rotate(70, true) is 100, and rotate(75, true) is 5.
	 */
	private int rotate(int x, boolean hiBound) {
		if (hiBound) {
			for (; x < 0; x += width)
				;
			x += offlineOffset;
			if (x > width)
				x = x % width;
			return x;
		}
		x = (x + offlineOffset + width) % width;
		return x;
	}

	private int rotate(int x) {
		return rotate(x, false);
	}

	/**
	 * Row y covers bins [scale(y), scale(y + 1)). When that span is wider than one bin, the
	 * loudest bin wins so narrow peaks survive zooming out; otherwise a cubic spline through four
	 * neighbouring bins is evaluated at the span's midpoint. For y0 10.2 and y1 10.8 the index is
	 * 10.0, mu is 0 and bins 9 to 12 are used.
	 */
	private float getValue(AudioChannelDataRange view, int dx, int y) {
		if (outOfFileColumns.get(dx))
			return Float.NEGATIVE_INFINITY;
		float y0 = scale(view, y);
		float y1 = scale(view, y + 1);
		if (y1 <= 0 || y0 >= nbBins)
			return Float.NEGATIVE_INFINITY;
		if (spectrumQuality < 1) {
			int sy = (int) ((y0 + y1) / 2 + 0.5f);
			return getBoostedValue0(dx, sy);
		} else if (y1 - y0 > 1) {
			int sy = (int) y0;
			int ey = (int) y1;
			assert ey > sy;
			float result = Float.NEGATIVE_INFINITY;
			for (int i = sy; i < ey; ++i)
				result = FastMath.max(result, getBoostedValue0(dx, i));
			return result;
		} else {
			// Subtracting 0.5 treats bin i as centred at i + 0.5, so a midpoint of 10.5 lands
			// exactly on bin 10.
			float index = (y0 + y1) / 2 - 0.5f;
			int index1 = (int) index;
			int index0 = index1 - 1;
			int index2 = index1 + 1;
			int index3 = index1 + 2;
			double mu = index - index1;
			double ya = getBoostedValue0(dx, index0);
			double yb = getBoostedValue0(dx, index1);
			double yc = getBoostedValue0(dx, index2);
			double yd = getBoostedValue0(dx, index3);
			double result = CubicInterpolator.splineInterpolateY(ya, yb, yc,
					yd, mu);
			return (float) result;
		}
	}

	private float scale(AudioChannelDataRange view, int y) {
		float result = lookupCache[y];
		if (Float.isNaN(result)) {
			result = scaleVertical(view, y);
			if (logarithmic)
				result = logLookup(result);
			lookupCache[y] = result;
		}
		return result;
	}

	/**
	 * Maps a linear bin position onto an exponential curve with base (maxFreq/midFreq)^2, keeping
	 * 0 at 0 and nbBins - 1 at nbBins - 1. With a ratio of about 20, the base is about 404 and
	 * norm 0.5 maps to about 4.7% of the bins, so half the rows show the low frequencies.
	 */
	private float logLookup(float y) {
		// pushed the curve a little more
		float base = maxFreq / midFreq * (maxFreq / midFreq);
		// normalize over [0..1]
		double norm = (double) y / (nbBins - 1);
		// shoot over the log base
		double logNorm = (Math.pow(base, norm) - 1) / (base - 1);
		// scale back to [0..nbBins[
		float index = (float) (logNorm * (nbBins - 1));
		return index;
	}

	/**
	 * floor and ceil are read as a window inside [-1, 1]: the row is normalised to [-1, 1], scaled
	 * by half the span and shifted by the centre. With floor 0 and ceil 1, row 0 maps to the
	 * middle bin and the top row to the last bin, so the upper half of the bins is shown.
	 */
	private float scaleVertical(AudioChannelDataRange view, float value) {
		float floor = view.getVerticalFloor();
		float ceil = view.getVerticalCeil();
		if (floor == -1 && ceil == 1) // that is quite a common default value
			return value;
		float vertSpan = (ceil - floor) / 2;
		float norm = value * 2 / (nbBins - 1) - 1;
		float scaledNorm = norm * vertSpan;
		float shifted = scaledNorm + swapShiftVert((floor + ceil) / 2);
		return (shifted + 1) * (nbBins - 1) / 2;
	}

	/**
	 * Clamping repeats the edge bin, so interpolation neighbours at either end stay in range.
	 */
	private float getBoostedValue0(int dx, int y) {
		if (y < 0)
			y = 0;
		else if (y >= nbBins)
			y = nbBins - 1;
		return spectrogram[y][dx] + dbBoost[y] - SHIFT_DB;
	}

	/**
	 * Screen rows run top-down, so inverting the bin index puts the highest frequencies at the
	 * top.
	 */
	protected int swapCoordVert(int y) {
		return nbBins - y - 1;
	}

	protected float swapShiftVert(float v) {
		return v;
	}

	/**
	 * From [startX..stopX[ in screen coordinates
	 */
	public void markDirty(int startX, int stopX) {
		// paintLock before dataLock, the same order used by scroll and verticalChange.
		synchronized (paintLock) {
			synchronized (dataLock) {
				dirtySpectrogram.markDirty(startX, stopX);
			}
			dirtyRgb.markDirty(startX, stopX);
			dirtyImage.markDirty(startX, stopX);
		}
	}

	/**
	 * Scroll the buffer, change it X offset over it's width. <code>deltaX</code>
	 * represent the amount of horizontal scrolling.
	 * 
	 * @return true if the scrolling was done
	 */
	public boolean scroll(int deltaX) {
		// A shift of nearly the whole width is refused with false, and the stored columns are left
		// unchanged.
		if (Math.abs(deltaX) >= width - 1)
			return false;
		synchronized (paintLock) {
			synchronized (dataLock) {
				dirtyRgb.scroll(deltaX, width);
				dirtyImage.scroll(deltaX, width);
				dirtySpectrogram.scroll(deltaX, width);
				// With width 100, offset 10 and deltaX 30 the offset becomes 80, so existing
				// content appears 30 pixels further right.
				offlineOffset = (offlineOffset + width - deltaX) % width;
				assert offlineOffset >= 0 && offlineOffset < width;
			}
		}
		return true;
	}

	public void refresh(AudioChannel data, AudioChannelDataRange view,
			int startX, int stopX, long fileStartPos, double reduction,
			int height, IRefreshObserver observer) throws IOException {
		long clock = System.currentTimeMillis();
		if (startX < 0)
			startX = 0;
		if (stopX > width)
			stopX = width;
		for (int x = startX; x < stopX; x++) {
			// Each column covers half a pixel of samples on either side of its centre, clipped to
			// the file.
			long midPos = fileStartPos + (long) (x * reduction + 0.5);
			/*
			 * Ensure we get all pixels
			 */
			long bucketStart = fileStartPos + (long) ((x - 0.5) * reduction
					+ 0.5);
			if (bucketStart < 0)
				bucketStart = 0;
			long bucketStop = fileStartPos + (long) ((x + 0.5) * reduction
					+ 0.5);
			if (bucketStop > data.getLength())
				bucketStop = data.getLength();
			long bucketRange = bucketStop - bucketStart;
			double sampling = (double) fftSize / (bucketRange);
			int dx = rotate(x);
			long pos;
			// When the bucket is longer than two thirds of the FFT size, for example 2000 samples
			// per pixel with fftSize 1024, the window is centred on the loudest extremum in the
			// bucket so short events between window centres are not skipped; otherwise it is
			// centred on midPos.
			if (sampling < 1.5 && bucketRange > 0) {
				pos = data.getExtremumSample(bucketStart, bucketStop, data,
						new LoudestExtremum());
			} else {
				pos = midPos;
			}
			computeSpectrumAt(data, pos, dx);

			/*
			 * Synchronize blocks
			 */
			synchronized (dataLock) {
				dirtySpectrogram.markClean(x);
			}
			// The RGB column is rebuilt only when x is the first dirty RGB column and the height
			// matches, so RGB work follows refresh column by column.
			synchronized (paintLock) {
				BufferedImage unscaled = rgbImageRef.get();
				if (unscaled != null && dirtyRgb.startX == x
						&& unscaled.getHeight() == height) {
					rebuildRgbColumn(view, unscaled, x, dirtySpectrogram,
							height);
					dirtyRgb.markClean(x);
				}
			}
			// A false from the observer stops the loop, and the remaining columns stay dirty.
			boolean cont = observer.refreshed(this, x, midPos, false);
			if (!cont)
				break;
		}
		long elapsed = System.currentTimeMillis() - clock;
		updateAvgDuration(elapsed);
	}

	/**
	 * Compute a spectrogram snapshot
	 */
	private void computeSpectrumAt(AudioChannel data, long pos, int dx)
			throws IOException {
		/*
		 * Read data
		 */
		long startPos = pos - fftSize / 2;
		// The window spans [pos - fftSize/2, pos + fftSize/2); the part outside the file is
		// zero-padded.
		long stopPos = startPos + fftSize;
		long readStart = Math.max(startPos, 0);
		long readStop = Math.min(stopPos, data.getLength());
		if (readStop <= readStart) {
			/*
			 * Column lies entirely outside the file.
			 */
			for (int y = 0; y < nbBins; ++y)
				spectrogram[y][dx] = Byte.MIN_VALUE;
			// Byte.MIN_VALUE and this flag make the column render as background.
			outOfFileColumns.set(dx);
			return;
		}
		outOfFileColumns.clear(dx); // normal computing
		Arrays.fill(buffer, 0.0f);
		if (readStop > readStart) {
			data.read(readStart, buffer, (int) (readStart - startPos),
					(int) (readStop - readStart));
		}
		if (readStart > startPos) {
			Arrays.fill(buffer, 0, (int) (readStart - startPos), 0.0f);
		}
		if (stopPos > readStop) {
			Arrays.fill(buffer, (int) (readStop - startPos), buffer.length,
					0.0f);
		}
		computeSpectrum(dx);
	}

	/**
	 * Compute the spectrum from the buffer.
	 */
	protected void computeSpectrum(int dx) {
		// Windowing happens in place, so buffer no longer holds raw samples afterwards.
		for (int i = 0; i < fftSize; ++i)
			buffer[i] *= window[i];
		fft.forwR2C(buffer, spectrum);
		float minDb = minDb();
		for (int y = 0; y < nbBins; ++y) {
			// The power is scaled by fftSize, converted to dB and clamped at minDb, which is -90
			// by default.
			float pMag = spectrum[y].powerMag() * correction;
			float db = (float) AudioMath.powerLevelToDb(pMag);
			if (db < minDb) {
				db = minDb;
			}
			spectrogram[y][dx] = (byte) (int) (db + SHIFT_DB - 0.5f);
		}
	}

	private BufferedImage lookupRgbImage(AudioChannelDataRange view, int height) {
		/*
		 * Check if suitable RGB is there.
		 */
		BufferedImage image = rgbImageRef.get();
		if (image == null) {
			image = new BufferedImage(width, height,
					BufferedImage.TYPE_INT_RGB);
			rgbImageRef = new SoftReference<>(image);
			dirtyRgb.markDirty(0, width);
		}

		DirtyArea dirtySpectrogram;
		synchronized (dataLock) {
			// The clone lets refresh threads keep marking columns clean while this method works.
			dirtySpectrogram = this.dirtySpectrogram.clone();
		}
		// Nothing is rebuilt while every dirty RGB column is still uncomputed, since those would
		// only show the busy color.
		if (dirtyRgb.isDirty() && !dirtyRgb.isInside(dirtySpectrogram)) {
			int startX = dirtyRgb.startX;
			int stopX = dirtyRgb.stopX;
			// cutX is the screen x where storage wraps from the last column back to column 0.
			int cutX = width - offlineOffset;
			if (cutX > startX && cutX < stopX) {
				rebuildRgbRange(view, image, startX, cutX, dirtySpectrogram,
						height);
				rebuildRgbRange(view, image, cutX, stopX, dirtySpectrogram,
						height);
			} else if (stopX > startX) {
				rebuildRgbRange(view, image, startX, stopX, dirtySpectrogram,
						height);
			}
			// Columns still uncomputed were drawn busy, so they remain dirty for the RGB stage.
			dirtyRgb.copyFrom(dirtySpectrogram);
		}
		return image;
	}

	private void rebuildRgbRange(AudioChannelDataRange view,
			BufferedImage image, int startX, int stopX,
			DirtyArea dirtySpectrogram, int height) {
		for (int x = startX; x < stopX; ++x) {
			rebuildRgbColumn(view, image, x, dirtySpectrogram, height);
		}
	}

	private void rebuildRgbColumn(AudioChannelDataRange view,
			BufferedImage image, int x, DirtyArea dirtySpectrogram, int height) {
		if (colorData == null || colorData.getHeight() != height) {
			colorData = new ColorData(nbBins, height);
		}
		float[] srcR = colorData.srcR;
		float[] srcG = colorData.srcG;
		float[] srcB = colorData.srcB;
		float[] dstR = colorData.dstR;
		float[] dstG = colorData.dstG;
		float[] dstB = colorData.dstB;
		int[] rgb = colorData.rgb;
		float backR = backgroundColor.getRed() / 255f;
		float backG = backgroundColor.getGreen() / 255f;
		float backB = backgroundColor.getBlue() / 255f;
		float busyR = busyColor.getRed() / 255f;
		float busyG = busyColor.getGreen() / 255f;
		float busyB = busyColor.getBlue() / 255f;
		int maxIndex = nbDb();
		// Each bin gets busy, background or gradient colour; louder levels give lower indices, so
		// -30 dB maps to index 40 before clamping to [0, nbDb - 1].
		for (int y = 0; y < nbBins; ++y) {
			int yInv = swapCoordVert(y);
			int dx = rotate(x);
			if (dirtySpectrogram.contains(x)) {
				srcR[y] = busyR;
				srcG[y] = busyG;
				srcB[y] = busyB;

			} else {
				float value = getValue(view, dx, yInv);
				if (value == Float.NEGATIVE_INFINITY) {
					srcR[y] = backR;
					srcG[y] = backG;
					srcB[y] = backB;
				} else {
					value = -value;
					value += BOOST_DB;
					int index = (int) (value + 0.5f);
					if (index < 0)
						index = 0;
					else if (index >= maxIndex) {
						index = maxIndex - 1;
					}
					srcR[y] = gradientR[index];
					srcG[y] = gradientG[index];
					srcB[y] = gradientB[index];
				}
			}
		}
		if (scalingQuality == 0) {
			/*
			 * Simple nearest neighbour sampling.
			 */
			for (int dstIndex = 0; dstIndex < height; ++dstIndex) {
				// Integer division picks the source bin; with 513 bins and height 256 every row
				// takes every second bin.
				int srcIndex = (dstIndex * (nbBins - 1) / height);
				dstR[dstIndex] = srcR[srcIndex];
				dstG[dstIndex] = srcG[srcIndex];
				dstB[dstIndex] = srcB[srcIndex];
			}
		} else {
			/*
			 * More complex scaling accurate rendering.
			 */
			Arrays.fill(dstR, 0);
			Arrays.fill(dstG, 0);
			Arrays.fill(dstB, 0);
			int intSrc = 0;
			double fracSrc = 0;
			// Each row averages increment source units, with weights summing to 1 after
			// correction: with 513 bins and height 256, each row averages two bins equally, and at
			// height 1024 each bin spreads over two rows.
			double increment = (double) (nbBins - 1) / height;
			double correction = 1.0 / increment;
			for (int dstIndex = 0; dstIndex < height; ++dstIndex) {
				double toAdd = increment;
				while (toAdd > 0 && intSrc < nbBins) {
					double weight;
					double avail = 1 - fracSrc;
					weight = toAdd > avail ? avail : toAdd;
					dstR[dstIndex] += srcR[intSrc] * weight * correction;
					dstG[dstIndex] += srcG[intSrc] * weight * correction;
					dstB[dstIndex] += srcB[intSrc] * weight * correction;
					fracSrc += weight;
					if (fracSrc >= 1.0) {
						assert fracSrc == 1.0;
						fracSrc = 0;
						intSrc++;
					}
					toAdd -= weight;
				}
			}
		}
		for (int i = 0; i < height; i++) {
			int r = cropRgb((int) (dstR[i] * 255));
			int g = cropRgb((int) (dstG[i] * 255));
			int b = cropRgb((int) (dstB[i] * 255));

			// Packs the channels as 0xRRGGBB to match TYPE_INT_RGB.
			rgb[i] = (r << 16) + (g << 8) + b;
		}
		// The RGB image uses the same circular layout, so the column goes to storage position
		// rotate(x).
		ImageUtils.setPixels(image, rotate(x), 0, 1, height, rgb);
	}

	private static int cropRgb(int value) {
		if (value < 0)
			return 0;
		if (value > 255)
			return 255;
		return value;
	}

	/**
	 * Loops until the volatile image keeps its contents; a new, resized or incompatible image, or
	 * restored contents, make the whole width dirty before the dirty span is copied from the RGB
	 * image in storage coordinates.
	 */
	private VolatileImage lookupImage(AudioChannelDataRange view,
			GraphicsConfiguration gc, int height) {
		VolatileImage image;
		boolean contentsLost;
		do {
			image = imageRef.get();
			int imageStatus = 0;
			if (image != null)
				imageStatus = image.validate(gc);
			if (image == null || image.getWidth() != width
					|| image.getHeight() != height
					|| imageStatus == VolatileImage.IMAGE_INCOMPATIBLE) {
				if (image != null)
					image.flush();
				image = gc.createCompatibleVolatileImage(width, height);
				imageRef = new SoftReference<>(image);
				dirtyImage.markDirty(0, width);
			} else if (imageStatus == VolatileImage.IMAGE_RESTORED) {
				dirtyImage.markDirty(0, width);
			}
			if (dirtyImage.isDirty()) {
				int minX = dirtyImage.startX;
				int maxX = dirtyImage.stopX;
				if (maxX > minX) {
					BufferedImage rgbImage = lookupRgbImage(view, height);
					int cutX = width - offlineOffset;
					Graphics2D g = image.createGraphics();
					AwtTools.setupHighSpeed(g);
					if (cutX > minX && cutX < maxX) {
						blitRange(rgbImage, gc, height, g,
								rotate(minX, false), rotate(cutX, true));
						blitRange(rgbImage, gc, height, g,
								rotate(cutX, false), rotate(maxX, true));
					} else {
						blitRange(rgbImage, gc, height, g,
								rotate(minX, false), rotate(maxX, true));
					}
					g.dispose();
					// The image stage ends up exactly as dirty as the RGB stage it copied from.
					dirtyImage.copyFrom(dirtyRgb);
				}
			}
			contentsLost = image.contentsLost();
			if (contentsLost) {
				dirtyImage.markDirty(0, width);
			}
		} while (contentsLost);
		return image;
	}

	private void blitRange(BufferedImage rgbImage, GraphicsConfiguration gc,
			int height, Graphics2D g, int minDX, int maxDX) {
		assert minDX < maxDX;
		// Source and destination rectangles are identical, because both images share the circular
		// layout.
		g.drawImage(rgbImage, minDX, 0, maxDX, height, minDX, 0, maxDX, height,
				null);

	}

	/**
	 * Columns in [startX, stopX) that are still uncomputed are filled with busyColor, and the rest
	 * are copied from the volatile image, retrying while its contents are lost.
	 */
	public void paint(AudioChannelDataRange view, Graphics2D g, int startX,
			int stopX, int height) {
		AwtTools.setupHighSpeed(g);
		GraphicsConfiguration gc = g.getDeviceConfiguration();
		DirtyArea dirty;
		synchronized (dataLock) {
			dirty = dirtySpectrogram.clone();
		}
		synchronized (paintLock) {
			long clock = System.currentTimeMillis();
			boolean contentsLost;
			do {
				VolatileImage image = lookupImage(view, gc, height);
				if (dirty.isDirty()) {
					int minX = Math.max(dirty.startX, startX);
					int maxX = Math.min(dirty.stopX, stopX);
					/*
					 * We are going to paint at least with busy color.
					 */
					if (maxX > minX) {
						g.setColor(busyColor);
						g.fillRect(minX, 0, maxX - minX, height);
					}
					if (minX > startX) {
						drawCircularImage(g, image, startX, 0, minX, height);
					}
					if (stopX > maxX) {
						drawCircularImage(g, image, maxX, 0, stopX, height);
					}
				} else {
					drawCircularImage(g, image, startX, 0, stopX, height);
				}
				contentsLost = image.contentsLost();
				if (contentsLost) {
					dirtyImage.markDirty(0, width);
				}
			} while (contentsLost);
			long duration = System.currentTimeMillis() - clock;
			updateAvgDuration(duration);
		}
	}

	private void updateAvgDuration(long duration) {
		synchronized (durationLock) {
			if (duration > avgPaintDuration) {
				avgPaintDuration = duration;
			} else {
				avgPaintDuration = (avgPaintDuration + duration) / 2;
			}
		}
	}

	/**
	 * Converts a screen range to storage columns and splits it where storage wraps. With width 100
	 * and offset 30, cx is 70, so screen 50 to 90 draws storage 80 to 100 at 50 to 70, then
	 * storage 0 to 20 at 70 to 90.
	 */
	private void drawCircularImage(Graphics2D g, Image image, int sx, int sy,
			int ex, int ey) {
		int cx = width - offlineOffset;
		if (cx > sx && cx < ex) {
			g.drawImage(image, sx, sy, cx, ey, rotate(sx, false), sy,
					rotate(cx, true), ey, null);
			g.drawImage(image, cx, sy, ex, ey, rotate(cx, false), sy,
					rotate(ex, true), ey, null);
		} else {
			g.drawImage(image, sx, sy, ex, ey, rotate(sx, false), sy,
					rotate(ex, true), ey, null);
		}
	}

	public long getAvgLastPaintDuration() {
		synchronized (durationLock) {
			return avgPaintDuration;
		}
	}

	/**
	 * Row-to-bin mapping depends on height and zoom, so both images and the scale cache are
	 * dropped and every column is marked dirty for recomputation.
	 */
	public boolean verticalChange(boolean heightOnly) {
		synchronized (paintLock) {
			synchronized (dataLock) {
				VolatileImage image = imageRef.get();
				if (image != null)
					image.flush();
				imageRef.clear();
				BufferedImage unscaled = rgbImageRef.get();
				if (unscaled != null)
					unscaled.flush();
				rgbImageRef.clear();
				Arrays.fill(lookupCache, Float.NaN);
				markDirty(0, getWidth());
			}
		}
		return true;
	}

	/**
	 * Flushes whichever images are still referenced.
	 */
	public void dispose() {
		BufferedImage unscaled = rgbImageRef.get();
		if (unscaled != null)
			unscaled.flush();
		VolatileImage image = imageRef.get();
		if (image != null)
			image.flush();
	}

	@Override
	protected void finalize() throws Throwable {
		dispose();
	}
}
