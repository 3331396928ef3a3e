/*
 * Keeps a horizontally scrolling offscreen image of one audio channel's waveform, plus the
 * per-pixel-column peak minimum, peak maximum and RMS loudness behind it. refresh fills the column
 * arrays from the channel's statistics, markDirty resets columns to NaN, and paint redraws the
 * dirty columns into a VolatileImage and then copies that image to the screen. The arrays and the
 * image are ring buffers: scroll only moves offlineOffset, and rotate maps screen columns to
 * buffer columns. Columns are drawn by copying one-pixel strips from a cached gradients image.
 * Shared state is guarded by the instance lock, except that refresh calls its observer outside it.
 */
package ch.tachyon.sonics.gui.file.view.waveform;

import ch.tachyon.sonics.data.audio.AudioChannel;
import ch.tachyon.sonics.data.stats.AudioStatistics;
import ch.tachyon.sonics.gui.file.view.AudioChannelDataRange;
import ch.tachyon.sonics.gui.file.view.DirtyArea;
import ch.tachyon.sonics.gui.file.view.IChannelOfflineDataBuffer;
import ch.tachyon.sonics.gui.file.view.IRefreshObserver;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.Image;
import java.awt.Paint;
import java.awt.Transparency;
import java.awt.image.BufferedImage;
import java.awt.image.VolatileImage;
import java.io.IOException;
import java.lang.ref.SoftReference;
import java.util.Arrays;

import org.welrano.common.gui.AwtTools;

/**
 * Holds one entry per screen pixel column; NaN in the arrays means the column still has to be
 * computed, and a loudness of -1 means the column lies beyond the end of the audio.
 */
public class WaveFormOfflineBuffer implements IChannelOfflineDataBuffer {
    private static final int BUSY_DELAY = 300; // (ms) delay before the busy color is shown
    private static final int BORDER_SIZE = 1; // width of the left border column in the gradients image
    private static final Color minMaxColor = new Color(0.3f, 0.1f, 0.7f);
    private static final Color minMaxColorL = new Color(0.28f, 0.145f, 1.0f);
    private static final Color minMaxColorB = new Color(0.1f, 0f, 0f);
    private static final Color minMaxColorM = new Color(0.2f, 0.1f, 0.8f);
    private static final Color clippedColor = new Color(0.6f, 0.1f, 0.3f);
    private static final Color clippedColorL = new Color(0.9f, 0.145f, 0.28f);
    private static final Color clippedColorM = new Color(0.7f, 0.1f, 0.2f);
    private static final Color loudnessColor = new Color(0.2f, 0.75f, 0.65f);
    private static final Color loudnessColorL = new Color(0.23f, 0.8f, 0.8f);
    private static final Color loudnessColorM = new Color(0.2f, 0.7f, 0.7f);
    static final Color clipAreaColor = new Color(0.25f, 0.25f, 0.25f);

    // Gradients image coordinates
    private static final int XPL = 0;
    private static final int XP = XPL + 1;
    private static final int XLL = XP + 1;
    private static final int XL = XLL + 1;
    private static final int XB = XL + 1;
    private static final int XZ = XB + 1;
    private static final int XPB = XZ + 1;
    private static final int XCL = XPB + 1;
    private static final int XC = XCL + 1;
    private static final int GW = XC + 1;

    private final int width;
    private final float peakMins[];
    private final float peakMaxs[];
    private final float loudness[];
    private final Color busyColor;
    private final Color backgroundColor;

    /**
     * Both images are held softly, so they can be collected under memory pressure;
     * getGradientsImage and prepareOffscreenImage rebuild them when get() returns null.
     */
    private SoftReference<BufferedImage> gradientsRef;
    private SoftReference<VolatileImage> imageRef;
    private final DirtyArea dirtyArea = new DirtyArea();

    private int offlineOffset; // rotation of the offscreen image and data arrays relative to screen coordinates
    /**
     * Time the offscreen image was first left with dirty columns, or -1 when none remain; refresh
     * compares it with BUSY_DELAY to decide when to switch to the busy color.
     */
    private long firstBusyTime = -1;
    private boolean paintBusy = false;

    public WaveFormOfflineBuffer(int width, Color backgroundColor, Color busyColor) {
        this.width = width;
        peakMins = new float[width];
        peakMaxs = new float[width];
        loudness = new float[width];
        this.backgroundColor = backgroundColor;
        this.busyColor = busyColor;
        offlineOffset = 0;
    }

    public int getWidth() {
        return width;
    }

    @Override
    public long getSmearAmount() {
        return 0;
    }

    /**
     * With hiBound false, maps a screen column to its buffer index in [0, width), accepting x down
     * to -width. With hiBound true, it maps an exclusive end bound and yields width instead of 0
     * where the range ends exactly at the buffer end. Example with width 100 and offset 30: x 70
     * gives 100, so a fill or blit ending there reaches the last column; x 80 gives 10.
     */
    private int rotate(int x, boolean hiBound) {
        if (hiBound) {
            while (x < 0)
                x += width;
            x += offlineOffset;
            if (x > width)
                x %= width;
            return x;
        } else {
            x = (x + offlineOffset + width) % width;
            return x;
        }
    }

    private int rotate(int x) {
        return rotate(x, false);
    }

    @Override
    public synchronized void markDirty(int startX, int stopX) {
        dirtyArea.markDirty(startX, stopX);
        // cutX is the screen column that lands on buffer index 0. A range crossing it must be
        // split, because Arrays.fill needs from <= to. Example with width 100, offset 30, range
        // 60..80: fill 90..100, then 0..10.
        int cutX = width - offlineOffset;
        int dsx, dex;
        if (cutX > startX && cutX < stopX) {
            dsx = rotate(startX, false);
            dex = rotate(cutX, true);
            Arrays.fill(peakMins, dsx, dex, Float.NaN);
            Arrays.fill(peakMaxs, dsx, dex, Float.NaN);
            Arrays.fill(loudness, dsx, dex, Float.NaN);
            dsx = rotate(cutX, false);
            dex = rotate(stopX, true);
            Arrays.fill(peakMins, dsx, dex, Float.NaN);
            Arrays.fill(peakMaxs, dsx, dex, Float.NaN);
            Arrays.fill(loudness, dsx, dex, Float.NaN);
        } else {
            dsx = rotate(startX, false);
            dex = rotate(stopX, true);
            Arrays.fill(peakMins, dsx, dex, Float.NaN);
            Arrays.fill(peakMaxs, dsx, dex, Float.NaN);
            Arrays.fill(loudness, dsx, dex, Float.NaN);
        }
    }

    @Override
    public synchronized boolean scroll(int deltaX) {
        // A scroll of a full width or more leaves no old column visible, so everything is
        // invalidated and false is returned.
        if (Math.abs(deltaX) >= width) {
            markDirty(0, width);
            return false;
        }
        VolatileImage image = null;
        if (imageRef != null) {
            image = imageRef.get();
        }
        // The old pixels can only be reused if the offscreen image still exists with intact
        // contents. Example with width 100, offset 0 and deltaX 10: offset becomes 90, so screen
        // column 0 now reads buffer column 90.
        if (image != null && !image.contentsLost()) {
            offlineOffset = (offlineOffset + width - deltaX) % width;
            assert offlineOffset >= 0 && offlineOffset < width;
            dirtyArea.scroll(deltaX, width);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Flushes and drops both cached images, so that the next paint recreates them, and the
     * gradients, at the new height.
     */
    @Override
    public synchronized boolean verticalChange(boolean heightOnly) {
        dispose();
        imageRef = null;
        gradientsRef = null;
        return false;
    }

    @Override
    public void refresh(AudioChannel data, AudioChannelDataRange view, int startX, int stopX,
            long fileStartPos, double reduction, int height, IRefreshObserver observer) throws IOException {
        long dataLength = data.getLength();
        // reduction is samples per pixel column. Example with fileStartPos 1000, reduction 2.5 and
        // x 3: samples 1007 to 1010, three samples.
        for (int x = startX; x < stopX; ++x) {
            long startPos = fileStartPos + (long) (x * reduction);
            if (startPos < 0) startPos = 0;
            if (startPos < dataLength) {
                long stopPos = fileStartPos + (long) ((x + 1) * reduction);
                if (stopPos > dataLength) {
                    stopPos = dataLength;
                }
                if (stopPos > startPos) { // multiple samples
                    // The lock is taken per column rather than around the loop, so paint can show
                    // columns while the rest are still being computed.
                    synchronized (this) {
                        int dx = rotate(x), dxm1 = rotate(x - 1);
                        AudioStatistics stats = data.getStatistics(data, startPos, stopPos - startPos);
                        peakMins[dx] = stats.getMin();
                        peakMaxs[dx] = stats.getMax();
                        loudness[dx] = (float) Math.sqrt(stats.getSqAvg());
                        // If this column lies entirely above or below the previous one, its range
                        // is stretched to touch the previous column, so that steep slopes draw as
                        // a continuous line instead of separate dashes.
                        if (x > 0) {
                            // Connect with a vertical line
                            if (peakMins[dx] > peakMaxs[dxm1]) {
                                peakMins[dx] = peakMaxs[dxm1];
                            }
                            if (peakMaxs[dx] < peakMins[dxm1]) {
                                peakMaxs[dx] = peakMins[dxm1];
                            }
                        }
                    }
                    boolean repaintDirty = false;
                    synchronized (this) {
                        // Fires only once per busy period: the first column computed after
                        // BUSY_DELAY has passed since paint saw leftover dirty columns tells the
                        // observer to repaint the dirty area, so the busy strips get drawn.
                        if (firstBusyTime >= 0 && !paintBusy && System.currentTimeMillis() > firstBusyTime + BUSY_DELAY) {
                            // over the limit, triggers busy status
                            repaintDirty = true;
                            paintBusy = true;
                        }
                    }
                    // The observer is called outside the lock; a false return stops the refresh,
                    // leaving the remaining columns as they were.
                    boolean cont = observer.refreshed(this, x, startPos, repaintDirty);
                    if (!cont) return;
                } else { // no samples
                    synchronized (this) {
                        int dx = rotate(x), dxm1 = rotate(x - 1);
                        // Repeat last sample
                        peakMins[dx] = x <= 0 ? 0.0f : peakMins[dxm1];
                        peakMaxs[dx] = x <= 0 ? 0.0f : peakMaxs[dxm1];
                        loudness[dx] = x <= 0 ? 0.0f : loudness[dxm1];
                    }
                }
            } else { // beyond audio bounds
                synchronized (this) {
                    int dx = rotate(x);
                    peakMins[dx] = 0.0f;
                    peakMaxs[dx] = 0.0f;
                    loudness[dx] = -1.0f; // negative loudness indicates "beyond audio length"
                }
            }
        }
    }

    /**
     * Returns the cached strip image, and rebuilds it only when it was collected or the height
     * changed, since the gradients are laid out for the full height. Each strip is shaded from
     * edge color at top and bottom to a middle color at the center, so a column copied at the same
     * rows gets its shade from its absolute screen position.
     */
    private BufferedImage getGradientsImage(int height, GraphicsConfiguration gc) {
        BufferedImage result = gradientsRef == null ? null : gradientsRef.get();
        if (result == null || result.getHeight() != height) {
            if (result != null) result.flush();
            // Draw into a temporary ARGB image first
            BufferedImage temp = new BufferedImage(GW, height, BufferedImage.TYPE_INT_ARGB);
            Graphics2D g = temp.createGraphics();
            AwtTools.setupHighSpeed(g);
            int mid = height / 2;
            int q1 = height / 4;
            int q3 = height * 3 / 4;
            // Min/max: left border color and vertical gradient
            g.setColor(minMaxColorL);
            g.fillRect(0, 0, BORDER_SIZE, height);
            Paint paint = new GradientPaint(1, 0, minMaxColor, 1, mid, minMaxColorM);
            g.setPaint(paint);
            g.fillRect(BORDER_SIZE, 0, 1, height / 2);
            paint = new GradientPaint(1, mid, minMaxColorM, 1, height, minMaxColor);
            g.setPaint(paint);
            g.fillRect(BORDER_SIZE, mid, 1, height / 2);

            // Left border color and gradient for loudness
            g.setColor(loudnessColorL);
            g.fillRect(XLL, 0, 1, height);
            g.setColor(loudnessColor);
            g.fillRect(XL, 0, 1, height);
            paint = new GradientPaint(XL, q1, loudnessColor, XL, mid, loudnessColorM);
            g.setPaint(paint);
            // Loudness is solid between the edges and the quarter lines and shaded only between
            // the quarters and the middle, because RMS values stay near the center.
            g.fillRect(XL, q1, 1, mid - q1);
            paint = new GradientPaint(XL, mid, loudnessColorM, XL, q3, loudnessColor);
            g.setPaint(paint);
            g.fillRect(XL, mid, 1, q3 - mid);

            g.setColor(busyColor);
            g.fillRect(XB, 0, 1, height); // busy color

            g.setColor(backgroundColor);
            g.fillRect(XZ, 0, 1, height); // background, used beyond the audio length

            // Clipped
            g.setColor(minMaxColorB);
            g.fillRect(XPB, 0, 1, height);

            g.setColor(clippedColorL);
            g.fillRect(XPB + BORDER_SIZE, 0, 1, height);
            paint = new GradientPaint(1, 0, clippedColor, 1, mid, clippedColorM);
            g.setPaint(paint);
            g.fillRect(GW - 1, 0, 1, height / 2);
            paint = new GradientPaint(1, mid, clippedColorM, 1, height, clippedColor);
            g.setPaint(paint);
            g.fillRect(GW - 1, mid, 1, height / 2);

            g.dispose();
            // Copy into an image compatible with the current graphics configuration
            result = gc.createCompatibleImage(GW, height, Transparency.TRANSLUCENT);
            g = result.createGraphics();
            g.drawImage(temp, 0, 0, null);
            g.dispose();
            gradientsRef = new SoftReference<>(result);
        }
        return result;
    }

    @Override
    public synchronized void paint(AudioChannelDataRange view, Graphics2D gp, int startX, int stopX, int height) {
        AwtTools.setupHighSpeed(gp);
        boolean contentLost;
        do {
            // The offscreen image is brought up to date for the requested range only, but the
            // whole image is blitted afterwards, which is why startX and stopX are overwritten
            // just below.
            VolatileImage image = prepareOffscreenImage(view, gp.getDeviceConfiguration(), startX, stopX, height);
            startX = 0;
            stopX = width;
            int cutX = width - offlineOffset;
            // When the offset is non-zero, the image is copied in two pieces. Example with width
            // 100 and offset 30: screen 0..70 comes from image 30..100, and screen 70..100 from
            // image 0..30. With offset 0, cutX equals width, and a single copy ending at
            // rotate(width, true) = width is used.
            if (cutX > startX && cutX < stopX) {
                assert width == rotate(cutX, true);
                gp.drawImage(image, startX, 0, cutX, height, rotate(startX, false), 0, width, height, null);
                assert rotate(cutX, false) == 0;
                gp.drawImage(image, cutX, 0, stopX, height, 0, 0, rotate(stopX, true), height, null);
            } else {
                assert rotate(stopX, true) > rotate(startX, false);
                gp.drawImage(image, startX, 0, stopX, height, rotate(startX, false), 0, rotate(stopX, true), height, null);
            }
            // A VolatileImage can lose its contents while it is being drawn; in that case the
            // whole buffer is invalidated and the loop redraws it.
            contentLost = image.contentsLost();
            if (contentLost) {
                dirtyArea.markDirty(0, width);
            }
        } while (contentLost);
    }

    private VolatileImage prepareOffscreenImage(AudioChannelDataRange view, GraphicsConfiguration gc, int startX, int stopX, int height) {
        boolean contentLost;
        VolatileImage image;
        do {
            image = imageRef == null ? null : imageRef.get();
            int imageStatus = 0;
            if (image != null) {
                // validate reports whether the image is intact, was restored with lost pixels, or
                // no longer fits this graphics configuration.
                imageStatus = image.validate(gc);
            }
            if (image == null || image.getWidth() != width
                    || image.getHeight() != height || imageStatus == VolatileImage.IMAGE_INCOMPATIBLE) {
                if (image != null) {
                    image.flush();
                }
                dirtyArea.markDirty(0, width);
                // A new image has undefined pixels, so it is filled with opaque black and every
                // column is marked dirty.
                image = gc.createCompatibleVolatileImage(width, height, Transparency.TRANSLUCENT);
                // Clear the new image
                Graphics2D g1 = image.createGraphics();
                g1.setColor(new Color(0, 0, 0));
                g1.fillRect(0, 0, width, height);
                g1.dispose();
                imageRef = new SoftReference<>(image);
            } else if (imageStatus == VolatileImage.IMAGE_RESTORED) {
                // The image was restored, so regenerate it
                dirtyArea.markDirty(0, width);
            }
            if (dirtyArea.isDirty()) {
                BufferedImage gradients = getGradientsImage(height, gc);
                Graphics2D g = image.createGraphics();
                AwtTools.setupHighSpeed(g);

                // The Src composite is needed here so the transparent color replaces the old
                // pixels instead of blending over them; the erased span is the intersection with
                // the dirty range, split at the wrap point like in markDirty.
                if (dirtyArea.contains(startX, stopX)) {
                    // erase only dirty zone
                    g.setColor(new Color(0, 0, 0, 0));
                    g.setComposite(AlphaComposite.Src);
                    int sx = Math.max(startX, dirtyArea.startX);
                    int ex = Math.min(stopX, dirtyArea.stopX);
                    int cutX = width - offlineOffset;
                    // clear on both sides of the wrap point if needed
                    if (cutX > sx && cutX < ex) {
                        g.fillRect(rotate(sx), 0, cutX - sx, height);
                        g.fillRect(rotate(cutX), 0, ex - cutX, height);
                    } else {
                        g.fillRect(rotate(sx), 0, ex - sx, height);
                    }
                }

                g.setComposite(AlphaComposite.SrcOver);
                // need to paint clip areas
                float floor = view.getVerticalFloor(), ceil = view.getVerticalCeil();
                int yf, yc;
                // When the view extends beyond full scale, the area past -1 or +1 is shaded across
                // the whole width, under the waveform that is drawn next.
                if (floor < -1.0f) {
                    yf = scaleVertical(view, -1.0f, height);
                    g.setColor(clipAreaColor);
                    g.fillRect(0, height - yf, width, yf);
                }
                if (ceil > 1.0f) {
                    yc = scaleVertical(view, 1.0f, height);
                    g.setColor(clipAreaColor);
                    g.fillRect(0, 0, width, height - yc);
                }
                // draw data
                for (int x = startX; x < stopX; ++x) {
                    if (dirtyArea.contains(x)) {
                        int dx = rotate(x);
                        // normal colors if not clipped, clipped colors otherwise
                        if (peakMins[dx] >= -1.0f && peakMaxs[dx] <= 1.0f) {
                            paintMinMaxColumn(view, g, gradients, XPB, dx, height, 1);
                            paintMinMaxColumn(view, g, gradients, XPL, dx, height, 0);
                            paintMinMaxColumn(view, g, gradients, XP, dx, height, -1);
                        } else {
                            paintMinMaxColumn(view, g, gradients, XPB, dx, height, 1);
                            paintMinMaxColumn(view, g, gradients, XCL, dx, height, 0);
                            paintMinMaxColumn(view, g, gradients, XC, dx, height, -1);
                        }
                    }
                }
                // draw loudness
                for (int x = startX; x < stopX; ++x) {
                    if (dirtyArea.contains(x)) {
                        paintLoudnessColumn(view, g, gradients, XLL, rotate(x), height, 0);
                        paintLoudnessColumn(view, g, gradients, XL, rotate(x), height, -1);
                    }
                }
                // This pass visits every column in the range, dirty or not. A column becomes clean
                // only once its data exists, so uncomputed NaN columns stay dirty and get the busy
                // strip after the delay; negative loudness gets the background strip.
                for (int x = startX; x < stopX; ++x) {
                    int dx = rotate(x);
                    float loudness = this.loudness[dx];
                    if (Float.isNaN(loudness)) {
                        if (paintBusy) {
                            dirtyArea.markDirty(x, x + 1); // still busy, so this area is still dirty
                            g.drawImage(gradients, dx, 0, dx + 1, height, XB, 0, XB + 1, height, null);
                        }
                    } else if (loudness < 0) {
                        g.drawImage(gradients, dx, 0, dx + 1, height, XZ, 0, XZ + 1, height, null);
                        dirtyArea.markClean(x);
                    } else {
                        dirtyArea.markClean(x);
                    }
                }
                // Resets the busy state once every column is clean; otherwise it starts the busy
                // timer only once, so the delay counts from when columns were first left dirty.
                if (!dirtyArea.isDirty()) {
                    firstBusyTime = -1;
                    paintBusy = false;
                } else if (firstBusyTime < 0) {
                    firstBusyTime = System.currentTimeMillis();
                }
                g.dispose();
            }
            contentLost = image.contentsLost();
            if (contentLost) {
                dirtyArea.markDirty(0, width);
            }
        } while (contentLost);
        return image;
    }

    /**
     * scaleVertical gives bottom-up pixel rows, and grow widens (positive) or shrinks (negative)
     * the span. Example with height 100, floor -1, ceil 1, peaks -0.5 and 0.5 and grow 1: rows 24
     * to 76, flipped to 76 and 24, copying source rows 24..77. With grow -1 and equal peaks, maxY
     * < minY, so nothing is drawn.
     */
    private void paintMinMaxColumn(AudioChannelDataRange view, Graphics2D g, Image gradients, int gx, int dx, int height, int grow) {
        int minY, maxY;
        float peakMin = peakMins[dx];
        float peakMax = peakMaxs[dx];
        if (Float.isNaN(peakMin)) {
            return;
        }
        // grow the column by the given amount on both ends
        minY = scaleVertical(view, peakMin, height) - grow;
        maxY = scaleVertical(view, peakMax, height) + grow;
        if (maxY >= minY) {
            // swap 0 to top, as in Swing coordinates
            minY = swapVert(minY, height);
            maxY = swapVert(maxY, height);
            g.drawImage(gradients, dx, maxY, dx + 1, minY + 1, gx, maxY, gx + 1, minY + 1, null);
        }
    }

    private void paintLoudnessColumn(AudioChannelDataRange view, Graphics2D g, Image gradients, int gx, int dx, int height, int grow) {
        float loudness = this.loudness[dx];
        if (Float.isNaN(loudness)) {
            return;
        }
        float peakMin = peakMins[dx];
        float peakMax = peakMaxs[dx];
        int minL, maxL;
        // determine coordinates of loudness
        minL = scaleVertical(view, -loudness, height) - grow;
        maxL = scaleVertical(view, loudness, height) + grow;
        // dont draw loudness if it has no height
        if (maxL >= minL && loudness != 0.0f) {
            // Example with height 100, view -1..1, loudness 0.5 and peaks -0.3..0.6: the loudness
            // span 25..75 is cut to 36..79, so it stays one pixel inside the peak border.
            if (-loudness < peakMin || loudness > peakMax) {
                // crop loudness so it does not exceed the peak data, keeping 1 pixel off the peak border
                int minY = scaleVertical(view, peakMin, height) + 1;
                int maxY = scaleVertical(view, peakMax, height) - 1;
                minL = Math.max(minL, minY);
                maxL = Math.min(maxL, maxY);
            }
            // paint only if there is still something left after cropping
            if (maxL >= minL) {
                // swap 0 to top, as in Swing coordinates
                minL = swapVert(minL, height);
                maxL = swapVert(maxL, height);
                g.drawImage(gradients, dx, maxL, dx + 1, minL + 1, gx, maxL, gx + 1, minL + 1, null);
            }
        }
    }

    /**
     * Maps a sample value to a bottom-up pixel row, rounded by adding 0.5 and clamped to
     * 0..height. Example with view -1..1, height 200 and value 0.25: 1.25 * 200 / 2 = 125.
     */
    private int scaleVertical(AudioChannelDataRange view, float value, int height) {
        float floor = view.getVerticalFloor();
        float ceil = view.getVerticalCeil();
        float vertSpan = ceil - floor;
        int result = (int) ((value - floor) * height / vertSpan + 0.5f);
        return cropCoord(result, height);
    }

    private int swapVert(int y, int height) {
        return height - y;
    }

    private static int cropCoord(int coord, int max) {
        if (coord < 0)
            return 0;
        if (coord > max)
            return max;
        return coord;
    }

    /**
     * Only flushes the images' resources and keeps the soft references; verticalChange clears them
     * afterwards so they get rebuilt.
     */
    @Override
    public void dispose() {
        if (gradientsRef != null) {
            BufferedImage gradient = gradientsRef.get();
            if (gradient != null) {
                gradient.flush();
            }
        }
        if (imageRef != null) {
            VolatileImage image = imageRef.get();
            if (image != null) {
                image.flush();
            }
        }
    }

    @Override
    protected void finalize() throws Throwable {
        dispose();
    }
}
