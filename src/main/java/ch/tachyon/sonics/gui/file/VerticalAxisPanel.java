/*
 * Draws the vertical scale beside one audio channel and lets the mouse move, zoom or reset that
 * file's vertical range. In waveform view it draws amplitude ticks, with the spacing chosen from
 * the panel height. Other view types get frequency ticks on a logarithmic scale. The panel listens
 * to the file's view, copies its floor, ceiling and view type, and redraws into a cached
 * off-screen image that paintComponent copies to the screen. Mouse handlers write the new range
 * back to the view, which then calls viewChanged. dispose must be called to unregister from the
 * view.
 */
package ch.tachyon.sonics.gui.file;

import ch.tachyon.sonics.data.Session;
import ch.tachyon.sonics.data.audio.AudioChannel;
import ch.tachyon.sonics.data.audio.AudioFile;
import ch.tachyon.sonics.data.view.AudioDataView;
import ch.tachyon.sonics.data.view.AudioFileViewListener;
import ch.tachyon.sonics.data.view.ChannelViewType;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.geom.Rectangle2D;
import java.text.DecimalFormat;
import java.util.BitSet;
import java.util.Map;

import javax.swing.JPanel;
import javax.swing.border.BevelBorder;

import org.welrano.common.gui.AwtTools;
import org.welrano.common.gui.ILafListener;
import org.welrano.common.utils.IDisposable;

public class VerticalAxisPanel extends JPanel implements AudioFileViewListener, ILafListener, IDisposable {

    /**
     * Labels start 6 px right of the tick edge, and the baseline sits 4 px below the tick so the
     * text is centered on it.
     */
    private static final int LABEL_X_OFFSET = 6;
    private static final int LABEL_HEIGHT = 12;
    private static final int LABEL_Y_OFFSET = 4;
    private static final int BORDER_SIZE = 2;

    private static final int MINOR_LABEL_MIN_SPACE = 16;
    /**
     * Smallest pixel gap between major amplitude labels that updateResolutions accepts.
     */
    private static final int MAJOR_LABEL_MIN_SPACE = 40;
    private static final Color MAJOR_TICK_COLOR = Color.black;
    private static final Color MINOR_TICK_COLOR = Color.darkGray;

    /**
     * A right-drag of deltaY pixels scales the range by 1.01^deltaY, so 10 px down gives about
     * 1.105 (zoom out) and 10 px up gives about 0.905 (zoom in).
     */
    private static final float ZOOM_RATIO_PER_PIXEL = 1.01f;

    private final Session session;
    private final AudioChannel channel;
    private Map<?, ?> textRenderingHints;

    private Font font;

    /**
     * The cache is 4 px narrower than the panel because it is drawn at x=2, inside the bevel
     * border.
     */
    private Image cacheImage;
    private int cacheWidth, cacheHeight;

    private Color background;
    private Color majorTickColor;
    private Color minorTickColor;

    /**
     * Local copies of the view's vertical range, where -1..1 is full scale, kept so that
     * viewChanged can detect a real change.
     */
    private float floor = -1;
    private float ceil = 1;
    private ChannelViewType viewType;
    /**
     * Set by updateResolutions. pattern is the DecimalFormat pattern for major labels and also
     * drives the preferred width.
     */
    private double majorRes, minorRes;
    private String pattern;

    private boolean dragging = false;
    private boolean zooming = false;
    /**
     * Value under the cursor when a right-drag zoom starts. It is the anchor that decides how much
     * each side of the range grows.
     */
    private float zoomMiddle = 0;
    private int lastY;
    /**
     * Range captured at button press and restored when the drag or zoom is cancelled.
     */
    private float startFloor;
    private float startCeil;

    public VerticalAxisPanel(Session session, AudioChannel channel) {
        this.session = session;
        this.channel = channel;
        // Copies the view type before updateTooltip and getPreferredSize use it.
        viewType = channel.getFile().getView().getViewType();

        this.setOpaque(true);
        Toolkit tk = Toolkit.getDefaultToolkit();
        textRenderingHints = (Map<?, ?>) tk.getDesktopProperty("awt.font.desktophints");
        setBorder(new BevelBorder(BevelBorder.RAISED));

        this.channel.getFile().getView().addViewListener(this);
        final MyMouseAdapter mouseAdapter = new MyMouseAdapter();
        this.addMouseListener(mouseAdapter);
        this.addMouseMotionListener(mouseAdapter);

        updateTooltip();
        updateLaf();
        AwtTools.addPostLafListener(this);
    }

    @Override
    public void lookAndFeelChanged(String lafClassName) {
        // A hidden panel takes the new colors now and re-renders its cache on the next paint.
        updateLaf();
        if (!isShowing()) {
            synchronized (this) {
                cacheImage = null;
            }
            return;
        }
        refresh();
    }

    private void updateLaf() {
        // invokeAndWait ensures the font and colors are set before this method returns, so the
        // constructor and the listener never render with stale or null values.
        AwtTools.invokeAndWait(new Runnable() {

            @Override
            public void run() {
                font = getFont().deriveFont(11f);
                background = AwtTools.backgroundColor(VerticalAxisPanel.this);
                majorTickColor = AwtTools.foregroundColor(VerticalAxisPanel.this, "Label.foreground", MAJOR_TICK_COLOR);
                minorTickColor = AwtTools.foregroundColor(VerticalAxisPanel.this, "Label.disabledForeground", MINOR_TICK_COLOR);
            }
        });
    }

    /**
     * Remembers the last measured pattern, so the text width is measured again only when the
     * pattern changes.
     */
    private String lastPattern = "";
    private int lastPreferredWidth = 0;

    @Override
    public Dimension getPreferredSize() {
        // For a waveform this recomputes the resolution for the current height, which may change
        // the pattern and therefore the width.
        if (viewType == ChannelViewType.WAVEFORM) {
            updateResolutions(getHeight());
        } else {
            pattern = "00000"; // hz
        }
        if (!pattern.equals(lastPattern)) {
            lastPattern = pattern;
            String p = pattern;
            if (p.startsWith("#")) {
                p = p.substring(1);
            }
            // Builds the widest sample label. "#0.#" loses its leading '#', its remaining '#'
            // become '0' and a minus sign is added, giving "-0.0".
            p = "-" + p.replace('#', '0');

            Graphics g = getGraphics();
            // Measured in bold, which is wider than the plain label font, so any label fits.
            g.setFont(g.getFont().deriveFont(Font.BOLD));
            Rectangle2D bounds = g.getFontMetrics().getStringBounds(p, g);
            g.dispose();
            lastPreferredWidth = (int) (bounds.getWidth() + 0.99) + LABEL_X_OFFSET + BORDER_SIZE; // +0.99 to round up
        }
        // Only the width matters to the layout. The height is a fixed nominal value.
        return new Dimension(lastPreferredWidth, 10);
    }

    @Override
    public void viewChanged(AudioDataView view) {
        // Compared before copying, so redraws and tooltip rebuilds happen only on an actual
        // change. Any float difference counts.
        boolean changes = floor != view.getVerticalFloor() || ceil != view.getVerticalCeil() || viewType != view.getViewType();
        floor = view.getVerticalFloor();
        ceil = view.getVerticalCeil();
        viewType = view.getViewType();
        if (changes) {
            refresh();
            updateTooltip();
        }
    }

    @Override
    public void channelSizeChanged(AudioChannel channel, long oldSize, long newSize) {
        // no-op
    }

    private void updateTooltip() {
        final StringBuilder tooltip = new StringBuilder();
        tooltip.append("<html><body>");
        tooltip.append("<b>");
        if (viewType == ChannelViewType.WAVEFORM) {
            tooltip.append("Amplitude");
        } else {
            tooltip.append("Frequency in Hz");
        }
        tooltip.append("</b>");
        tooltip.append("<p>Left-click and drag to move");
        tooltip.append("<p>Right-click and drag to zoom in/out");
        tooltip.append("<p>Double-click to normalize");
        tooltip.append("</body></html>");
        // The text is built on the calling thread, but it is applied on the Swing thread because
        // view events may come from elsewhere.
        AwtTools.invokeInSwing(new Runnable() {

            @Override
            public void run() {
                setToolTipText(tooltip.toString());
            }
        });
    }

    /**
     * Left-drag scrolls and right-drag zooms. Pressing the other button during either cancels it
     * and restores the range from the press.
     */
    class MyMouseAdapter implements MouseListener, MouseMotionListener {

        @Override
        public void mouseClicked(MouseEvent e) {
            if (AwtTools.isLeftButton(e)) {
                selectFile();
                if (e.getClickCount() == 2) {
                    fitHeight();
                }
            }
        }

        @Override
        public void mousePressed(MouseEvent e) {
            if (AwtTools.isLeftButton(e)) {
                if (zooming) {
                    cancelDragOrZoom();
                    return;
                }
                // Each mouseDragged applies only the delta since lastY, so it must start at the
                // press position.
                lastY = e.getY();
                AudioDataView view = channel.getFile().getView();
                startFloor = view.getVerticalFloor();
                startCeil = view.getVerticalCeil();
                dragging = true;
                selectFile();
            } else if (AwtTools.isRightButton(e)) {
                if (dragging) {
                    cancelDragOrZoom();
                    return;
                }
                lastY = e.getY();
                AudioDataView view = channel.getFile().getView();
                startFloor = view.getVerticalFloor();
                startCeil = view.getVerticalCeil();
                // Converts the press position into a value on the vertical scale, measured down
                // from the ceiling.
                zoomMiddle = channel.getView().getVerticalCeil() - channel.getView().getPanel().toVertOffset(lastY);
                zooming = true;
                selectFile();
            } else if (dragging || zooming) {
                // any other button cancels the current drag or zoom
                cancelDragOrZoom();
                selectFile();
            }
        }

        private void cancelDragOrZoom() {
            // setVerticalRange takes the ceiling first, then the floor.
            channel.getFile().getView().setVerticalRange(startCeil, startFloor);
            dragging = false;
            zooming = false;
            AwtTools.getWindow(VerticalAxisPanel.this).setCursor(null);
        }

        @Override
        public void mouseDragged(MouseEvent e) {
            if (dragging) {
                AwtTools.getWindow(VerticalAxisPanel.this).setCursor(Cursor.getPredefinedCursor(Cursor.MOVE_CURSOR));
                int newY = e.getY();
                // Scrolls by the increment since the last event and skips zero movement, so no
                // view change is fired for it.
                int deltaY = newY - lastY;
                if (deltaY != 0) {
                    float offset = channel.getView().getPanel().toVertOffset(deltaY);
                    channel.getFile().getView().scrollVertical(offset);
                }
                lastY = newY;
            } else if (zooming) {
                int newY = e.getY();
                int deltaY = newY - lastY;
                if (deltaY != 0) {
                    if (deltaY > 0) {
                        AwtTools.getWindow(VerticalAxisPanel.this).setCursor(Cursor.getPredefinedCursor(Cursor.S_RESIZE_CURSOR));
                    } else {
                        AwtTools.getWindow(VerticalAxisPanel.this).setCursor(Cursor.getPredefinedCursor(Cursor.N_RESIZE_CURSOR));
                    }
                    // Dragging down gives deltaY > 0 and zoomAmount > 1, which widens the range.
                    // Dragging up narrows it.
                    float zoomAmount = (float) Math.pow(ZOOM_RATIO_PER_PIXEL, deltaY);

                    AudioDataView view = channel.getFile().getView();
                    float ceil = view.getVerticalCeil();
                    float floor = view.getVerticalFloor();
                    float range = ceil - floor;
                    float middle = (ceil + floor) / 2;

                    // Weights each side by its distance from zoomMiddle. With the anchor at the
                    // center both are 1; with the anchor at the ceiling they are 0 and 2.
                    float ceilAmount = (ceil - zoomMiddle) * 2 / range;
                    float floorAmount = (zoomMiddle - floor) * 2 / range;

                    // Example: ceil 1, floor -1, zoomMiddle 0.5 and deltaY 10 give ceilAmount 0.5
                    // and floorAmount 1.5. The new ceiling is about 1.051 and the new floor about
                    // -1.161. Both halves are measured from the current middle, not from the
                    // anchor.
                    float ceilRange = (float) (range * Math.pow(zoomAmount, ceilAmount));
                    float floorRange = (float) (range * Math.pow(zoomAmount, floorAmount));

                    view.setVerticalRange(middle + ceilRange / 2, middle - floorRange / 2);
                }

                lastY = newY;
            }
        }

        @Override
        public void mouseReleased(MouseEvent e) {
            // Any button release ends both modes. Passing null to setCursor restores the window's
            // inherited cursor.
            dragging = false;
            zooming = false;
            AwtTools.getWindow(VerticalAxisPanel.this).setCursor(null);
        }

        @Override
        public void mouseMoved(MouseEvent e) {
        }

        @Override
        public void mouseEntered(MouseEvent e) {
        }

        @Override
        public void mouseExited(MouseEvent e) {
        }
    }

    private void selectFile() {
        session.setCurrentFile(channel.getFile());
    }

    private void fitHeight() {
        // Resets to full scale, -1 to 1.
        channel.getFile().getView().setVerticalRange(1, -1);
    }

    /**
     * Synchronized with the cache reset in lookAndFeelChanged. A new image is made when none
     * exists or the size changed. Creating an image fails (null) while the panel is not
     * displayable, and callers then skip drawing. Only paint asks for rendering here, because
     * refresh renders on its own.
     */
    private synchronized Image cacheImage(boolean renderIfCreated) {
        if (cacheImage == null || cacheHeight != getHeight() || cacheWidth != getWidth() - 4) {
            cacheWidth = getWidth() - 4;
            cacheHeight = getHeight();
            cacheImage = createImage(cacheWidth, cacheHeight);
            if (cacheImage != null && renderIfCreated) {
                Graphics2D gc = (Graphics2D) cacheImage.getGraphics();
                render(getWidth() - 4, getHeight(), gc);
            }
        }
        return cacheImage;
    }

    private void refresh() {
        Image cacheImage = cacheImage(false);
        if (cacheImage == null) {
            return;
        }
        Graphics2D gc = (Graphics2D) cacheImage.getGraphics();
        // Clips to the full width. render disposes gc, so gc must not be used after this call.
        refresh(gc, 0, getWidth());
    }

    private void refresh(Graphics2D gc, int startX, int stopX) {
        gc.setClip(startX, 0, stopX - startX, getHeight());
        render(getWidth() - 4, getHeight(), gc);
        repaint();
    }

    @Override
    protected void paintComponent(Graphics g) {
        // Rendering happens inside cacheImage only for a newly created image. Otherwise the image
        // from the last refresh is shown unchanged.
        Image cacheImage = cacheImage(true);
        if (cacheImage != null) {
            g.drawImage(cacheImage, 2, 0, null);
        }
    }

    /**
     * Tries resolutions 1, 0.5, 0.2, 0.1, 0.05, ... and keeps the last one whose label spacing is
     * over 40 px. Each 0.2 step adds one decimal digit to the pattern. Example: height 200 and
     * span 2 give spacings 100 and 50, then 20 at 0.2. That leaves majorRes 0.5, pattern "#0.#",
     * cycle 2 and minorRes 0.1.
     */
    private void updateResolutions(int height) {
        double span = ceil - floor;
        double tryRes = 1;
        double labelSpace = height / (span / tryRes);
        int cycle = 0;
        majorRes = tryRes;
        this.pattern = "#0.";
        while (labelSpace > MAJOR_LABEL_MIN_SPACE) {
            majorRes = tryRes;
            if (cycle == 0) {
                tryRes /= 2; // 0.5
            } else if (cycle == 1) {
                tryRes = (tryRes * 2) / 5; // 0.2
                String pattern = this.pattern;
                this.pattern = pattern + "#";
            } else {
                tryRes /= 2; // 0.1
            }
            labelSpace = height / (span / tryRes);
            cycle = (cycle + 1) % 3;
        }
        // From four decimals on, the leading "#0" is dropped, so labels print without an integer
        // digit, for example ".0005".
        if (this.pattern.length() >= 7) {
            this.pattern = this.pattern.substring(2);
        }
        // At this point cycle says which kind of step majorRes is. 0 means a 0.2-type step (or the
        // loop never ran), 1 means a 1-type step and 2 means a 0.5-type step.
        if (cycle == 0) {
            minorRes = majorRes / 4;
        } else if (cycle == 1) {
            minorRes = majorRes / 5;
        } else {
            minorRes = majorRes / 5;
        }
    }

    private void render(int width, int height, Graphics2D g) {
        AudioFile file = channel.getFile();
        // A file that is not open gets no drawing, but the graphics context is still disposed as
        // usual.
        if (!session.isOpened(file)) {
            g.dispose();
            return;
        }
        g.setColor(background);
        // Fills the whole panel size, which is larger than the cache, so the whole image is
        // covered.
        g.fillRect(0, 0, getWidth(), getHeight());
        g.setFont(font);
        if (textRenderingHints != null) {
            g.setRenderingHints(textRenderingHints);
        }
        if (viewType == ChannelViewType.WAVEFORM) {
            renderWave(width, height, g);
        } else {
            renderFrequency(width, height, g);
        }
        g.dispose();
    }

    private void renderWave(int width, int height, Graphics2D g) {
        double span = ceil - floor;
        int yPos;
        updateResolutions(height);

        // minor labels
        double y = (Math.floor(floor / minorRes)) * minorRes;
        while (true) {
            // Pixel distance up from the bottom, rounded. Example: height 200, floor -1, span 2
            // and y 0 give 100, then it is flipped to screen y 100.
            yPos = (int) (height * (y - floor) / span + 0.5);
            if (yPos > height + 1) {
                break;
            }
            yPos = height - yPos;
            // draw
            g.setColor(minorTickColor);
            g.fillRect(0, yPos, 3, 1);
            // next
            y += minorRes;
        }

        // major labels
        DecimalFormat format = new DecimalFormat(pattern);
        y = (Math.floor(floor / majorRes)) * majorRes;
        while (true) {
            yPos = (int) (height * (y - floor) / span + 0.5);
            // Major labels continue up to LABEL_HEIGHT past the top, so a label whose tick is just
            // out of view still shows its lower part.
            if (yPos > height + LABEL_HEIGHT) {
                break;
            }
            yPos = height - yPos;
            String label = format.format(y);
            // draw
            g.setColor(majorTickColor);
            g.fillRect(0, yPos - 1, 5, 3);

            g.drawString(label, LABEL_X_OFFSET, yPos + LABEL_Y_OFFSET);
            // next
            y += majorRes;
        }
    }

    private void renderFrequency(int width, int height, Graphics2D g) {
        // Steps go from coarse to fine, so round frequencies claim space first and finer steps
        // fill the gaps.
        final int[] FreqSteps = {10000, 5000, 2500, 1000, 500, 250, 100, 50, 25, 10, 5, 1};
        float sampleRate = channel.getFile().getSampleRate();
        float maxFreq = sampleRate / 2;

        float midFreq = viewType == ChannelViewType.SPECTROGRAM ? (float) Math.pow(maxFreq, 0.70) : (float) Math.pow(maxFreq, 0.76);

        BitSet usedPixelsCoarse = new BitSet(height);
        BitSet usedPixelsFine = new BitSet(height);
        for (int freqStep : FreqSteps) {
            // Covers every multiple of the step below the Nyquist frequency. Frequencies already
            // drawn by a coarser step are dropped by the occupancy check below.
            for (int freq = 0; freq < maxFreq; freq += freqStep) {
                float f0 = freq;
                if (viewType == ChannelViewType.CEPSTROGRAM) {
                    f0 /= sampleRate;
                    f0 = 1 / (4096f * f0);
                } else {
                    f0 /= sampleRate;
                }
                // freq/sampleRate*2 is the fraction of the Nyquist frequency, from 0 to 1.
                float vertPos = freqToPos(f0 * 2, midFreq, maxFreq);
                if (viewType == ChannelViewType.CEPSTROGRAM) {
                    vertPos = 1 - vertPos;
                }
                int yPos = posToY(vertPos, height);
                if (yPos < 0 || yPos >= height) {
                    continue;
                }
                // The occupancy masks use the unflipped position, measured from the bottom.
                int yMinCoarse = Math.max(0, yPos - 20);
                int yMaxCoarse = Math.min(height, yPos + 20);
                int yMinFine = Math.max(0, yPos - 8);
                int yMaxFine = Math.min(height, yPos + 8);

                // Skips a tick when any pixel within 8 px is already claimed, so drawn ticks stay
                // at least about 16 px apart.
                if (!usedPixelsFine.get(yMinFine, yMaxFine).isEmpty()) {
                    continue;
                }
                usedPixelsFine.set(yMinFine, yMaxFine);

                yPos = height - yPos;
                // The first tick in a free ±20 px area becomes a bold major tick. Others get a
                // plain minor tick, but they are still labelled. The font change carries over to
                // later labels until the next tick switches it.
                if (usedPixelsCoarse.get(yMinCoarse, yMaxCoarse).isEmpty()) {
                    g.setColor(majorTickColor);
                    g.fillRect(0, yPos - 1, 5, 3);
                    g.setFont(g.getFont().deriveFont(Font.BOLD));
                    usedPixelsCoarse.set(yMinCoarse, yMaxCoarse);
                } else {
                    g.setColor(minorTickColor);
                    g.fillRect(0, yPos, 3, 1);
                    g.setFont(g.getFont().deriveFont(Font.PLAIN));
                    g.setColor(majorTickColor);
                }
                String label = String.valueOf(freq);
                g.drawString(label, LABEL_X_OFFSET, yPos + LABEL_Y_OFFSET);
            }
        }
    }

    private int posToY(float vertPos, int height) {
        // Maps 0..1 to the -1..1 view scale, then scales that into the current range. Example:
        // with floor -1, ceil 1 and height 200, 0.5 gives 100.
        vertPos = vertPos * 2 - 1;
        return (int) (height * (vertPos - floor) / (ceil - floor) + 0.5f);
    }

    private float freqToPos(float f, float midFreq, float maxFreq) {
        // Logarithmic mapping with f=0 giving 0 and f=1 giving 1. A larger ratio of maxFreq to
        // midFreq spreads out the low frequencies more.
        float base = (maxFreq / midFreq) * (maxFreq / midFreq);
        float result = (float) (Math.log(f * (base - 1) + 1) / Math.log(base));
        return result;
    }

    @Override
    public void dispose() {
        // Undoes the view registration made in the constructor.
        this.channel.getFile().getView().removeViewListener(this);
    }
}
