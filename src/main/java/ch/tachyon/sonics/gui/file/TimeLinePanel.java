package ch.tachyon.sonics.gui.file;

import ch.tachyon.sonics.data.Session;
import ch.tachyon.sonics.data.audio.AudioChannel;
import ch.tachyon.sonics.data.audio.AudioFile;
import ch.tachyon.sonics.data.selection.ISelection;
import ch.tachyon.sonics.data.selection.SelectionAdapter;
import ch.tachyon.sonics.data.selection.SelectionInfo;
import ch.tachyon.sonics.data.selection.TimeRangeSelection;
import ch.tachyon.sonics.data.view.AudioDataView;
import ch.tachyon.sonics.data.view.AudioFileViewListener;
import ch.tachyon.tunnel.utils.Debug;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.util.Map;

import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.border.BevelBorder;

import org.welrano.common.gui.AwtTools;
import org.welrano.common.gui.ILafListener;
import org.welrano.common.gui.IconLoader;
import org.welrano.common.gui.ImageUtils;
import org.welrano.common.utils.IDisposable;

/**
 * TimeLinePanel
 * Panel at top of the audio sample grid displaying the audio file duration ruler
 */
public class TimeLinePanel extends JPanel implements AudioFileViewListener, ILafListener, IDisposable {
    /**
     * Major (bold) tick color
     */
    private static final Color MAJOR_TICK_COLOR = Color.black;
    /**
     * Minor (less bold) tick color
     */
    private static final Color MINOR_TICK_COLOR = Color.darkGray;
    /**
     * Height of this panel
     */
    private static final int HEIGHT = 19;
    /**
     * Size of the border at top and bottom
     */
    private static final int BORDER_SIZE = 2;
    /**
     * Minimum width in pixels of a time label
     */
    private static final int LABEL_MIN_WIDTH = 80;
    /**
     * Width and height of the time cursor image
     */
    private static final int CURSOR_WIDTH = 7, CURSOR_HEIGHT = 14;
    /**
     * Width and height of the selection flag image
     */
    private static final int FLAG_WIDTH = 8, FLAG_HEIGHT = 16;
    /**
     * Width in pixels of the mouse lock nearby the cursor position
     */
    private static final int MOUSE_LOCK_WIDTH = 10;

    /**
     * Time constant: 1 minute (milliseconds)
     */
    private static final double MIN = 60000.0;
    /**
     * Time constant: 1 hour (milliseconds)
     */
    private static final double HOUR = 3600000.0;

    /**
     * List of possible major time intervals, in milliseconds
     */

    /*@formatter:off*/
    private static final double[] TICKS = new double[]{
            0.1, 0.2, 0.5,
            1, 2, 5,
            10, 20, 50,
            100, 200, 500,
            1000, 2000, 5000,
            10000, 30000,
            1*MIN, 2*MIN, 5*MIN, 10*MIN, 30*MIN,
            1*HOUR, 2*HOUR, 5*HOUR, 10*HOUR, 24*HOUR
    };
    /**
     * Number of minor sub-divisions for a given list of major time intervals
     */
    private static final int[] MINOR_DIVS = new int[] {
        5,4,5, 5,4,5, 5,4,5, 5,4,5,
        5,4,5, 5,3,6, 4,5,5, 3,6,4, 5,5,6
    };
    /*@formatter:on*/

    private final Session session;

    private final AudioFile file;

    private Font font;

    /**
     * -1 makes the first viewChanged take the full refresh path.
     */
    private long prevStartPos = -1, prevStopPos = -1;
    private Image cacheImage;
    private int cacheWidth;
    private Map<?, ?> textRenderingHints;

    /**
     * A single instance is kept so that dispose removes the same listener that was added.
     */
    private SelectionAdapter selectionListener = new SelectionListener();

    private Image cursorImage;
    private Image beginImage;
    private Image endImage;

    private Color majorTickColor;
    private Color minorTickColor;
    private Color background; // Background color for BG buffer

    /**
     * Constructor. Initialize position/size, and the look and feel.
     *
     * @param session
     *            The current session
     * @param file
     *            The audio file to display channels for
     */
    public TimeLinePanel(Session session, AudioFile file) {
        this.setOpaque(true);
        this.setBorder(new BevelBorder(BevelBorder.RAISED));

        this.session = session;
        this.file = file;
        this.file.getView().addViewListener(this);

        // Use the desktop text anti-aliasing hints, if any
        Toolkit tk = Toolkit.getDefaultToolkit();
        // This may be null when the desktop provides no hints. render checks for that.
        this.textRenderingHints = (Map<?, ?>) tk.getDesktopProperty("awt.font.desktophints");

        this.file.getSelection().addSelectionListener(this.selectionListener);

        this.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                TimeLinePanel.this.mouseClicked(e);
            }

            @Override
            public void mousePressed(MouseEvent e) {
                TimeLinePanel.this.mousePressed(e);
            }

            @Override
            public void mouseReleased(MouseEvent e) {
                TimeLinePanel.this.mouseReleased(e);
            }
        });
        this.addMouseMotionListener(new MouseMotionAdapter() {
            @Override
            public void mouseMoved(MouseEvent e) {
                TimeLinePanel.this.mouseMoved(e);
            }

            @Override
            public void mouseDragged(MouseEvent e) {
                TimeLinePanel.this.mouseDragged(e);
            }
        });

        this.cursorImage = IconLoader.getImage(this.getClass(), "diamond.png", CURSOR_WIDTH, CURSOR_HEIGHT);
        this.beginImage = IconLoader.getImage(this.getClass(), "flag-begin.png", FLAG_WIDTH, FLAG_HEIGHT);
        this.endImage = IconLoader.getImage(this.getClass(), "flag-end.png", FLAG_WIDTH, FLAG_HEIGHT);

        updateTooltip();
        updateLaf();

        AwtTools.addPostLafListener(this);
    }

    /**
     * Create the tooltip
     */
    private void updateTooltip() {
        final StringBuilder tooltip = new StringBuilder();
        tooltip.append("<html><body><b>");
        tooltip.append("Time");
        tooltip.append("</b>");
        tooltip.append("<p>");
        tooltip.append("Left-click and drag to move");
        tooltip.append("<p>");
        tooltip.append("Right-click and drag to zoom in/out");
        tooltip.append("<p>");
        tooltip.append("Double-click to normalize");
        tooltip.append("</body></html>");

        // The tooltip is set on the Swing thread.
        AwtTools.invokeInSwing(new Runnable() {
            @Override
            public void run() {
                TimeLinePanel.this.setToolTipText(tooltip.toString());
            }
        });
    }

    @Override
    public Dimension getPreferredSize() {
        return new Dimension(200, HEIGHT);
    }

    /**
     * Gets the File that owns this channel
     *
     * @return The File that owns this channel
     */
    public AudioFile getFile() {
        return this.file;
    }

    /**
     * Look and Feel changed. Update fonts and colors.
     */
    @Override
    public void lookAndFeelChanged(String lafClassName) {
        // A hidden panel takes the new colors now and re-renders its cache on the next paint.
        updateLaf();
        if (!this.isShowing()) {
            synchronized (this) {
                cacheImage = null;
            }
            return;
        }
        refresh();
    }

    /**
     * Update Look and Feel colors and fonts
     */
    private void updateLaf() {
        // invokeAndWait makes font and colors set before the constructor continues, since render
        // relies on them.
        AwtTools.invokeAndWait(new Runnable() {
            @Override
            public void run() {
                TimeLinePanel.this.font = TimeLinePanel.this.getFont().deriveFont(11f);

                TimeLinePanel.this.background = AwtTools.backgroundColor(TimeLinePanel.this);
                TimeLinePanel.this.majorTickColor = AwtTools.foregroundColor(TimeLinePanel.this, "Label.foreground", MAJOR_TICK_COLOR);//$NON-NLS-1$
                TimeLinePanel.this.minorTickColor = AwtTools.foregroundColor(TimeLinePanel.this,
                        "Label.disabledForeground", MINOR_TICK_COLOR);//$NON-NLS-1$
            }
        });
    }

    /**
     * Class SelectionListener
     * Selection listener instance
     */
    class SelectionListener extends SelectionAdapter {
        @Override
        public void selectionChanged(SelectionInfo selectionInfo, ISelection oldSelection, ISelection newSelection,
                boolean isAdjusting) {
            TimeLinePanel.this.refresh();
        }

        @Override
        public void cursorPositionChanged(SelectionInfo selectionInfo) {
            TimeLinePanel.this.refresh();
        }
    }

    /**
     * The view has changed
     */
    @Override
    public void viewChanged(AudioDataView view) {
        // Over scroll. Copy old image.
        long fileSpan = view.getStopPosition() - view.getStartPosition();
        // A view with no positive span is ignored, and the last positions stay as they are.
        if (fileSpan <= 0) {
            return;
        }
        // Reuse the cached image only for a pure scroll: the visible span in samples must match
        // the previous one. A zoom changes the span and always falls through to a full refresh.
        if (fileSpan == this.prevStopPos - this.prevStartPos) {
            int width = getWidth();
            // Pixel offsets of the old and new view starts at the current scale. For example, a
            // span of 44100 samples over 441 pixels, with the start moving from 0 to 1000, gives
            // oldX 0 and newX 10, so scrollPixel is 10.
            int oldX = (int) (this.prevStartPos * width / fileSpan);
            int newX = (int) (view.getStartPosition() * width / fileSpan);
            int scrollPixel = newX - oldX;

            // Only reuse the cached image if enough of it stays visible
            if (Math.abs(scrollPixel) + LABEL_MIN_WIDTH < width) {
                int height = getHeight();
                Image cacheImage = cacheImage(true);
                if (cacheImage != null) {
                    Graphics2D gc = (Graphics2D) cacheImage.getGraphics();
                    if (scrollPixel > 0) {
                        // The content shifts left by scrollPixel, and only the uncovered strip at
                        // the right is redrawn. The strip is widened by LABEL_MIN_WIDTH so that a
                        // label straddling the seam is drawn whole. With width 441 and a scroll of
                        // 10, 431 pixels are copied and x 351 to 441 is redrawn.
                        ImageUtils.copyArea(gc, scrollPixel, 0, width - scrollPixel, height, -scrollPixel, 0);
                        refresh(gc, width - scrollPixel - LABEL_MIN_WIDTH, width);
                    } else if (scrollPixel < 0) {
                        // Scrolling back moves the content right and redraws the uncovered left
                        // strip, plus one label width.
                        ImageUtils.copyArea(gc, 0, 0, width + scrollPixel, height, -scrollPixel, 0);
                        refresh(gc, 0, -scrollPixel + LABEL_MIN_WIDTH);
                    }
                    gc.dispose();
                    // The previous positions must be updated before returning, or the next scroll
                    // would be measured from a stale start.
                    this.prevStartPos = view.getStartPosition();
                    this.prevStopPos = view.getStopPosition();
                    return;
                }
            }
        }
        refresh();
        this.prevStartPos = view.getStartPosition();
        this.prevStopPos = view.getStopPosition();
    }

    @Override
    public void channelSizeChanged(AudioChannel channel, long oldSize, long newSize) {
        // With both at -1 the stored span is 0, which never equals a positive fileSpan, so the
        // next viewChanged does a full refresh.
        this.prevStartPos = -1;
        this.prevStopPos = -1;
        refresh();
    }

    /**
     * Select the owning file
     */
    private void selectFile() {
        this.session.setCurrentFile(this.file);
    }

    /**
     * Returns the flag being under the mouse, if any.
     *
     * @param e
     *            The mouse event
     * @return the selection flag being under the mouse, or null
     */
    private FlagInfo getFlagUnderMouse(MouseEvent e) {
        int mouseX = e.getX();
        SelectionInfo selInfo = this.file.getSelection();
        // Scores run from 0 to MOUSE_LOCK_WIDTH, so starting at -1 means only points within lock
        // range can be picked. The method returns null when none is in range.
        int bestScore = -1;
        FlagInfo bestFlag = null;
        for (ISelection selection : selInfo.getSelections()) {
            if (selection instanceof TimeRangeSelection) {
                TimeRangeSelection trSel = (TimeRangeSelection) selection;
                int startScore = getScore(trSel.getStartPosition(), mouseX);
                if (startScore > bestScore) {
                    bestScore = startScore;
                    bestFlag = new FlagInfo(this.file, trSel, true);
                }
                int stopScore = getScore(trSel.getStopPosition(), mouseX);
                if (stopScore > bestScore) {
                    bestScore = stopScore;
                    bestFlag = new FlagInfo(this.file, trSel, false);
                }
            }
        }
        int cursorScore = getScore(selInfo.getCursorPosition(), mouseX);
        boolean shiftKey = (e.getModifiersEx() & MouseEvent.SHIFT_DOWN_MASK) != 0;
        // A plain move lets selection flags win ties, because only a strictly better score
        // replaces them. With Shift held, the cursor wins ties, but only if it is within
        // MOUSE_LOCK_WIDTH itself, which means a score of 0 or more.
        if (cursorScore > bestScore || (shiftKey && (cursorScore >= 0 && cursorScore >= bestScore))) {
            bestScore = cursorScore;
            bestFlag = new FlagInfo(this.file, null, false);
        }
        return bestFlag;
    }

    private void mouseClicked(MouseEvent e) {
        if (e.getClickCount() == 2) {
            // A double-click makes the whole file visible.
            this.file.getView().setVisibleRange(0, this.file.getLength());
        }
    }

    /**
     * Mouse moved
     *
     * @param e
     *            The mouse event
     */
    private void mouseMoved(MouseEvent e) {
        // With Ctrl held, flags are not picked and the cursor is reset.
        if ((e.getModifiersEx() & MouseEvent.CTRL_DOWN_MASK) != 0) {
            changeCursor(null);
            return;
        }
        FlagInfo bestFlag = getFlagUnderMouse(e);
        changeCursor(bestFlag);
    }

    /**
     * Change the cursor image
     *
     * @param flag
     *            The selection flag, or null to reset
     */
    private void changeCursor(FlagInfo flag) {
        if (flag == null) {
            changeCursor(-1);
        } else if (flag.getSelection() == null) {
            changeCursor(Cursor.HAND_CURSOR);
        } else if (flag.isStart()) {
            changeCursor(Cursor.W_RESIZE_CURSOR);
        } else if (!flag.isStart()) {
            changeCursor(Cursor.E_RESIZE_CURSOR);
        }
    }

    /**
     * Gets the selection score of the given selection point.
     *
     * @param position
     *            The selection position to check
     * @param mouseX
     *            The mouse X pixel current's position
     * @return the score as a distance between the selection point and the mouse position, or -1
     *         if the flag is too far from the mouse
     */
    private int getScore(long position, int mouseX) {
        int xPos = this.file.getMergedPanel().toXCoord(position, 0);
        if (Math.abs(xPos - mouseX) > MOUSE_LOCK_WIDTH) {
            return -1;
        } else {
            // A higher score means a closer point. A flag at x 100 with the mouse at x 97 scores
            // 10 - 3 = 7.
            return MOUSE_LOCK_WIDTH - Math.abs(xPos - mouseX);
        }
    }

    // Actual flag being dragged, or null
    private FlagInfo draggingFlag = null;
    // True if the view window is being moved
    private boolean moving = false;
    // True if the view is being resized
    private boolean zooming = false;
    // Start X mouse position when moving
    private int startMoveX;
    // Last X mouse position when resizing
    private int lastX;
    // Initial view buffer start when moving or zooming
    private long prevViewStart;
    // Initial view buffer end when moving or zooming
    private long prevViewStop;

    private void mousePressed(MouseEvent e) {
        // Any press makes this panel's file the current one.
        selectFile();
        if (AwtTools.isLeftButton(e)) {
            if (this.zooming) {
                // A left press during a right-button zoom cancels it by restoring the range saved
                // at the zoom's start.
                this.file.getView().setVisibleRange(this.prevViewStart, this.prevViewStop);
                changeCursor(-1);
                this.zooming = false; // Cancel zoom
            }

            // Drag flag
            this.draggingFlag = getFlagUnderMouse(e);
            if (this.draggingFlag != null) {
                changeCursor(this.draggingFlag);
            } else {
                // Start of move view
                this.prevViewStart = this.file.getView().getStartPosition();
                this.prevViewStop = this.file.getView().getStopPosition();
                this.startMoveX = e.getX();
                this.moving = true;
            }
        } else {
            // Pressing another button during a flag drag or a view move cancels it. The move
            // restores the saved view range.
            if (this.draggingFlag != null) {
                this.draggingFlag.cancel();
                this.draggingFlag = null;
                changeCursor(this.draggingFlag);
            }
            if (this.moving) {
                this.file.getView().setVisibleRange(this.prevViewStart, this.prevViewStop); // Cancel move
                changeCursor(-1);
                this.moving = false;
            }
            if (AwtTools.isRightButton(e)) {
                this.prevViewStart = this.file.getView().getStartPosition();
                this.prevViewStop = this.file.getView().getStopPosition();
                this.startMoveX = e.getX();
                this.lastX = this.startMoveX;
                Debug.info("Mouse X {0}", new Object[]{this.startMoveX});
                this.zooming = true;
            }
        }
    }

    private void mouseDragged(MouseEvent e) {
        if (this.draggingFlag != null) {
            dragFlag(e, true);
        } else if (this.moving) {
            moveView(e);
        } else if (this.zooming) {
            zoomView(e);
        }
    }

    private void mouseReleased(MouseEvent e) {
        if (this.draggingFlag != null) {
            dragFlag(e, false);
            this.draggingFlag = null;
            int x = e.getX(), y = e.getY();
            // A release outside the panel resets the cursor. A release inside recomputes the hover
            // cursor for the flags at the new spot.
            if (x < 0 || y < 0 || x >= getWidth() || y >= getHeight()) {
                changeCursor(-1);
            } else {
                mouseMoved(e);
            }
        } else if (this.moving) {
            moveView(e);
            this.moving = false;
            changeCursor(-1);
        } else if (this.zooming) {
            zoomView(e);
            this.zooming = false;
            changeCursor(-1);
        }
    }

    /**
     * Drag the current flag to the given x position
     *
     * @param e
     *            The mouse event
     * @param adjusting
     *            True if the drag operation is adjusting
     */
    private void dragFlag(MouseEvent e, boolean adjusting) {
        int xPos = e.getX();
        int roundPos;
        if (this.draggingFlag.getSelection() == null) {
            roundPos = 0;
        } else {
            // Start flags pass -1 and stop flags +1 as the rounding argument to fromXCoord. The
            // cursor passes 0.
            roundPos = this.draggingFlag.isStart() ? -1 : +1;
        }
        long newPos = this.file.getMergedPanel().fromXCoord(xPos, roundPos);
        this.draggingFlag.setPosition(newPos, adjusting);
    }

    /**
     * Moves the view
     *
     * @param e
     *            The mouse event
     */
    private void moveView(MouseEvent e) {
        changeCursor(Cursor.MOVE_CURSOR);
        int newX = e.getX();
        // The delta is measured from the press point, not from the last event. Dragging right
        // gives a negative delta, so the content follows the mouse.
        long deltaPos = this.file.getMergedPanel().deltaFromPixel(this.startMoveX - newX);
        // Clamp so that the moved view never starts before 0 or ends after the file length,
        // keeping the span unchanged.
        if (this.prevViewStart + deltaPos < 0) {
            deltaPos = -this.prevViewStart;
        } else if (this.prevViewStop + deltaPos > this.file.getLength()) {
            deltaPos = this.file.getLength() - this.prevViewStop;
        }
        AudioDataView view = this.file.getView();
        // scroll() takes a relative amount, so subtract the current start to land on prevViewStart
        // + deltaPos.
        view.scroll(this.prevViewStart + deltaPos - view.getStartPosition());
    }

    /**
     * Change the view size to make it fit the given mouse location
     *
     * @param e
     *            The mouse event
     */
    private void zoomView(MouseEvent e) {
        AudioDataView view = this.file.getView();
        int width = getWidth();
        int newX = e.getX();
        // Zooming is incremental, measured from the previous drag event. Dragging left (delta > 0)
        // widens the range, which zooms out.
        int delta = (this.lastX - newX);
        if (delta > 0) {
            changeCursor(Cursor.W_RESIZE_CURSOR);
        } else {
            changeCursor(Cursor.E_RESIZE_CURSOR);
        }
        double zoomAmount = Math.pow(1.01, delta);
        // startAmount + stopAmount = 1, so the zoom is split between the two edges by where the
        // press happened. The edge nearer the press point changes less.
        float stopAmount = (float) (width - this.startMoveX) / (float) width;
        float startAmount = (float) this.startMoveX / (float) width;
        double startZoom = Math.pow(zoomAmount, startAmount);
        double stopZoom = Math.pow(zoomAmount, stopAmount);
        long range = (view.getStopPosition() - view.getStartPosition());
        // For example, with range 1000, delta 10 (zoomAmount about 1.105) and the press at x 0,
        // startZoom is 1 and stopZoom is about 1.105. The start then stays at middle - 500 while
        // the stop moves to about middle + 552.
        double stopDelta = (range * stopZoom + 0.5);
        double startDelta = (range * startZoom + 0.5);
        double middle = ((double) view.getStartPosition() + (double) view.getStopPosition()) / 2;
        long newStart = (long) (middle - (startDelta / 2) + 0.5);
        long newStop = (long) (middle + (stopDelta / 2) + 0.5);
        if (newStart < 0) {
            newStart = 0;
        }
        if (newStop > this.file.getLength()) {
            newStop = this.file.getLength();
        }
        // Keep a minimum visible range of samples
        if (newStop >= newStart + 8) {
            view.setVisibleRange(newStart, newStop);
        }
        this.lastX = newX;
    }

    // Current cursor type
    private int cursorType = -1;

    /**
     * Change the cursor image
     *
     * @param cursorType
     *            The cursor type, one of Cursor constants
     */
    private void changeCursor(int cursorType) {
        assert SwingUtilities.isEventDispatchThread();
        // cursorType caches the last applied type, and -1 means reset. Repeated calls with the
        // same type do nothing.
        if (this.cursorType == cursorType) {
            return;
        }
        this.cursorType = cursorType;
        if (cursorType < 0) {
            // Reset cursor
            AwtTools.getWindow(this).setCursor(null);
            setCursor(null);
        } else {
            // During a drag, move or zoom, the cursor is set on the whole window so it stays while
            // the mouse leaves the panel. The reset branch clears both the window and the panel
            // cursor.
            if (this.draggingFlag == null && !this.moving && !this.zooming) {
                // Set panel cursor
                setCursor(Cursor.getPredefinedCursor(cursorType));
            } else {
                // Set global cursor
                AwtTools.getWindow(this).setCursor(Cursor.getPredefinedCursor(cursorType));
            }
        }
    }

    /**
     * The cache is recreated whenever the width changes. Its height excludes the top and bottom
     * borders, matching the y offset used in paintComponent. createImage returns null while the
     * component is not displayable, and callers then skip drawing.
     */
    private synchronized Image cacheImage(boolean renderIfCreated) {
        if (this.cacheImage == null || this.cacheWidth != getWidth()) {
            this.cacheImage = createImage(getWidth(), getHeight() - BORDER_SIZE * 2);
            this.cacheWidth = getWidth();

            if (this.cacheImage != null && renderIfCreated) {
                Graphics2D gc = (Graphics2D) this.cacheImage.getGraphics();
                render(getWidth(), getHeight() - BORDER_SIZE * 2, gc);
                gc.dispose();
            }
        }
        return this.cacheImage;
    }

    private void refresh() {
        // false: refresh0 renders right afterwards, so rendering at creation would be done twice.
        Image cacheImage = cacheImage(false);
        if (cacheImage == null) {
            return;
        }
        Graphics2D gc = (Graphics2D) cacheImage.getGraphics();
        refresh0(gc, 0, getWidth());
        gc.dispose();
    }

    private void refresh(Graphics2D gc0, int startX, int stopX) {
        // A copy is used so the clip set in refresh0 does not stay on the caller's graphics.
        Graphics2D gc = (Graphics2D) gc0.create();
        refresh0(gc, startX, stopX);
        gc.dispose();
    }

    private void refresh0(Graphics2D gc, int startX, int stopX) {
        // render always draws the full width, but only the clipped strip actually changes in the
        // cache.
        gc.setClip(startX, 0, stopX - startX, getHeight());
        render(getWidth(), getHeight() - BORDER_SIZE * 2, gc);
        repaint();
    }

    /**
     * Paint this component
     *
     * @param g
     *            The graphics from AWT
     */
    @Override
    protected void paintComponent(Graphics g) {
        Image cacheImage = cacheImage(true);
        if (cacheImage != null) {
            // y 2 equals BORDER_SIZE, placing the cache between the top and bottom borders.
            g.drawImage(cacheImage, 0, 2, null);
        }
    }

    /**
     * Render this panel into the given Graphics
     *
     * @param width
     *            The width of the drawable area
     * @param height
     *            The height of the drawable area
     * @param g
     *            The Graphics 2D object to render into
     */
    private void render(int width, int height, Graphics2D g) {
        // For a file that is not open, nothing is drawn and the cache keeps its previous content.
        if (!this.session.isOpened(this.file)) {
            return;
        }
        // Clear the buffer
        g.setColor(this.background);
        g.fillRect(0, 0, width, height);

        // Set rendering settings
        g.setFont(this.font);
        if (this.textRenderingHints != null) {
            g.setRenderingHints(this.textRenderingHints);
        }

        float sampleRate = this.file.getSampleRate();

        // Calculate visible range
        long startPos = this.file.getView().getStartPosition(), stopPos = this.file.getView().getStopPosition();
        long viewSpan = stopPos - startPos;
        // An empty file shows a centered message instead of a ruler, even though the view span is
        // then not positive.
        if (this.file.getLength() <= 0) {
            // There is no audio data so far
            String label = "The audio file is empty";
            Rectangle2D bounds = g.getFontMetrics().getStringBounds(label, g);
            // Baseline y that puts the top of the text at row 0.
            int textHeight = (int) (-bounds.getY() - 0.5);
            int xText = (int) (width / 2D - bounds.getWidth() / 2D + 0.5);
            g.setColor(this.majorTickColor);
            g.drawString(label, xText, textHeight);
            return;
        }
        if (viewSpan <= 0) {
            return;
        }

        double startMillis = (startPos * 1000D / sampleRate);
        double stopMillis = (stopPos * 1000D / sampleRate);
        double spanMillis = stopMillis - startMillis;

        // Calculate major tick
        double labelMinSpanMillis = spanMillis * LABEL_MIN_WIDTH / width;
        int i = 0;
        double labelRes = TICKS[i];
        double tickRes = TICKS[i];
        while (labelRes < labelMinSpanMillis) {
            i++;
            if (i < TICKS.length) {
                labelRes = TICKS[i];
            } else {
                // Past the last TICKS entry, the interval keeps growing tenfold, and i runs beyond
                // MINOR_DIVS.
                labelRes *= 10;
            }
        }

        // MINOR_DIVS is indexed in parallel with TICKS. Both have 27 entries.
        if (i < MINOR_DIVS.length) {
            tickRes = labelRes / MINOR_DIVS[i];
        } else {
            tickRes = labelRes / 5D;
        }

        // Draw minor ticks
        g.setColor(this.minorTickColor);
        // Steps down from the last multiple of tickRes at or below stopMillis. Ticks at exactly
        // startMillis are not drawn.
        for (double tickMillis = Math.floor(stopMillis / tickRes) * tickRes; tickMillis > startMillis; tickMillis -= tickRes) {
            int xPos = (int) ((tickMillis - startMillis) * width / spanMillis + 0.5);
            g.fillRect(xPos, (height + 1) / 2, 1, height / 2);
        }

        // Draw major ticks
        for (double labelMillis = Math.floor(stopMillis / labelRes) * labelRes; labelMillis > startMillis; labelMillis -= labelRes) {
            int xPos = (int) ((labelMillis - startMillis) * width / spanMillis + 0.5);
            String label = TimeFormater.formatFullDuration(labelMillis / 1000D);
            Rectangle2D bounds = g.getFontMetrics().getStringBounds(label, g);
            int textHeight = (int) (-bounds.getY() - 0.5);
            g.setColor(this.majorTickColor);
            g.fillRect(xPos - 1, textHeight + 1, 3, height - textHeight - 1);
            g.setColor(this.background);
            int xText = (int) (xPos - bounds.getWidth() / 2D + 0.5);
            int textWidth = (int) (bounds.getWidth() + 0.5);
            // Labels are drawn right to left, each on a background box. Each box covers minor
            // ticks, and any part of a label to its right that falls under it.
            g.fillRect(xText - 2, 1, textWidth + 4, textHeight);
            g.setColor(this.majorTickColor);
            g.drawString(label, xText, textHeight);
        }

        // Draw current cursor position
        long cursorPos = this.file.getSelection().getCursorPosition();
        // Adding viewSpan / 2 rounds the integer division to the nearest pixel.
        int cursorX = (int) (((cursorPos - startPos) * width + viewSpan / 2) / viewSpan);
        // Keeps the cursor visible when only half of it fits at either edge.
        if (cursorX >= -CURSOR_WIDTH / 2 && cursorX <= width + CURSOR_WIDTH / 2) {
            // Half cursor drawing at left and right
            g.drawImage(this.cursorImage, cursorX - CURSOR_WIDTH / 2, 1, null);
        }
        // Draw selections
        SelectionInfo selInfo = this.file.getSelection();
        for (ISelection selection : selInfo.getSelections()) {
            long selStart = selection.getBoundingStartPosition();
            long selStop = selection.getBoundingStopPosition();
            double startX = (double) (selStart - startPos) * width / viewSpan;
            double stopX = (double) (selStop - startPos) * width / viewSpan;
            if (startX >= 0 && startX <= width + FLAG_WIDTH) {
                // The begin flag is drawn left of startX and the end flag right of stopX, so each
                // sits outside the range.
                AffineTransform tr = AffineTransform.getTranslateInstance(startX - FLAG_WIDTH, -1);
                g.drawImage(this.beginImage, tr, null);
            }
            if (stopX >= -FLAG_WIDTH && stopX <= width) {
                AffineTransform tr = AffineTransform.getTranslateInstance(stopX, -1);
                g.drawImage(this.endImage, tr, null);
            }
        }
    }

    /**
     * Dispose resources used by this component
     */
    @Override
    public void dispose() {
        this.file.getView().removeViewListener(this);
        this.file.getSelection().removeSelectionListener(this.selectionListener);
    }
}
