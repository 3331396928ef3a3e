/*
 * Draws one audio channel of a file as a waveform, spectrogram or cepstrogram, with time
 * selections, the edit cursor and the playback cursor on top. Data, size, view and scroll
 * notifications record a pending dirty sample range or a scroll delta under refreshLock and wake a
 * daemon refresher thread. That thread takes the file's read lock, copies and clears the pending
 * request, lets the offline buffer shift its image where it can, and has the buffer recompute the
 * dirty pixel columns while repainting its progress. paintComponent only copies the buffer to the
 * screen and overlays selection and cursors, whose positions are shared through cursorLock.
 * Playback notifications may also scroll the file view, and only channel 0 does so. dispose
 * unregisters every listener and stops the refresher thread.
 */
package ch.tachyon.sonics.gui.file.view;

import ch.tachyon.sonics.action.transport.PlayStopAction;
import ch.tachyon.sonics.core.PlayState;
import ch.tachyon.sonics.core.Transport;
import ch.tachyon.sonics.core.TransportAdapter;
import ch.tachyon.sonics.data.Session;
import ch.tachyon.sonics.data.SessionAdapter;
import ch.tachyon.sonics.data.SessionListener;
import ch.tachyon.sonics.data.audio.AudioChannel;
import ch.tachyon.sonics.data.audio.AudioChannelListener;
import ch.tachyon.sonics.data.audio.AudioFile;
import ch.tachyon.sonics.data.selection.ISelection;
import ch.tachyon.sonics.data.selection.PlaybackListener;
import ch.tachyon.sonics.data.selection.SelectionAdapter;
import ch.tachyon.sonics.data.selection.SelectionInfo;
import ch.tachyon.sonics.data.selection.TimeRangeSelection;
import ch.tachyon.sonics.data.view.AudioChannelDataView;
import ch.tachyon.sonics.data.view.AudioDataView;
import ch.tachyon.sonics.data.view.AudioFileViewListener;
import ch.tachyon.sonics.data.view.ChannelViewType;
import ch.tachyon.sonics.data.view.IAudioChannelPanel;
import ch.tachyon.sonics.gui.file.view.spectrogram.CepstrogramOfflineBuffer;
import ch.tachyon.sonics.gui.file.view.spectrogram.GradientType;
import ch.tachyon.sonics.gui.file.view.spectrogram.SpectrogramOfflineBuffer;
import ch.tachyon.sonics.gui.file.view.waveform.WaveCurveOfflineBuffer;
import ch.tachyon.sonics.gui.file.view.waveform.WaveFormOfflineBuffer;
import ch.tachyon.sonics.gui.selectors.TimeRangeSelector;
import ch.tachyon.tunnel.utils.Debug;
import ch.tachyon.tunnel.utils.Monitor;
import ch.tachyon.tunnel.utils.ThreadUtils;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.awt.geom.Rectangle2D;
import java.lang.ref.Reference;
import java.lang.ref.SoftReference;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import org.welrano.common.audio.AudioMath;
import org.welrano.common.gui.AwtTools;
import org.welrano.common.utils.IDisposable;
import org.welrano.common.utils.InOut;
import org.welrano.common.utils.Out;

/**
 * The display of a channel.
 * 
 */
public class AudioChannelDataPanel extends JPanel implements AudioChannelListener, AudioFileViewListener, IAudioChannelPanel, Runnable, IDisposable {
	/**
	 * FFT resolution meant for a 44100 Hz file; buffer() clamps the file's sample rate to
	 * 4000..192000 and scales this power of two to that rate with AudioMath.adjustPowerOf2.
	 */
	private static final int SPECTROGRAM_44100_RESOLUTION = 4096;
	private static final GradientType SPECTROGRAM_GRADIENT = GradientType.RAINBOW;
	/** repaint interval after expensive refreshs */
	private static final int PAINT_INTERVAL = 500;
	/**
	 * Caps each follow-scroll step at currentWidth / 40 pixels, so an 800-pixel panel moves at
	 * most 20 pixels per playback update.
	 */
	private static final int MAX_SCROLL_RATIO = 40;
	/** minimum fraction of screen to repaint within the PAINT_INTERVAL on long paints */
	private static final int MIN_PAINT_FRACTION = 12;

	/**
	 * Filled over the whole panel before the selection and the audio data are drawn.
	 */
	private static final Color BACKGROUD_COLOR = Color.BLACK;

	/**
	 * Fills the whole panel while the refresher cannot get the file's read lock; it is also passed
	 * to the buffers.
	 */
	private static final Color BUSY_COLOR = Color.darkGray;
	private static final Color CURSOR_COLOR = Color.WHITE;
	private static final Color PLAY_CURSOR_COLOR = Color.GREEN;
	private static final Color PAUSE_CURSOR_COLOR = Color.ORANGE;
	/**
	 * Opaque gray painted under the audio data for each time selection.
	 */
	private static final Color SELECTION_BACKGROUND_COLOR = new Color(.75f, .75f, .75f, 1f);
	/**
	 * Translucent white painted over the audio data, so the selection stays visible even where the
	 * buffer image is opaque.
	 */
	private static final Color SELECTION_OVER_COLOR = new Color(1f, 1f, 1f, .25f);

	/**
	 * Set to null in dispose together with the other references.
	 */
	private Session session;

	private AudioChannel audioChannel;
	/**
	 * Visible sample range and vertical bounds used by every coordinate conversion; the refresher
	 * replaces it with dirtyRange under refreshLock.
	 */
	private AudioChannelDataRange viewRange;
	/**
	 * Soft reference that keeps the last buffer while the file is not current; it may be cleared
	 * under memory pressure, and buffer() then builds a new buffer.
	 */
	private Reference<IChannelOfflineDataBuffer> bufferCache;
	/**
	 * Strong reference, held only while this channel's file is the session's current file.
	 */
	private IChannelOfflineDataBuffer buffer;
	/**
	 * Taken from the current buffer; dataModified widens every modified range by this many samples
	 * on each side.
	 */
	private long smearAmount;
	/**
	 * True while this channel's file is the session's current file; decides whether buffer() keeps
	 * a strong reference.
	 */
	private boolean active;

	private ChannelViewType viewType;
	/**
	 * Preferred height; also the height of the full-width selection fill and of the busy repaint.
	 */
	private int height = 180;
	/**
	 * Starts at -1, so the first paint is always handled as a resize.
	 */
	private int currentWidth = -1;
	/** the refresh thread */
	private Thread refresher;
	/**
	 * Guards dirtyRange, dirtyStart, dirtyStop and the scroll requests; the refresher thread waits
	 * on it for work.
	 */
	private Object refreshLock = new Monitor("refreshLock");
	/**
	 * New view settings not yet adopted; the refresher moves them into viewRange and invalidates
	 * the cursors.
	 */
	private AudioChannelDataRange dirtyRange = null;
	/**
	 * Pending dirty sample range kept as a union of all requests; -1 means nothing is pending.
	 */
	private long dirtyStart = -1;
	private long dirtyStop = -1;
	/**
	 * Pixel and sample scroll deltas added up since the last handoff to the refresher.
	 */
	private int scrollRequestPixel = 0;
	private long scrollRequestFile = 0;
	/**
	 * Shared by all panels: counts refresher threads that are working, that is, not blocked in
	 * wait or in lockFile; playback logic leaves the cursor and the view alone while it is
	 * nonzero.
	 */
	private static final AtomicInteger nbRefreshing = new AtomicInteger();

	/**
	 * Set once follow-scrolling has aligned with the playhead; cleared by viewChanged and by each
	 * playback update.
	 */
	private boolean scrollingStable;

	/** time the refresher last woke up on a refresh request */
	private long lastCleanTime;
	/**
	 * Handles the view-drag gestures; all other mouse input goes to selector.
	 */
	private ViewDragger dragger;
	private TimeRangeSelector selector = new TimeRangeSelector();
	/**
	 * Set when the mouse enters, so the first following move gives the file focus.
	 */
	private boolean needsToFocus = false;

	/**
	 * The listener objects are kept so dispose can remove the same instances.
	 */
	private SessionListener sessionListener;
	private TransportAdapter transportAdapter;
	private SelectionAdapter selectionAdapter;
	private PlaybackListener playbackListener;

	/**
	 * lastCursorX is the column last repainted and gives the old end of the next repaint span;
	 * paintCursorX is what paintCursor draws; -1 means no cursor.
	 */
	private int lastCursorX = -1;
	private int paintCursorX = -1;
	private int lastPlaybackX = -1;
	private int paintPlaybackX = -1;
	/**
	 * Updated from the Transport listener and read by the playback cursor and scrolling logic.
	 */
	private PlayState playState = PlayState.STOP;

	/**
	 * Pause state the playback cursor was last painted with; a mismatch with playState forces a
	 * repaint in a new color.
	 */
	private boolean playbackPaused = false;
	private final Object cursorLock = new Monitor("cursorLock");


	/**
	 * Registers with session, channel, view, selection and transport, and starts the refresher
	 * thread at once, so dispose must be called to undo all of it.
	 */
	public AudioChannelDataPanel(Session session, AudioChannelDataView view, ChannelViewType viewType) {
		this.setOpaque(true);

		this.session = session;
		this.viewRange = new AudioChannelDataRange(view);
		this.audioChannel = view.getAudioChannel();
		this.viewType = viewType;
		// A panel built for a file that is not current keeps its buffer only through the soft
		// cache.
		this.active = session.getCurrentFile() == view.getAudioFile();

		this.sessionListener = new SessionAdapter() {
			@Override
			public void currentFileChanged(Session session, AudioFile audioFile) {
				// Dropping the strong reference leaves the buffer reachable only through
				// bufferCache.
				active = audioChannel != null && audioChannel.getFile() == audioFile;
				if (!active) {
					buffer = null;
				}
			}
		};
		session.addSessionListener(sessionListener);

		this.dragger = new ViewDragger(this, this, view.getAudioFile());

		audioChannel.addAudioChannelListener(this);
		// viewChanged from this registration clears scrollingStable.
		audioChannel.getFile().getView().addViewListener(this);

		SelectionInfo selectionInfo = this.audioChannel.getFile().getSelection();
		this.selectionAdapter = new SelectionAdapter() {
			@Override
			public void cursorPositionChanged(SelectionInfo selectionInfo) {
				AudioChannelDataPanel.this.cursorChanged(selectionInfo);
			}

			@Override
			public void selectionChanged(SelectionInfo selectionInfo, ISelection oldSelection, ISelection newSelection, boolean isAdjusting) {
				AudioChannelDataPanel.this.selectionChanged(oldSelection, newSelection);
			}
		};
		// Cursor moves and selection changes come back into cursorChanged and selectionChanged.
		selectionInfo.addSelectionListener(this.selectionAdapter);
		this.playbackListener = new PlaybackListener() {
			@Override
			public void playbackPositionChanged(SelectionInfo selectionInfo) {
				AudioChannelDataPanel.this.playbackCursorChanged(selectionInfo);
			}
		};
		selectionInfo.addPlaybackListener(this.playbackListener);

		this.transportAdapter = new TransportAdapter() {
			@Override
			public void playStateChanged(Transport transport, PlayState oldPlayState, PlayState newPlayState) {
				playState = newPlayState;
				SelectionInfo selectionInfo = AudioChannelDataPanel.this.audioChannel.getFile().getSelection();
				// Repaints even when the position is unchanged, so the cursor switches between the
				// play and pause colors.
				repaintPlaybackCursor(selectionInfo);
			}
		};
		Transport.getInstance().addTransportAdapter(this.transportAdapter);

		// Daemon thread, so it does not keep the JVM alive; dispose stops it with an interrupt.
		this.refresher = new Thread(this, "WaveForm Painter");
		this.refresher.setDaemon(true);
		this.refresher.start();

		// Press and click first make this channel's file current; drag-view gestures go to
		// dragger, everything else to selector.
		this.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseReleased(MouseEvent e) {
				if (dragger.isDragViewEvent(e)) {
					dragger.mouseReleased(e);
				} else {
					selector.mouseReleased(e);
				}
			}

			@Override
			public void mousePressed(MouseEvent e) {
				selectChannel();
				if (dragger.isDragViewEvent(e)) {
					dragger.mousePressed(e);
				} else {
					selector.mousePressed(e);
				}
			}

			@Override
			public void mouseClicked(MouseEvent e) {
				selectChannel();
				if (dragger.isDragViewEvent(e)) {
					dragger.mouseClicked(e);
				} else {
					selector.mouseClicked(e);
				}
			}

			@Override
			public void mouseEntered(MouseEvent e) {
				needsToFocus  = true;
			}
		});

		this.addMouseMotionListener(new MouseMotionAdapter() {

			@Override
			public void mouseMoved(MouseEvent e) {
				// Only the first move after the mouse enters focuses the file.
				if (needsToFocus) {
					focusChannel();
				}
				needsToFocus = false;
				selector.mouseMoved(e);
			}

			@Override
			public void mouseDragged(MouseEvent e) {
				if (dragger.isDragViewEvent(e)) {
					dragger.mouseDragged(e);
				} else {
					selector.mouseDragged(e);
				}
			}

		});
	}

	/**
	 * Takes refreshLock itself; since Java monitors are reentrant, callers already holding the
	 * lock can use it. ignoreScroll lets a running refresh continue while only a scroll is
	 * pending.
	 */
	private boolean needsRefresh(boolean ignoreScroll) {
		synchronized (this.refreshLock) {
			return dirtyStart >= 0 || dirtyStop >= 0 || (!ignoreScroll && scrollRequestPixel != 0);
		}
	}

	/**
	 * Replaces the pending request with the whole new view and drops the accumulated scroll,
	 * because the full view will be recomputed anyway.
	 */
	public void markDirty(AudioChannelDataView dataView) {
		synchronized (this.refreshLock) {
			dirtyRange = new AudioChannelDataRange(dataView);
			dirtyStart = dirtyRange.getStartPosition();
			dirtyStop = dirtyRange.getStopPosition();
			scrollRequestPixel = 0;
			scrollRequestFile = 0;
			// Wakes the refresher if it waits in waitForRefreshNotification.
			refreshLock.notify();
		}
	}

	/**
	 * Marks the whole visible range of the current view.
	 */
	private void markDirty() {
		markDirty(this.viewRange.getStartPosition(), this.viewRange.getStopPosition());
	}

	/**
	 * Merges with the pending range: pending 1000..2000 plus 1500..3000 gives 1000..3000.
	 */
	private void markDirty(long startPos, long stopPos) {
		synchronized (this.refreshLock) {
			if (dirtyStart < 0) {
				dirtyStart = startPos;
			} else {
				dirtyStart = Math.min(dirtyStart, startPos);
			}
			if (dirtyStop < 0) {
				dirtyStop = stopPos;
			} else {
				dirtyStop = Math.max(dirtyStop, stopPos);
			}
			refreshLock.notify();
		}
	}

	/**
	 * Vertical zoom change: the buffer recomputes only if verticalChange(false) says so; otherwise
	 * the existing image is just repainted with the new bounds.
	 */
	public void markUnpainted(AudioChannelDataView dataView) {
		viewRange.setVerticalCeil(dataView.getVerticalCeil());
		viewRange.setVerticalFloor(dataView.getVerticalFloor());
		IChannelOfflineDataBuffer buffer = buffer(false);
		if (buffer != null && buffer.verticalChange(false)) {
			markDirty();
		}
		repaint();
	}

	/**
	 * requests streamed scrolling
	 * 
	 * @param dataView
	 *            new settings
	 * @param pixelOffset
	 *            requested scrolling delta in pixels
	 */
	public void scroll(AudioChannelDataView dataView, long fileOffset, int pixelOffset) {
		// Scroll deltas add up only while no dirty range is pending; with one pending, the whole
		// new view is marked dirty and the deltas are dropped.
		synchronized (this.refreshLock) {
			dirtyRange = new AudioChannelDataRange(dataView);
			if (dirtyStart < 0 && dirtyStop < 0) {
				scrollRequestPixel += pixelOffset;
				scrollRequestFile += fileOffset;
			} else {
				dirtyStart = dirtyRange.getStartPosition();
				dirtyStop = dirtyRange.getStopPosition();
				scrollRequestPixel = 0;
				scrollRequestFile = 0;
			}
			refreshLock.notify();
		}
	}

	/**
	 * With ceil 1, floor -1 and a height of 200, 50 pixels give 0.5.
	 */
	public float toVertOffset(int pixelValue) {
		float verticalRange = this.viewRange.getVerticalCeil() - this.viewRange.getVerticalFloor();

		return pixelValue * verticalRange / this.getHeight();
	}

	/**
	 * Rounds to the nearest column; the max(1, ...) keeps an empty view from dividing by zero.
	 * View 0..1000 on 500 pixels maps sample 301 to (150500 + 500) / 1000 = 151.
	 */
	private int viewPosToXCoord(long viewPos, long viewStart, long viewStop, int width) {
		long viewRange = Math.max(1, viewStop - viewStart);
		return (int) (((viewPos - viewStart) * width + viewRange / 2) / viewRange);
	}

	/**
	 * A negative roundPos floors, zero rounds to nearest, a positive one rounds up. For view
	 * 0..1000 on 300 pixels, sample 5 gives 1, 2 and 2; an empty view gives 0.
	 */
	public int toXCoord(long position, int roundPos) {
		long viewStart = this.viewRange.getStartPosition();
		long viewStop = this.viewRange.getStopPosition();
		long viewRange = viewStop - viewStart;
		if (viewRange <= 0) {
			return 0;
		}
		int width = getWidth();
		if (roundPos < 0) {
			return (int) ((position - viewStart) * width / viewRange);
		} else if (roundPos == 0) {
			return (int) (((position - viewStart) * width + viewRange / 2) / viewRange);
		} else {
			// round-up
			return (int) (((position - viewStart) * width + viewRange - 1) / viewRange);
		}
	}

	/**
	 * Fractional coordinate clamped to 0..width, so selection rectangles stay inside the panel.
	 */
	private double toXCoordD(long position) {
		long viewStart = this.viewRange.getStartPosition();
		long viewStop = this.viewRange.getStopPosition();
		long viewRange = viewStop - viewStart;
		int width = getWidth();
		double result = (double) ((position - viewStart) * width + viewRange / 2) / viewRange;
		if (result < 0) {
			result = 0;
		} else if (result > width) {
			result = width;
		}
		return result;
	}

	/**
	 * Inverse of toXCoord with the same roundPos modes; for width 400 and a 2000-sample view, x =
	 * 100 with floor mode gives start + (200000 + 200) / 400 = start + 500.
	 */
	public long fromXCoord(int xCoord, int roundPos) {
		int width = getWidth();
		int wh = width / 2;
		long viewLength = this.viewRange.getStopPosition() - this.viewRange.getStartPosition();
		if (roundPos < 0) {
			return this.viewRange.getStartPosition() + (xCoord * viewLength + wh) / width;
		} else if (roundPos == 0) {
			return this.viewRange.getStartPosition() + (xCoord * viewLength + viewLength / 2 + wh) / width;
		} else {
			// round-up
			return this.viewRange.getStartPosition() + (xCoord * viewLength + viewLength - 1 + wh) / width;
		}
	}

	/**
	 * Rounds the magnitude and restores the sign, so positive and negative deltas map
	 * symmetrically: with 10000 samples on 500 pixels, 30 gives 2 and -30 gives -2.
	 */
	public int deltaToPixel(long viewDelta) {
		long viewStart = this.viewRange.getStartPosition();
		long viewStop = this.viewRange.getStopPosition();
		long viewRange = viewStop - viewStart;
		int width = getWidth();
		int xCoord;
		if (viewDelta > 0) {
			xCoord = (int) ((viewDelta * width + viewRange / 2) / viewRange);
		} else {
			xCoord = -(int) ((-viewDelta * width + viewRange / 2) / viewRange);
		}
		return xCoord;
	}

	/**
	 * Same symmetric rounding from pixels to samples: with 10000 samples on 500 pixels, 3 pixels
	 * give 60 and -3 give -60.
	 */
	public long deltaFromPixel(int xCoord) {
		long viewStart = this.viewRange.getStartPosition();
		long viewStop = this.viewRange.getStopPosition();
		long viewRange = viewStop - viewStart;
		int width = getWidth();
		long result;
		if (xCoord < 0) {
			result = -(-xCoord * viewRange + width / 2) / width;
		} else {
			result = (xCoord * viewRange + width / 2) / width;
		}
		return result;
	}

	// AudioFileViewListener
	@Override
	public void viewChanged(AudioDataView sessionView) {
		// Follow-scrolling has to realign after any external view change.
		this.scrollingStable = false;
	}

	// AudioChannelListener
	@Override
	public void dataModified(AudioChannel channel, long startPos, long stopPos) {
		// Widened by smearAmount on both sides and clamped to 0..channel length.
		startPos -= this.smearAmount;
		if (startPos < 0) {
			startPos = 0;
		}
		stopPos += this.smearAmount;
		if (stopPos > this.audioChannel.getLength()) {
			stopPos = this.audioChannel.getLength();
		}
		markDirty(startPos, stopPos);
	}

	@Override
	public void channelSizeChanged(AudioChannel channel, long oldSize, long newSize) {
		// Only the span between the old and new length changes: 1000 to 1500 marks 1000..1500.
		markDirty(Math.min(oldSize, newSize), Math.max(oldSize, newSize));
	}

	@Override
	public void transactionStateChanged(AudioChannel channel, boolean repaintNeeded) {
	}
	
	public void viewTypeChanged(AudioDataView view, ChannelViewType viewType) {
	}

	/**
	 * The same type is a no-op; otherwise the next buffer(true) builds a buffer of the new type.
	 */
	public void setViewType(ChannelViewType viewType) {
		if (this.viewType.equals(viewType)) {
			return;
		}
		this.viewType = viewType;
		markDirty();
	}

	@Override
	public Dimension getPreferredSize() {
		// Fixed preferred width of 200; the layout decides the real width.
		return new Dimension(200, this.height);
	}

	/**
	 * verticalChange(true) lets the buffer decide whether the height change needs a recompute;
	 * revalidate triggers a new layout.
	 */
	public void setHeight(int newHeight) {
		this.height = newHeight;
		IChannelOfflineDataBuffer buffer = buffer(false);
		if (buffer != null && buffer.verticalChange(true)) {
			markDirty();
		}
		this.revalidate();
	}

	/// Component
	@Override
	protected void paintComponent(Graphics graphics) {
		// After a width change this paint only clears the panel; the refresher recomputes and
		// repaints later.
		if (detectResizing(graphics))
			return;

		// Works on a copy, so color changes do not leak into the caller's Graphics.
		Graphics2D g = (Graphics2D) graphics.create();
		g.setColor(BACKGROUD_COLOR);
		g.fillRect(0, 0, this.getWidth(), this.getHeight());

		// Order matters: gray selection under the data, then the translucent overlay and cursors
		// on top; while busy, only the gray busy fill shows.
		this.prePaintSelection(g);
		paintAudioData(g);
		if (!this.paintedBusy) {
			this.postPaintSelection(g);
			paintCursor(g);
			paintPlaybackCursor(g);
		}
		g.dispose();
	}

	private boolean detectResizing(Graphics graphics) {
		int width = getWidth();
		if (width != currentWidth) {
			graphics.setColor(this.getBackground());
			graphics.fillRect(0, 0, getWidth(), getHeight());
			currentWidth = width;
			// Cursor columns depend on the width, so they are recomputed along with the whole
			// view.
			invalidateCursors();
			markDirty();
			return true;
		}
		return false;
	}

	/**
	 * buffer(true) may replace a buffer of the wrong type or width and mark the view dirty; the
	 * clip is limited to the buffer's width.
	 */
	private void paintAudioData(Graphics2D g) {
		IChannelOfflineDataBuffer buffer = this.buffer(true);
		Rectangle bounds = g.getClipBounds();
		int startX = bounds.x;
		int stopX = bounds.x + bounds.width;
		startX = Math.max(startX, 0);
		stopX = Math.min(stopX, buffer.getWidth());
		if (this.paintedBusy) {
			g.setColor(BUSY_COLOR);
			g.fillRect(0, 0, getWidth(), getHeight());
		} else {
			buffer.paint(this.viewRange, g, startX, stopX, getHeight());
		}
	}

	/**
	 * Reads the column under cursorLock because cursorChanged writes it from listener threads.
	 */
	private void paintCursor(Graphics2D g) {
		int cursorX = -1;
		synchronized (this.cursorLock) {
			cursorX = this.paintCursorX;
		}
		if (cursorX >= 0 && cursorX < getWidth()) {
			g.setColor(CURSOR_COLOR);
			g.fillRect(cursorX, 0, 1, getHeight());
		}
	}

	private void paintPlaybackCursor(Graphics2D g) {
		int playBackX = -1;
		boolean paused;
		synchronized (this.cursorLock) {
			playBackX = this.paintPlaybackX;
			paused = this.playbackPaused;
		}
		// -1 means no playback position; the color shows the painted pause state.
		if (playBackX >= 0) {
			if (paused) {
				g.setColor(PAUSE_CURSOR_COLOR);
			} else {
				g.setColor(PLAY_CURSOR_COLOR);
			}
			g.fillRect(playBackX, 0, 1, getHeight());
		}
	}

	private void prePaintSelection(Graphics2D g) {
		paintSelection(g, SELECTION_BACKGROUND_COLOR);
	}

	private void postPaintSelection(Graphics2D g) {
		paintSelection(g, SELECTION_OVER_COLOR);
	}

	/**
	 * Only TimeRangeSelection entries are drawn; a selection covering the whole view is filled at
	 * once, and one narrower than a fraction of a pixel after clamping is skipped.
	 */
	private void paintSelection(Graphics2D g, Color color) {
		SelectionInfo info = this.audioChannel.getFile().getSelection();
		g.setColor(color);
		Rectangle2D rect = new Rectangle2D.Double();
		int width = getWidth();
		for (ISelection selection : info.getSelections()) {
			if (selection instanceof TimeRangeSelection) {
				TimeRangeSelection trSelection = (TimeRangeSelection) selection;
				double minX = toXCoordD(trSelection.getStartPosition());
				double maxX = toXCoordD(trSelection.getStopPosition());
				if (minX <= 0 && maxX >= width) {
					g.fillRect(0, 0, width, this.height);
				} else if (maxX > minX) {
					rect.setFrame(minX, 0, maxX - minX, getHeight());
					g.fill(rect);
				}
			}
		}
	}

	/**
	 * Disposes the strong buffer, or else the cached one if it is still reachable, before buffer()
	 * creates a replacement.
	 */
	private void flushPreviousBuffer() {
		IChannelOfflineDataBuffer previous = this.buffer;
		if (previous == null && this.bufferCache != null) {
			previous = this.bufferCache.get();
		}
		if (previous != null) {
			previous.dispose();
		}
	}

	/**
	 * Synchronized on the panel, not on refreshLock. With checkType false an existing buffer is
	 * returned as is and one is built only when none is left; with true the type and width are
	 * checked against viewType. Waveforms use WaveFormOfflineBuffer when the view has at least one
	 * sample per pixel and WaveCurveOfflineBuffer otherwise: 300 samples on 800 pixels give a
	 * curve.
	 */
	private synchronized IChannelOfflineDataBuffer buffer(boolean checkType) {
		IChannelOfflineDataBuffer result = this.buffer;
		if (result == null && this.bufferCache != null) {
			result = this.bufferCache.get();
		}
		if (result == null || checkType) {
			int width = getWidth();
			float sampleRate = this.audioChannel.getFile().getSampleRate();
			// Clamps the rate only for the resolution calculation; the buffers still receive the
			// file's real rate.
			if (sampleRate < 4000) {
				sampleRate = 4000;
			} else if (sampleRate > 192000) {
				sampleRate = 192000;
			}
			int resolution = AudioMath.adjustPowerOf2(SPECTROGRAM_44100_RESOLUTION, 44100, sampleRate);
			if (viewType.equals(ChannelViewType.WAVEFORM)) {
				if (this.viewRange.getStopPosition() - this.viewRange.getStartPosition() >= width) {
					if (!(result instanceof WaveFormOfflineBuffer) || result.getWidth() != width) {
						flushPreviousBuffer();
						result = new WaveFormOfflineBuffer(width, getBackground(), BUSY_COLOR);
						markDirty();
					}
				} else {
					if (!(result instanceof WaveCurveOfflineBuffer) || result.getWidth() != width) {
						flushPreviousBuffer();
						result = new WaveCurveOfflineBuffer(width);
						markDirty();
					}
				}
			} else if (viewType.equals(ChannelViewType.SPECTROGRAM)) {
				// Exact class equality rather than instanceof, so an instance of any subclass is
				// replaced too.
				if (result == null || !result.getClass().equals(SpectrogramOfflineBuffer.class) || result.getWidth() != width) {
					flushPreviousBuffer();
					result = new SpectrogramOfflineBuffer(width, resolution, this.audioChannel.getFile().getSampleRate(), true,
							SPECTROGRAM_GRADIENT, getBackground(), BUSY_COLOR);
					markDirty();
				}
			} else if (viewType.equals(ChannelViewType.CEPSTROGRAM)) {
				if (!(result instanceof CepstrogramOfflineBuffer) || result.getWidth() != width) {
					flushPreviousBuffer();
					result = new CepstrogramOfflineBuffer(width, resolution, this.audioChannel.getFile().getSampleRate(), true,
							SPECTROGRAM_GRADIENT, getBackground(), BUSY_COLOR);
					markDirty();
				}
			} else {
				throw new IllegalStateException("Unsupported view type " + viewType);
			}
			// A new soft reference is made only when the cache does not already point at this
			// buffer.
			if (this.bufferCache == null || this.bufferCache.get() != result) {
				this.bufferCache = new SoftReference<IChannelOfflineDataBuffer>(result);
			}
			if (this.active) {
				this.buffer = result;
			} else {
				this.buffer = null;
			}
			// Each buffer gives its own amount by which modified ranges are widened.
			this.smearAmount = result.getSmearAmount();
		}
		return result;
	}

	///// Refresh

	private long lastPaintTime = -1;
	/**
	 * First column not yet included in a progress repaint during refreshAudio.
	 */
	private int lastPaintX = -1;
	/**
	 * Set when repainting is deferred or the buffer reports a dirty region; the next progress
	 * repaint then covers up to the end of the dirty columns.
	 */
	private boolean repaintDirtyRequested = false;
	/**
	 * Set for a modest scroll with no new data, so a pending scroll alone does not abort the
	 * refresh.
	 */
	private boolean refreshAfterScroll = false;
	/**
	 * Set after a successful buffer scroll; the whole panel is repainted once the refresh
	 * finishes.
	 */
	private boolean fullRepaint = false;
	/**
	 * Volatile because the refresher writes it and the paint thread reads it.
	 */
	private volatile boolean paintedBusy = false;

	/**
	 * The refresher thread. Waits on the refreshLock monitor until there is something to do. If the
	 * read lock on the audio file cannot be obtained, a `Busy` notification is painted to the
	 * screen.
	 */
	public void run() {
		// Counted as working from the start, except while waiting for work or for the file lock.
		nbRefreshing.incrementAndGet();
		try {
			for (;;) {
				// Fresh snapshot of the pending request for each pass.
				RefreshData rd = new RefreshData();
				boolean interrupted = waitForRefreshNotification(rd);
				if (interrupted) {
					// ok clean end of day for this thread
					return;
				}
				try {
					boolean success;
					try {
						// Not counted as working while blocked on the file lock, so playback
						// scrolling is not held up by a refresher that is only waiting.
						nbRefreshing.decrementAndGet();
						success = lockFile();
						if (!success) {
							// Paints the busy state and marks the whole view dirty again, so the
							// next pass retries the lock at once.
							repaintAsBusy(rd);
							Debug.info("Could not refresh");
							// ok, didn't get the lock -> drop the work and try again
							continue;
						}
						this.paintedBusy = false;
					} catch (InterruptedException ex) {
						// ok clean end of day for this thread
						return;
					} finally {
						nbRefreshing.incrementAndGet();
					}
					// A closed file ends the thread; the finally blocks still release the lock and
					// the counter.
					if (!this.session.isOpened(this.audioChannel.getFile())) {
						// ok clean end of day for this thread
						return;
					}

					// Set when the view was replaced, since cursor columns depend on the view
					// range.
					if (rd.invalidateCursors) {
						invalidateCursors();
					}

					long viewStart = this.viewRange.getStartPosition();
					long viewStop = this.viewRange.getStopPosition();
					// deal with scrolling first => dirty range has changed
					this.refreshAfterScroll = false;
					this.fullRepaint = false;
					if (rd.scrollDeltaPixel != 0) {
						processScrolling(rd, viewStart, viewStop);
					}

					// Nothing dirty and no strip exposed by scrolling, so no recompute is needed.
					if (rd.dirtyStart < 0 && rd.dirtyStop < 0)
						continue;
					processRefresh(rd.dirtyStart, rd.dirtyStop, viewStart, viewStop);
				} finally {
					// Releases the read lock on every path, including continue.
					unlockFile();
				}
			}
		} finally {
			nbRefreshing.decrementAndGet();
		}
	}

	/**
	 * Request handed from the refreshLock fields to the refresher thread.
	 */
	static class RefreshData {
		long dirtyStart;
		long dirtyStop;
		int scrollDeltaPixel;
		long scrollDeltaFile;
		boolean invalidateCursors;
	}

	/**
	 * 
	 * @param rd
	 *            receives the new data
	 * @return true if thread should terminate
	 */
	private boolean waitForRefreshNotification(@Out RefreshData rd) {
		// Loops on needsRefresh so a spurious wake-up goes back to waiting; an interrupt ends the
		// thread. On exit it adopts dirtyRange, copies the request with the scroll deltas negated,
		// and clears the shared fields.
		synchronized (this.refreshLock) {
			for (;;) {
				if (needsRefresh(false))
					break;
				nbRefreshing.decrementAndGet();
				try {
					refreshLock.wait();
				} catch (InterruptedException ex) {
					// ok clean end of day for this thread
					return true;
				} finally {
					nbRefreshing.incrementAndGet();
				}
				// processRefresh compares this time with PAINT_INTERVAL to decide whether an
				// immediate repaint is worth it.
				lastCleanTime = System.currentTimeMillis();
			}
			if (this.dirtyRange != null) {
				this.viewRange = this.dirtyRange;
				this.dirtyRange = null;
				rd.invalidateCursors = true;
			}
			rd.dirtyStart = dirtyStart;
			rd.dirtyStop = dirtyStop;
			rd.scrollDeltaPixel = -this.scrollRequestPixel;
			rd.scrollDeltaFile = -this.scrollRequestFile;
			dirtyStart = -1;
			dirtyStop = -1;
			scrollRequestPixel = 0;
			scrollRequestFile = 0;
			refreshLock.notify();
			return false;
		}
	}

	/**
	 * Only the first failure repaints; later failures just keep the whole view marked dirty.
	 */
	private void repaintAsBusy(RefreshData rd) {
		if (!this.paintedBusy) {
			this.paintedBusy = true;
			this.repaint(0, 0, getWidth(), this.height);
		}
		synchronized (refreshLock) {
			markDirty();
		}
	}

	/**
	 * prepare repaint from scroll when possible
	 */
	private void processScrolling(@InOut RefreshData rd, long viewStart, long viewStop) {
		// When the buffer can shift its image, only the strip uncovered by the scroll needs new
		// data; otherwise the whole view is recomputed.
		IChannelOfflineDataBuffer buffer = this.buffer(false);
		boolean success = false;
		if (buffer != null) {
			success = buffer.scroll(rd.scrollDeltaPixel);
		}
		if (!success) {
			// scrolling not supported by this type buffer -> full repaint
			rd.dirtyStart = viewStart;
			rd.dirtyStop = viewStop;
		} else {
			// With width 800, a scroll under 200 pixels and no other dirty data counts as modest.
			if (rd.dirtyStart < 0 && rd.dirtyStop < 0 && Math.abs(rd.scrollDeltaPixel) < getWidth() / 4) {
				// modest scroll with no new data -> repaint state
				this.refreshAfterScroll = true;
			}
			// For view 1000..5000 and scrollDeltaFile 400 the strip is 1000..1400; for -400 it is
			// 4600..5000, merged with any pending range.
			if (rd.scrollDeltaFile > 0) {
				// left scroll: range at start of window
				rd.dirtyStart = viewStart;
				if (rd.dirtyStop < 0) {
					rd.dirtyStop = viewStart + rd.scrollDeltaFile;
				} else {
					rd.dirtyStop = Math.max(rd.dirtyStop, viewStart + rd.scrollDeltaFile);
				}
			} else {
				// right scroll: range at end of window
				rd.dirtyStop = viewStop;
				if (rd.dirtyStart < 0) {
					rd.dirtyStart = viewStop + rd.scrollDeltaFile;
				} else {
					rd.dirtyStart = Math.min(rd.dirtyStart, viewStop + rd.scrollDeltaFile);
				}
			}
			this.fullRepaint = true;
		}
	}

	/**
	 * Clips to the view, skips panels with no size or that are not on screen, then converts with
	 * floor at the start and ceiling at the stop, so partial columns are included.
	 */
	private void processRefresh(long dirtyStart, long dirtyStop, long viewStart, long viewStop) {
		assert dirtyStart >= 0 && dirtyStop >= 0;
		dirtyStart = Math.max(dirtyStart, viewStart);
		dirtyStop = Math.min(dirtyStop, viewStop);
		if (dirtyStop <= dirtyStart)
			// empty range
			return;

		int width = getWidth();
		int height = getHeight();
		if (width <= 0 || height <= 0 || this.currentWidth <= 0 || !this.isShowing())
			// skip paint updates on pictures we don't have
			// or that are not onscreen
			return;

		IChannelOfflineDataBuffer buffer = this.buffer(true);
		// calculate x coordinates of range to paint
		int startX = this.toXCoord(dirtyStart, -1);
		int stopX = this.toXCoord(dirtyStop, 1);
		startX = Math.max(startX, 0);
		stopX = Math.min(stopX, buffer.getWidth());
		if (startX >= stopX)
			// empty range
			return;

		long stopPos = dirtyStop;
		// Samples per pixel: 44100 samples on 441 pixels give 100.
		float reduction = (float) (((double) (viewStop - viewStart)) / width);
		buffer.markDirty(startX, stopX);
		// Repainting is deferred when the refresher woke recently and the global lock is free, or
		// when at most a quarter of the width changed; otherwise the invalidated columns are shown
		// at once.
		if ((System.currentTimeMillis() <= lastCleanTime + PAINT_INTERVAL && !AudioChannelDataView.fileAccessLock.isLocked())
				|| stopX - startX <= width / 4) {
			this.repaintDirtyRequested = true;
		} else {
			// repaint immediately what was invalidated
			this.repaint(startX, 0, stopX - startX + 1, height);
		}
		try {
			// Static lock shared by all panels, so their recomputations run one at a time.
			AudioChannelDataView.fileAccessLock.lock();
			refreshAudio(viewStart, width, height, buffer, startX, stopX, stopPos, reduction);
		} finally {
			AudioChannelDataView.fileAccessLock.unlock();
		}
	}

	/**
	 * The buffer calls the observer as columns complete; returning false aborts and re-marks the
	 * rest, pos..stopPos, or the whole view if a scroll is pending.
	 */
	private void refreshAudio(final long viewStart, int width, int height, IChannelOfflineDataBuffer buffer, int startX, final int stopX,
			final long stopPos, float reduction) {
		this.lastPaintX = startX;
		this.lastPaintTime = System.currentTimeMillis();
		try {
			final int dirtyStopX = stopX;
			final int minWidth = width / MIN_PAINT_FRACTION;
			buffer.refresh(this.audioChannel, this.viewRange, startX, stopX, viewStart, reduction, height, new IRefreshObserver() {
				// returns false when the refresh should be aborted
				@Override
				public boolean refreshed(IChannelOfflineDataBuffer buffer, int x, long pos, boolean regionDirty) {
					synchronized (refreshLock) {
						if (needsRefresh(refreshAfterScroll)) {
							if (scrollRequestPixel == 0) {
								markDirty(pos, stopPos);
							} else {
								markDirty();
							}
							return false;
						}
					}
					// A dirty region reported by the buffer widens the next progress repaint to
					// the end of the dirty columns.
					repaintDirtyRequested = repaintDirtyRequested | regionDirty;
					// repaint what is done
					// visible progress per PAINT_INTERVAL and at least 1/MIN_PAINT_FRACTION of window
					long now = System.currentTimeMillis();
					// Progress is shown only after PAINT_INTERVAL has passed and at least width /
					// MIN_PAINT_FRACTION new columns are done.
					if (now >= lastPaintTime + PAINT_INTERVAL
							&& x - lastPaintX >= minWidth) {
						final int SINGLE_PIXEL_THRESHOLD = 1;
						if (repaintDirtyRequested) {
							repaint(lastPaintX, 0, dirtyStopX - lastPaintX, getHeight());
							repaintDirtyRequested = false;
						} else {
							repaint(lastPaintX, 0, x - lastPaintX + SINGLE_PIXEL_THRESHOLD, getHeight());
						}
						lastPaintX = x;
						lastPaintTime = now;
					}
					return true;
				}
			});
			// After a buffer scroll the whole panel is stale; otherwise only the columns after the
			// last progress repaint are.
			if (this.fullRepaint) {
				repaint();
			} else {
				repaint(this.lastPaintX, 0, stopX - this.lastPaintX + 1, getHeight());
			}
			this.refreshAfterScroll = false;
			this.fullRepaint = false;
		} catch (Throwable ex) {
			Debug.error(ex);
		}
	}

	/**
	 * Whether the refresher currently holds the file's read lock; unlockFile releases only when
	 * this is set.
	 */
	private boolean fileLocked = false;

	/**
	 * lockReadWait returns null on success and otherwise the owner's name, which here means
	 * failure without an exception.
	 */
	private boolean lockFile() throws InterruptedException {
		if (!this.fileLocked) {
			String owner = audioChannel.getFile().lockReadWait("Refreshing display", 500);
			if (owner != null)
				return false;
			this.fileLocked = true;
		}
		return true;
	}

	private void unlockFile() {
		if (this.fileLocked) {
			this.audioChannel.getFile().unlockRead("Refreshing display");
			this.fileLocked = false;
		}
	}

	/**
	 * Makes the file current, points the selector at this channel and moves keyboard focus to the
	 * play/stop action.
	 */
	private void selectChannel() {
		this.session.setCurrentFile(this.audioChannel.getFile());
		this.selector.setCurrentChannel(this.audioChannel);
		PlayStopAction.requestFocus();
	}
	private void focusChannel() {
		this.session.setFocusedFile(this.audioChannel.getFile());
		this.selector.setCurrentChannel(this.audioChannel);
		needsToFocus = false;
	}
	
	/**
	 * Repaint span from minX to maxX and the new cursor column, with -1 for none.
	 */
	static class CursorDetails {
		public final int minX;
		public final int maxX;
		public final int newX;

		public CursorDetails(int minX, int maxX, int newX) {
			this.minX = minX;
			this.maxX = maxX;
			this.newX = newX;
		}
	}

	/**
	 * Recomputes both cursors against the current view range and width.
	 */
	private void invalidateCursors() {
		SelectionInfo sInfo = this.audioChannel.getFile().getSelection();
		cursorChanged(sInfo);
		playbackCursorChanged(sInfo);
	}

	/**
	 * Repaints the span from the old to the new column: moving from 100 to 140 repaints 41 columns
	 * starting at 100.
	 */
	public void cursorChanged(SelectionInfo selectionInfo) {
		CursorDetails cd = cursorPositionChanged(selectionInfo.getCursorPosition(), lastCursorX, false);
		if (cd != null) {
			synchronized (cursorLock) {
				this.paintCursorX = cd.newX;
				lastCursorX = cd.newX;
				repaint(cd.minX, 0, cd.maxX - cd.minX + 1, getHeight());
			}
		}
	}

	/**
	 * Repaints the playback cursor.
	 * Tries to scroll if needed and worth it.
	 * 
	 */
	public void playbackCursorChanged(SelectionInfo selectionInfo) {
		// no tampering whilst a refresh is going on during playback
		if (nbRefreshing.get() > 0 && this.playState == PlayState.PLAY) return;
		// Follow-scrolling first; if it did not handle the update, page-scrolling; then the cursor
		// is redrawn.
		if (this.followPlaybackCursorIfWorth(selectionInfo)) return;
		moveToNextPageIfWorth(selectionInfo);
		this.scrollingStable = false; // media cursor might outpace scrolling
		repaintPlaybackCursor(selectionInfo);
	}

	/**
	 * Allows only one posted view scroll at a time; it is cleared on the Swing thread after
	 * scrolling or on each early return.
	 */
	private final AtomicBoolean handlingPlaybackScroll = new AtomicBoolean(false);

	/**
	 * Checks if we're entitled to continue along scrolling and just does it if both
	 * possible and worth it/needed.
	 * 
	 * @param selectionInfo
	 * @return is true if all is done regarding scrolling logic, false otherwise
	 */
	private boolean followPlaybackCursorIfWorth(SelectionInfo selectionInfo) {
		// Keeps the playhead near two thirds of the width. With width 900: maxSkew 300, maxScroll
		// 22, target column 600; a playhead at 640 is 40 columns ahead and is brought 22 columns
		// closer.
		if (!Transport.getInstance().isScrolling()) return false;
		if (selectionInfo.getPlaybackPosition() < 0 || this.playState == PlayState.PAUSE) return false;

		boolean isFirstChan = (audioChannel.getFile().getData().getChannel(0, true) == audioChannel);

		// make sure we don't get hammered by parallel scroll ...
		if (nbRefreshing.get() != 0 || !this.handlingPlaybackScroll.compareAndSet(false, true)) return true;

		int maxSkew = currentWidth / 3; // over playhead of maxSkew pixels => too big a skew
		int maxScroll = currentWidth / MAX_SCROLL_RATIO; // only certain amount of scrolling allowed

		// retrieve old values
		long curStart = viewRange.getStartPosition();
		long curStop = viewRange.getStopPosition();
		// start + 2/3 of the range: for view 0..900, (0 + 1800) / 3 = 600.
		long curPos = (curStart + curStop * 2) / 3; // position at two thirds of the view
		long newPos = selectionInfo.getPlaybackPosition();
		int curXPos = currentWidth * 2 / 3;
		int newXPos = toXCoord(newPos, 0);
		int deltaX = newXPos - curXPos;
		boolean wasStable = this.scrollingStable;
		this.scrollingStable = true;

		// adjust scroll steps if they are too much
		if (deltaX > maxScroll && deltaX <= maxSkew) {
			newXPos = curXPos + maxScroll;
			newPos = this.fromXCoord(newXPos, 0);
			repaintPlaybackCursor(selectionInfo);
			scrollingStable = false;
		}

		// perform scrolling
		long lastPos = audioChannel.getFileLength();
		if (Transport.getInstance().isSelectionOnly() && !selectionInfo.isEmpty()) {
			lastPos = selectionInfo.getBoundingStopPosition();
		}
		// The scrolled view must end before the file end, or before the selection end when only
		// the selection plays.
		boolean inRange = curStop + (newPos - curPos) < lastPos;
		boolean smallEnough = deltaX > 0 && deltaX <= maxSkew;
		// Scrolls only from a non-Swing thread, and posts the view change to Swing.
		if (inRange && smallEnough && !SwingUtilities.isEventDispatchThread()) {
			boolean otherChanges = this.playbackPaused ^ this.playState == PlayState.PAUSE;
			if (otherChanges) {
				repaintPlaybackCursor(selectionInfo);
			}
			// Once scrolling becomes stable, the cursor is pinned to the two-thirds column.
			if (scrollingStable && !wasStable) {
				this.paintPlaybackX = getWidth() * 2 / 3;
				this.lastPlaybackX = this.paintPlaybackX;
			}
			// The other channels only update their cursor state and leave the shared file view to
			// channel 0.
			if (!isFirstChan) {
				// only the first channel scrolls the file view
				this.handlingPlaybackScroll.set(false);
				return true;
			}
			final long delta = newPos - curPos;
			AwtTools.invokeInSwing(new Runnable() {
				@Override
				public void run() {
					audioChannel.getView().getAudioFile().getView().scroll(delta);
					handlingPlaybackScroll.set(false);
				}
			});
			return true;
		}
		this.handlingPlaybackScroll.set(false);
		return false;
	}

	/**
	 * Performs page scrolling.
	 * 
	 * @param selectionInfo
	 */
	private void moveToNextPageIfWorth(SelectionInfo selectionInfo) {
		// Page mode, used when the transport is not scrolling: it pages once the playhead reaches
		// the view end and lies within 4/3 of the width.
		if (Transport.getInstance().isScrolling()) return;
		if (selectionInfo.getPlaybackPosition() < 0 || this.playState == PlayState.PAUSE) return;

		boolean isFirstChan = (audioChannel.getFile().getData().getChannel(0, true) == audioChannel);

		// test same as scrolling
		if (nbRefreshing.get() != 0 || !this.handlingPlaybackScroll.compareAndSet(false, true)) return;

		int maxSkew = currentWidth + currentWidth / 3; // over playhead of maxSkew pixels => too big a skew

		// retrieve old values
		long curStart = viewRange.getStartPosition();
		long curStop = viewRange.getStopPosition();
		long newPos = selectionInfo.getPlaybackPosition();
		int newXPos = toXCoord(newPos, 0);

		// perform "page down"
		long lastPos = audioChannel.getFileLength();
		if (Transport.getInstance().isSelectionOnly() && !selectionInfo.isEmpty()) {
			lastPos = selectionInfo.getBoundingStopPosition();
		}
		boolean inRange = curStop < lastPos;
		boolean timeToPage = newPos >= curStop && newXPos <= maxSkew;
		if (inRange && timeToPage && !SwingUtilities.isEventDispatchThread()) {
			if (!isFirstChan) {
				// only the first channel scrolls the file view
				this.handlingPlaybackScroll.set(false);
				return;
			}
			// View 0..10000 with lastPos 25000 pages by 10000; with lastPos 15000 it pages by
			// 5000, so the view ends at lastPos.
			newPos = curStop;
			if (newPos + curStop - curStart > lastPos) {
				newPos = lastPos - curStop + curStart;
			}
			final long delta = newPos - curStart;
			AwtTools.invokeInSwing(new Runnable() {
				@Override
				public void run() {
					audioChannel.getView().getAudioFile().getView().scroll(delta);
					handlingPlaybackScroll.set(false);
				}
			});
			return;
		}
		this.handlingPlaybackScroll.set(false);
	}

	/**
	 * Actually does the update of the playback cursor.
	 * Performs the repaint instruction.
	 * 
	 * @param selectionInfo
	 */
	private void repaintPlaybackCursor(SelectionInfo selectionInfo) {
		// True when the painted pause state differs from playState, forcing a repaint even if the
		// column is unchanged.
		boolean otherChanges = this.playbackPaused ^ this.playState == PlayState.PAUSE;
		CursorDetails cd = cursorPositionChanged(selectionInfo.getPlaybackPosition(), lastPlaybackX, otherChanges);
		if (cd != null) {
			synchronized (cursorLock) {
				this.paintPlaybackX = cd.newX;
				lastPlaybackX = cd.newX;
				this.playbackPaused = playState == PlayState.PAUSE;
				repaint(cd.minX, 0, cd.maxX - cd.minX + 1, getHeight());
			}
		}
	}

	/**
	 * Returns null when nothing needs repainting; otherwise the span is the union of the old and
	 * new columns clamped to 0..width. A negative position gives newX -1, which erases the old
	 * cursor.
	 */
	private CursorDetails cursorPositionChanged(long position, int lastX, boolean otherChanges) {
		int width = getWidth();
		long viewStart = this.viewRange.getStartPosition();
		long viewStop = this.viewRange.getStopPosition();

		int minX = Integer.MAX_VALUE;
		int maxX = Integer.MIN_VALUE;
		int newX = -1;
		if (position >= 0) {
			newX = viewPosToXCoord(position, viewStart, viewStop, width);
			if (newX == lastX && !otherChanges) {
				return null;
			}
			minX = Math.min(minX, newX);
			maxX = Math.max(maxX, newX);
		}
		if (lastX >= 0) {
			minX = Math.min(minX, lastX);
			maxX = Math.max(maxX, lastX);
		}
		minX = Math.max(minX, 0);
		maxX = Math.min(maxX, width);
		if (minX > maxX && !otherChanges) {
			return null;
		}

		return new CursorDetails(minX, maxX, newX);
	}

	/**
	 * Two nulls repaint everything; otherwise the union of both bounding ranges, floor at the
	 * start and ceiling at the stop, clamped to the panel.
	 */
	private void selectionChanged(ISelection oldSelection, ISelection newSelection) {
		if (oldSelection == null && newSelection == null) {
			repaint();
			return;
		}
		int width = getWidth();
		int minX = width;
		if (oldSelection != null) {
			minX = Math.min(minX, toXCoord(oldSelection.getBoundingStartPosition(), -1));
		}
		if (newSelection != null) {
			minX = Math.min(minX, toXCoord(newSelection.getBoundingStartPosition(), -1));
		}
		if (minX < 0) {
			minX = 0;
		}
		int maxX = 0;
		if (oldSelection != null) {
			maxX = Math.max(maxX, toXCoord(oldSelection.getBoundingStopPosition(), 1));
		}
		if (newSelection != null) {
			maxX = Math.max(maxX, toXCoord(newSelection.getBoundingStopPosition(), 1));
		}
		if (maxX > width) {
			maxX = width;
		}

		// A selection entirely left of the view can leave maxX below minX, and nothing is
		// repainted.
		if (minX <= maxX) { // could be maxX=minX-1 => no update
			repaint(minX, 0, maxX - minX + 1, getHeight());
		}
	}

	@Override
	public String toString() {
		return "AudioChannelDataPanel[chan=" + audioChannel.getChannelIndex() + "]";
	}

	/**
	 * Unregisters all listeners, interrupts the refresher and waits up to 3000 ms for it, disposes
	 * the strong or cached buffer, then drops its references.
	 */
	@Override
	public void dispose() {
		this.audioChannel.removeAudioChannelListener(this);
		this.audioChannel.getFile().getView().removeViewListener(this);
		this.audioChannel.getFile().getSelection().removeSelectionListener(this.selectionAdapter);
		this.audioChannel.getFile().getSelection().removePlaybackListener(this.playbackListener);
		this.refresher.interrupt();
		ThreadUtils.join(this.refresher, 3000);
		this.session.removeSessionListener(this.sessionListener);
		Transport.getInstance().removeTransportAdapter(this.transportAdapter);
		if (this.buffer == null && this.bufferCache != null) {
			this.buffer = this.bufferCache.get();
		}
		if (this.buffer != null) {
			this.buffer.dispose();
		}

		this.session = null;
		this.audioChannel = null;
		this.viewRange = null;
		this.buffer = null;
		this.bufferCache = null;
		this.refresher = null;
		this.dragger = null;
		this.selector = null;
	}
}
