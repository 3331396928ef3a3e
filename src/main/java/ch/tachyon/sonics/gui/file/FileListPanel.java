/*
 * Stacks one FilePanel per session file, each followed by a draggable separator, in a vertically
 * scrolling column kept in step with the session's file additions and removals. Session callbacks
 * are re-posted to the event thread, where fileAdded0 and fileRemoved0 build or tear down a panel
 * and record it in both a list, used for disposal, and a map keyed by AudioFile, used for lookup.
 * Presses, drags, releases and clicks on a separator are forwarded to the FilePanel above it. A
 * width given to setWidth overrides the preferred width until resetWidth.
 */
package ch.tachyon.sonics.gui.file;

import ch.tachyon.sonics.data.Session;
import ch.tachyon.sonics.data.SessionListener;
import ch.tachyon.sonics.data.audio.AudioFile;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.BoxLayout;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

import org.welrano.common.gui.AwtTools;
import org.welrano.common.gui.TableLayout;
import org.welrano.common.utils.IDisposable;

public class FileListPanel extends JPanel implements SessionListener, IDisposable {

	/** Thickness of the stripe separating the files */
	private static final int FILE_SEPARATOR_WIDTH = 6;

	private JScrollPane scroller;
	private JPanel contentPanel;

	/**
	 * The list and the map hold the same FileDetails objects and are updated together on add and
	 * remove.
	 */
	private List<FileDetails> fileDetails = new ArrayList<FileDetails>();

	static class FileDetails {
		public FilePanel panel;
		public JSeparator separator;
	}

	private Map<AudioFile, FileDetails> file2detail = new HashMap<AudioFile, FileDetails>();
	
	private Session session;
	/**
	 * -1 means no override; any value of zero or less keeps the layout's preferred width.
	 */
	private int width = -1;

	public FileListPanel(Session session) {
		this.session = session;
		session.addSessionListener(this);

		super.setLayout(new BorderLayout());

		JPanel scrollView = new JPanel();
		scroller = new JScrollPane(scrollView);
		// With no horizontal scrolling, the content is held to the viewport width.
		scroller.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		scroller.getVerticalScrollBar().setUnitIncrement(12);

		super.add(scroller, BorderLayout.CENTER);

		// Putting the content at NORTH of a BorderLayout gives it its preferred height instead of
		// stretching it to fill a taller viewport.
		scrollView.setLayout(new BorderLayout());
		contentPanel = new JPanel();
		scrollView.add(contentPanel, BorderLayout.NORTH);

		GridBagConstraints gbc = new GridBagConstraints();

		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.weightx = 1.0;

		contentPanel.setLayout(new TableLayout(BoxLayout.Y_AXIS, gbc));

		// Existing files are added directly here, which needs the event thread when assertions are
		// on; later files arrive through fileAdded.
		for (AudioFile file : session.getFiles()) {
			fileAdded0(file);
		}
	}

	public void fileAdded(Session session, final AudioFile audioFile) {
		assert (session == this.session);
		// Session callbacks may come from any thread; posting to the event thread meets the
		// assertion in fileAdded0.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				fileAdded0(audioFile);
			}
		});
	}

	public void fileRemoved(Session session, final AudioFile audioFile) {
		assert (session == this.session);
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				fileRemoved0(audioFile);
			}
		});
	}

	public void currentFileChanged(Session session, AudioFile audioFile) {
	}

	public void focusedFileChanged(Session session, AudioFile audioFile) {
	}

	private void fileAdded0(AudioFile audioFile) {
		assert (SwingUtilities.isEventDispatchThread());

		final FilePanel panel = new FilePanel(session, audioFile, this);
		contentPanel.add(panel);

		JSeparator separator = new JSeparator(SwingConstants.HORIZONTAL);
		// Only the 6-pixel height matters in the vertical stack; the width is stretched by the
		// horizontal fill.
		separator.setPreferredSize(new Dimension(FILE_SEPARATOR_WIDTH, FILE_SEPARATOR_WIDTH));
		separator.setCursor(Cursor.getPredefinedCursor(Cursor.S_RESIZE_CURSOR));
		separator
				.setToolTipText("<html><body>Click and drag to resize.<br>Double-click to fit window</body></html>");

		final JSeparator finalSeparator = separator;
		separator.addMouseListener(new MouseAdapter() {
			@Override
			public void mousePressed(MouseEvent e) {
				panel.fileSeparatorPressed(e);
			}

			@Override
			public void mouseReleased(MouseEvent e) {
				// A release is forwarded as a final drag so the last mouse position is applied.
				panel.fileSeparatorDragged(e);
			}

			@Override
			public void mouseClicked(MouseEvent e) {
				panel.fileSeparatorClicked(e, scroller, finalSeparator);
			}
		});
		separator.addMouseMotionListener(new MouseMotionAdapter() {
			@Override
			public void mouseDragged(MouseEvent e) {
				panel.fileSeparatorDragged(e);
			}
		});
		contentPanel.add(separator);

		FileDetails details = new FileDetails();
		details.panel = panel;
		details.separator = finalSeparator;

		fileDetails.add(details);
		file2detail.put(audioFile, details);

		// Validating at once lays out the new components before the next paint.
		scroller.validate();
	}
	
	void fitHeight(AudioFile file) {
		// The file must already have been added; an unknown file yields null details and the call
		// fails.
		FileDetails details = file2detail.get(file);
		details.panel.fitHeight(scroller, details.separator);
	}

	private void fileRemoved0(AudioFile audioFile) {
		assert (SwingUtilities.isEventDispatchThread());

		FileDetails details = file2detail.get(audioFile);
		details.panel.dispose();
		contentPanel.remove(details.panel);
		// The separator's anonymous listeners hold the panel, so they are removed along with it.
		AwtTools.cleanupListeners(details.separator);
		contentPanel.remove(details.separator);
		
		fileDetails.remove(details);
		file2detail.remove(audioFile);

		scroller.validate();
		// Repainting clears the area the removed panel and separator occupied.
		super.repaint();
	}
	
	public void setWidth(int width) {
		this.width = width;
		revalidate();
	}
	
	public void resetWidth() {
		this.width = -1;
		revalidate();
	}
	
	/**
	 * Only the width is replaced: with width 300 and a layout size of 500x800 the result is
	 * 300x800.
	 */
	@Override
	public Dimension getPreferredSize() {
		Dimension result = super.getPreferredSize();
		
		if (width > 0) {
			result = new Dimension(width, result.height);
		}
		
		return result;
	}
	
	
	/**
	 * Disposes each file panel, drops both lookup structures and unregisters from the session; the
	 * components themselves stay in the container.
	 */
	public void dispose() {
		for (FileDetails details : fileDetails) {
			details.panel.dispose();
		}
		file2detail = null;
		fileDetails = null;
		session.removeSessionListener(this);
		session = null;
	}

}
