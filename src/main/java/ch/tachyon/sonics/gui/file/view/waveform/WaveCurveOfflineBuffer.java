/*
 * Holds one channel's waveform at zooms of one or more pixels per sample. It keeps two per-column
 * arrays: a sinc-resampled curve and the raw sample values placed as dots at their pixel
 * positions. refresh() fills both from the channel under the object lock, starting the shared
 * AudioChannelSource a few samples early to prime the resampler. paint() then draws the curve as
 * polylines, coloured differently outside -1..1, and overlays bullet images for the dots when the
 * zoom is large enough. markDirty() resets ranges to NaN, while scroll() and verticalChange()
 * always return false.
 */
package ch.tachyon.sonics.gui.file.view.waveform;

import ch.tachyon.sonics.data.audio.AudioChannel;
import ch.tachyon.sonics.gui.file.view.AudioChannelDataRange;
import ch.tachyon.sonics.gui.file.view.IChannelOfflineDataBuffer;
import ch.tachyon.sonics.gui.file.view.IRefreshObserver;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Transparency;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.Arrays;

import org.welrano.common.dsp.resample.FastSincResampler;
import org.welrano.common.dsp.resample.IResampler;
import org.welrano.common.dsp.resample.ZeroLatencyResampleWrapper;
import org.welrano.common.gui.AwtTools;
import org.welrano.common.gui.IconLoader;

public class WaveCurveOfflineBuffer implements IChannelOfflineDataBuffer {

    private static final int SINC_UPSAMPLE_FACTOR = 1024;

    /**
     * Also used as the prefetch length and reported by getSmearAmount().
     */
    private static final int SINC_NB_ZERO_CROSS = 40;

    private static final float SINC_KAISER_FACTOR = 80f;

    private static final int BUFFER_SIZE = 1024 * 4;

    /**
     * Samples read before the visible start to prime the resampler.
     */
    private static final int NB_PREFETCH_SAMPLES = SINC_NB_ZERO_CROSS;

    /**
     * Shared with WaveFormOfflineBuffer to shade the region beyond the -1..1 range.
     */
    private static final Color clipAreaColor = WaveFormOfflineBuffer.clipAreaColor;
    private static final Color curveColor = new Color(0.28f, 0.145f, 1.0f);
    private static final Color clippedColor = new Color(1.0f, 0.145f, 0.28f);

    private final int width;
    private final float[] curve;
    private final float[] buffer;
    /**
     * NaN marks a column where no sample was placed.
     */
    private final float[] dots;
    /**
     * Receives and discards the resampler output that covers the prefetched samples; it is
     * reallocated only when its size changes.
     */
    private float[] preFetch;

    private final AudioChannelSource source = new AudioChannelSource();
    private IResampler resampler;
    private double resampleRatio = Double.NaN;
    private BufferedImage bullet, clippedBullet;

    public WaveCurveOfflineBuffer(int width) {
        this.width = width;
        this.curve = new float[width];
        this.buffer = new float[width];
        this.dots = new float[width];
    }

    public int getWidth() {
        return width;
    }

    public long getSmearAmount() {
        return SINC_NB_ZERO_CROSS;
    }

    public float getValue(int x) {
        return curve[x];
    }

    /**
     * @return the dot value at x pos (can return NaN)
     */
    public float getDot(int x) {
        return this.dots[x];
    }

    public synchronized void markDirty(int startX, int stopX) {
        Arrays.fill(curve, startX, stopX, Float.NaN);
        Arrays.fill(dots, startX, stopX, Float.NaN);
    }

    public synchronized boolean scroll(int deltaX) {
        return false;
    }

    public synchronized boolean verticalChange(boolean heightOnly) {
        return false;
    }

    private IResampler getResampler(double zoom) {
        // The resampler is rebuilt only when the zoom changes, but it is reset on every call so
        // each refresh starts from a fresh state.
        if (resampler == null || zoom != resampleRatio) {
            resampler = new FastSincResampler(source, zoom, SINC_UPSAMPLE_FACTOR, SINC_NB_ZERO_CROSS, SINC_KAISER_FACTOR, 0, BUFFER_SIZE);
            resampler = new ZeroLatencyResampleWrapper(resampler, zoom);
            resampleRatio = zoom;
        }
        resampler.reset();
        return resampler;
    }

    private void ensurePreFetchExactSize(int size) {
        if (preFetch == null || preFetch.length != size) {
            preFetch = new float[size];
        }
    }

    double getCurrentZoom() {
        return resampleRatio;
    }

    public void refresh(AudioChannel data, AudioChannelDataRange view, int startX, int stopX, long fileStartPos, double reduction, int height, IRefreshObserver observer)
        throws IOException {

        // Pixels per sample; a reduction of 0.25 gives zoom 4, and only zooms of at least 1 are
        // accepted.
        double zoom = 1 / reduction;

        if (zoom < 1) {
            throw new IllegalArgumentException("Zoom must be positive");
        }

        double halfSampleWidth = zoom / 2d;
        IResampler resampler = getResampler(zoom);

        // Output samples produced by the 40 prefetched input samples, shifted by half a sample
        // width. At zoom 4 this is (int)(160 + 0.5 - 2) = 158, and at zoom 1 it is 40.
        int outputPrefetch = (int) ((NB_PREFETCH_SAMPLES * zoom) + 0.5 - halfSampleWidth);
        ensurePreFetchExactSize(outputPrefetch);

        source.setChannel(data);
        // Starts 40 samples before the visible start; negative positions are served as silence by
        // the source.
        source.setStartPos(fileStartPos - NB_PREFETCH_SAMPLES);
        source.reset();

        synchronized (this) {
            // The prefetch output must be pulled first so that the curve begins aligned with
            // fileStartPos.
            resampler.resample(preFetch);
            resampler.resample(curve);

            // Samples spanning the width; 800 pixels at zoom 4 gives 201.
            int fileRange = (int) (width / zoom) + 1;
            // Fewer than fileRange samples may come back near the end of the data, and only the
            // first amount entries are used.
            int amount = data.read(fileStartPos, buffer, 0, fileRange);

            int x;
            int fileOffset = 0;
            // Sample i is placed at the rounded centre of its span, i*zoom + zoom/2. At zoom 4,
            // sample 0 lands on x 2 and sample 1 on x 6. Columns in between are not written and
            // keep their earlier values, such as NaN from markDirty().
            for (x = (int) (fileOffset * zoom + 0.5 + halfSampleWidth); x < width; x = (int) (fileOffset * zoom + 0.5 + halfSampleWidth)) {
                if (x >= 0 && fileOffset < amount) {
                    dots[x] = buffer[fileOffset];
                }
                fileOffset++;
            }
        }
    }

    private Image getBulletImage(Graphics2D g, int size) {

        if (bullet == null || bullet.getWidth() != size || bullet.getHeight() != size) {
            Image image = IconLoader.getImage(WaveCurveOfflineBuffer.class, "bullet-blue.png", size);
            bullet = g.getDeviceConfiguration().createCompatibleImage(size, size, Transparency.TRANSLUCENT);
            Graphics gb = bullet.createGraphics();
            gb.drawImage(image, 0, 0, null);
            gb.dispose();
        }

        return bullet;
    }

    private Image getClippedBulletImage(Graphics2D g, int size) {

        if (clippedBullet == null || clippedBullet.getWidth() != size || clippedBullet.getHeight() != size) {
            Image image = IconLoader.getImage(WaveCurveOfflineBuffer.class, "bullet-red.png", size);
            clippedBullet = g.getDeviceConfiguration().createCompatibleImage(size, size, Transparency.TRANSLUCENT);
            Graphics gb = clippedBullet.createGraphics();
            gb.drawImage(image, 0, 0, null);
            gb.dispose();
        }

        return clippedBullet;
    }

    public synchronized void paint(AudioChannelDataRange view, Graphics2D g, int startX, int stopX, int height) {
        // Dot sizes below 3 hide the dots, sizes 3 and 4 are raised to 5, and larger sizes are
        // capped at 31.
        int minDotSize = 3;
        int minDrawnDotSize = 5;
        int maxDotSize = 31;
        double zoom = getCurrentZoom();
        // Works on a copy so the transform, stroke and colour do not leak to the caller; the copy
        // is disposed at the end.
        g = (Graphics2D) g.create();

        // Flip
        AffineTransform trx = new AffineTransform();
        // Flips the axis so y grows upward, with the view floor at the bottom.
        trx.translate(0, height);
        trx.scale(1, -1);
        g.transform(trx);

        float floor = view.getVerticalFloor();
        float ceil = view.getVerticalCeil();

        // Shades from the bottom up to the -1 level when the view extends below it.
        if (floor < -1) {
            int yf = scaleVertical(view, -1, height);
            g.setColor(clipAreaColor);
            g.fillRect(0, 0, width, yf);
        }

        if (ceil > 1) {
            int yc = scaleVertical(view, 1, height);
            g.setColor(clipAreaColor);
            g.fillRect(0, yc, width, height - yc);
        }

        AwtTools.setupHighQuality(g);

        g.setColor(curveColor);

        // Stroke width follows the zoom but never exceeds 2.
        g.setStroke(new BasicStroke((float) Math.min(zoom, 2)));

        // Half the zoom, limited by the height; zoom 8 gives 4, later raised to 5, while zoom 4
        // gives 2 and no dots.
        int dotSize = (int) (Math.min(zoom, height) * 0.5);

        // Clamp to the largest dot size
        if (dotSize > maxDotSize) {
            dotSize = maxDotSize;
        }

        Image dotImage = null, clippedDotImage = null;
        if (dotSize >= minDotSize) {
            dotSize = Math.max(dotSize, minDrawnDotSize);
            dotImage = getBulletImage(g, dotSize);
            clippedDotImage = getClippedBulletImage(g, dotSize);
        }

        double dotCenter = (dotSize + 1) / 2.0;
        AffineTransform dotLocation = new AffineTransform();

        int[] xPts = new int[width];
        int[] yPts = new int[width];
        boolean clipped = false;
        int count = 0;
        // Points accumulate into one polyline until the clip state changes. On entering a clipped
        // run, the normal segment is extended to the first clipped point and drawn. On leaving
        // one, the clipped segment is drawn and its last point seeds the next segment so the line
        // stays joined.
        for (int x = 0; x < width; ++x) {
            float value = getValue(x);
            // A NaN value compares false both ways, so it counts as unclipped, and scaleVertical()
            // casts it to y 0.
            boolean valueClipped = (value < -1 || value > 1);
            int y = scaleVertical(view, value, height);
            if (valueClipped != clipped) {
                if (valueClipped) {
                    // Draw the segment up to the clipping point
                    xPts[count] = x;
                    yPts[count] = y;
                    g.drawPolyline(xPts, yPts, count + 1);
                    count = 0;
                    clipped = true;

                    // Change color
                    g.setColor(clippedColor);
                }
                else {
                    // count is at least 1 here, because the clipped run stored its first point
                    // after count was reset to 0.
                    g.drawPolyline(xPts, yPts, count);
                    xPts[0] = xPts[count - 1];
                    yPts[0] = yPts[count - 1];
                    count = 1;
                    clipped = false;

                    // Change color
                    g.setColor(curveColor);
                }
            }
            xPts[count] = x;
            yPts[count] = y;
            ++count;
        }
        g.drawPolyline(xPts, yPts, count);

        // Dots are drawn after the curve so they sit on top of it.
        AwtTools.setupHighSpeed(g);
        for (int x = 0; x < width; ++x) {

            // Dots
            if (dotSize >= minDotSize) {
                float dotValue = getDot(x);
                if (!Float.isNaN(dotValue)) {
                    float y = scaleVerticalF(view, dotValue, height);
                    dotLocation.setToIdentity();
                    // Centres the bullet image on the dot's column and height.
                    dotLocation.translate(x - dotCenter + 1, y - dotCenter);
                    if (dotValue >= -1 && dotValue <= 1) {
                        g.drawImage(dotImage, dotLocation, null);
                    }
                    else {
                        g.drawImage(clippedDotImage, dotLocation, null);
                    }
                }
            }
        }

        g.dispose();
    }

    private int scaleVertical(AudioChannelDataRange view, float value, int height) {
        float floor = view.getVerticalFloor();
        float ceil = view.getVerticalCeil();

        float vertSpan = ceil - floor;
        // Maps floor to 0 and ceil to height, rounded. With floor -1.5, ceil 1.5 and height 300, a
        // value of 1 gives 250.
        int result = (int) (((value - floor) * height / vertSpan) + 0.5f);
        return result;
    }

    private float scaleVerticalF(AudioChannelDataRange view, float value, int height) {
        float floor = view.getVerticalFloor();
        float ceil = view.getVerticalCeil();

        float vertSpan = ceil - floor;
        // Keeps the fraction so bullet images can be placed at sub-pixel heights.
        float result = (((value - floor) * height / vertSpan) + 0.5f);
        return result;
    }

    /**
     * Releases the resources of the cached bullet images; finalize() also calls this.
     */
    public void dispose() {
        if (bullet != null) {
            bullet.flush();
        }
        if (clippedBullet != null) {
            clippedBullet.flush();
        }
    }

    @Override
    protected void finalize() throws Throwable {
        dispose();
    }
}
