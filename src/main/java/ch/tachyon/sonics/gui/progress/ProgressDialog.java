/*
 * A non-modal dialog that stacks ProgressPanels in one column inside a scroll pane;
 * ProgressManager adds and removes the panels on the event thread and hides the dialog when the
 * count reaches zero. pack does its enlarging layout only once per dialog. setVisible stores the
 * last screen bounds in static fields, so a later dialog reopens where the previous one was
 * hidden.
 */
package ch.tachyon.sonics.gui.progress;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

import org.welrano.common.gui.TableLayout;

/**
 * The progress dialog that can contain multiple progress panels.
 */
@SuppressWarnings("serial")
public class ProgressDialog extends JDialog {

	private JPanel content;
	private int count = 0;
	private boolean packed = false;
	private ProgressPanel lastPanel;

	private static boolean firstShown = true;
	private static int lastX, lastY, lastW, lastH;
	
	public ProgressDialog(JFrame parent) {
		super(parent, "Progress", false);
		
		super.setResizable(true);
		// The window's close control does nothing; the dialog is hidden only through
		// setVisible(false).
		super.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
		
		content = new JPanel();

		GridBagConstraints gbc = new GridBagConstraints();
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.weightx = 1.0;
		gbc.anchor = GridBagConstraints.PAGE_START;
		
		content.setLayout(new TableLayout(1, gbc));
		
		// Putting the content at PAGE_START of a BorderLayout keeps the panels stacked at the top
		// at their preferred height instead of stretching them to fill the scroll viewport.
		JPanel north = new JPanel();
		north.setLayout(new BorderLayout());
		
		north.add(content, BorderLayout.PAGE_START);
		
		JScrollPane scrollPane = new JScrollPane(north);
		super.getContentPane().setLayout(new BorderLayout());
		super.getContentPane().add(scrollPane, BorderLayout.CENTER);
		
		scrollPane.getHorizontalScrollBar().setUnitIncrement(12);
		scrollPane.getVerticalScrollBar().setUnitIncrement(12);
	}

	@Override
	public void pack() {
		if (!packed) {
			super.pack();
			
			Dimension size = getContentPane().getSize();
			// Enlarges the packed content by a third in width and a half in height, e.g. 300x200
			// becomes 400x300, leaving room for panels added later; the second pack applies this
			// size.
			getContentPane().setPreferredSize(new Dimension((size.width * 4) / 3, (size.height * 3) / 2));

			getContentPane().validate();
			
			super.pack();
			packed = true;
		}
	}
	
	public void addProgressPanel(ProgressPanel panel) {
		assert SwingUtilities.isEventDispatchThread();
		
		content.add(panel);
		if (isVisible()) panel.initFocus();
		lastPanel = panel;
		super.getContentPane().validate();
		count++;
	}

	public void removeProgressPanel(ProgressPanel panel) {
		assert SwingUtilities.isEventDispatchThread();
		
		content.remove(panel);
		super.getContentPane().validate();
		super.getContentPane().repaint();
		count--;
		// Any removal clears lastPanel, so the next show gives focus to no panel until another one
		// is added.
		lastPanel = null;
	}
	
	public int getNbProgresses() {
		return count;
	}
	
	@Override
	public void setVisible(boolean b) {
		assert SwingUtilities.isEventDispatchThread();
		
		if (b) {
			// The static fields are shared by every dialog: the first dialog ever shown keeps its
			// packed, centered bounds, and later ones get the bounds saved at the last hide.
			if (!firstShown) {
				setSize(lastW, lastH);
				setLocation(lastX, lastY);
			}
		} else {
			firstShown = false;
			
			lastX = getLocationOnScreen().x;
			lastY = getLocationOnScreen().y;
			lastW = getWidth();
			lastH = getHeight(); 
		}
		
		if (!b) {
			super.paint(getGraphics());
		}
		
		super.setVisible(b);
		if (b && lastPanel != null) lastPanel.initFocus();
	}
}
