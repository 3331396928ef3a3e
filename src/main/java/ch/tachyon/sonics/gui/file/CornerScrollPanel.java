/*
 * Pans an audio file's view with the mouse: a button-1 press records the view's horizontal and
 * vertical ranges, and each drag event turns the mouse movement into sample and vertical offsets
 * through the file's merged channel panel. Pressing any other button during a drag puts the
 * recorded ranges back. A double click shows the whole file, and a triple click redistributes and
 * then refits the file panel heights. The background colour is read from the look and feel at
 * construction and after each change, and painting only fills the panel with it.
 */
package ch.tachyon.sonics.gui.file;

import ch.tachyon.sonics.data.audio.AudioFile;
import ch.tachyon.sonics.data.view.AudioDataView;
import ch.tachyon.sonics.data.view.IAudioChannelPanel;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;

import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.border.BevelBorder;

import org.welrano.common.gui.AwtTools;
import org.welrano.common.gui.ILafListener;

public class CornerScrollPanel extends JPanel implements ILafListener {

	private final FilePanel filePanel;
	private final AudioFile audioFile;
	private Color background;

	/**
	 * True only between a button-1 press and the release or a cancelling press; lastX and lastY
	 * hold the previous mouse point, so each drag event scrolls by its own increment only.
	 */
	private boolean dragging = false;
	private int lastX;
	private int lastY;
	/**
	 * View ranges captured at the press, restored if another button is pressed while dragging.
	 */
	private long startStartPos;
	private long startStopPos;
	private float startFloor;
	private float startCeil;

	public CornerScrollPanel(AudioFile audioFile, FilePanel filePanel) {
		this.filePanel = filePanel;
		this.audioFile = audioFile;

		setOpaque(true);
		setBorder(new BevelBorder(BevelBorder.RAISED));
		setToolTipText("<html><body>Click and drag to move in any direction<p>Double-click to fit window height</body></html>");

		MyMouseAdapter mouseAdapter = new MyMouseAdapter();
		addMouseListener(mouseAdapter);
		addMouseMotionListener(mouseAdapter);

		updateLaf();
		AwtTools.addPostLafListener(this);
	}

	public void lookAndFeelChanged(String lafClassName) {
		// A hidden panel takes the new color now and shows it on its next paint.
		updateLaf();
		if (!isShowing())
			return;

		repaint();
	}

	private void updateLaf() {
		// Wait here so any subsequent drawing will use new colors
		AwtTools.invokeAndWait(new Runnable() {
			public void run() {
				background = AwtTools.backgroundColor(CornerScrollPanel.this);
			}
		});
	}

	class MyMouseAdapter implements MouseListener, MouseMotionListener {

		public void mouseClicked(MouseEvent e) {
			if (e.getButton() != MouseEvent.BUTTON1) {
				return;
			}

			if (e.getClickCount() == 2) {
				CornerScrollPanel.this.fullFit();
			} else if (e.getClickCount() == 3) {
				CornerScrollPanel.this.fitSize();
			}
		}

		public void mousePressed(MouseEvent e) {
			if (e.getButton() != MouseEvent.BUTTON1) {
				if (dragging) {
					audioFile.getView().setVisibleRange(startStartPos, startStopPos);
					audioFile.getView().setVerticalRange(startCeil, startFloor);
					dragging = false;
					// A null cursor makes the window fall back to its default cursor, undoing the
					// move cursor set while dragging.
					AwtTools.getWindow(CornerScrollPanel.this).setCursor(null);
				}
				return; // Only drag with mouse button 1.
			}

			lastX = e.getX();
			lastY = e.getY();

			AudioDataView view = audioFile.getView();

			// Store initial values so they can be restored if another button is pressed
			startStartPos = view.getStartPosition();
			startStopPos = view.getStopPosition();

			startFloor = view.getVerticalFloor();
			startCeil = view.getVerticalCeil();

			dragging = true;
		}

		public void mouseDragged(MouseEvent e) {
			if (!dragging) {
				return;
			}

			AwtTools.getWindow(CornerScrollPanel.this).setCursor(Cursor.getPredefinedCursor(Cursor.MOVE_CURSOR));

			int newX = e.getX();
			int newY = e.getY();

			int deltaX = newX - lastX;
			int deltaY = newY - lastY;

			// The horizontal delta is negated while the vertical one is passed unchanged.
			scrollBy(-deltaX, deltaY);

			// Moving the reference point makes the next event relative, e.g. moves to x=10, then
			// 13, then 15 scroll by 3 and then 2.
			lastX = newX;
			lastY = newY;
		}

		public void mouseMoved(MouseEvent e) {
		}

		public void mouseReleased(MouseEvent e) {
			dragging = false;
			AwtTools.getWindow(CornerScrollPanel.this).setCursor(null);
		}

		public void mouseEntered(MouseEvent e) {

		}

		public void mouseExited(MouseEvent e) {

		}
	}

	private void fitSize() {
		filePanel.distributeHeight();
		// fitHeight is queued behind events already pending on the event thread, so it runs after
		// those that distributeHeight may have posted.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				filePanel.fitHeight();
			}
		});
	}

	private void fullFit() {
		audioFile.getView().setAllVisible();
	}

	private void scrollBy(int deltaX, int deltaY) {
		IAudioChannelPanel panel = audioFile.getMergedPanel();

		// A zero delta skips that axis, so a purely vertical drag leaves the horizontal range
		// untouched.
		if (deltaX != 0) {
			long deltaPos = panel.deltaFromPixel(deltaX);
			audioFile.getView().scroll(deltaPos);
		}

		if (deltaY != 0) {
			float offset = panel.toVertOffset(deltaY);
			audioFile.getView().scrollVertical(offset);
		}
	}

	@Override
	protected void paintComponent(Graphics graphics) {
		// Drawing on a copy that is then disposed keeps the colour change out of the caller's
		// Graphics.
		Graphics2D g = (Graphics2D) graphics.create();

		g.setColor(background);
		g.fillRect(0, 0, getWidth(), getHeight());

		g.dispose();
	}

}
