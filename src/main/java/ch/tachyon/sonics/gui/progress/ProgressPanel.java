/*
 * Shows the progress of a long operation in a Swing panel and acts as that operation's progress
 * monitor, with pause, stop and cancel controls. A worker thread reports progress, steps, text and
 * waiting state. Those calls block while the panel is paused, and throw OperationAbortedException
 * once the user stops or cancels. Pause, stop and cancel state lives in fields guarded by
 * stateLock and changes only on the event dispatch thread. Worker updates are throttled and drawn
 * on the event dispatch thread by refresh0, which also estimates and smooths the remaining time.
 * The constructor must run first, then init on the event dispatch thread, before any worker call
 * reaches refresh.
 */
package ch.tachyon.sonics.gui.progress;

import ch.tachyon.tunnel.utils.Monitor;
import ch.tachyon.tunnel.utils.ThreadUtils;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;
import javax.swing.border.TitledBorder;

import org.welrano.common.gui.AwtTools;
import org.welrano.common.gui.IconLoader;
import org.welrano.common.gui.JUnshrinkablePanel;
import org.welrano.common.gui.TableLayout;
import org.welrano.common.utils.IProgressMonitor;
import org.welrano.common.utils.OperationAbortedException;
import org.welrano.common.utils.Platform;
import org.welrano.common.utils.StringUtils;

public class ProgressPanel extends JPanel implements IProgressMonitor {

	/**
	 * Milliseconds since the last drawn refresh below which refresh does nothing at all.
	 */
	private static final long YIELD_PERIOD = 10;
	/**
	 * Milliseconds since the last drawn refresh below which refresh only yields and does not post
	 * a repaint.
	 */
	private static final long REFRESH_PERIOD = 100;

	private JProgressBar progressBar;
	private JLabel waitingForLabel;
	private CardLayout progressCards;
	private JPanel cardPanel;
	private JLabel label;
	private JLabel progressLabel;

	private long startTime;
	/**
	 * Unclamped percentage plus 0.5; negative means the progress is undefined and the bar is
	 * indeterminate.
	 */
	private double dblPercent = -1;
	private int intPercent = -1;
	private int stepNum;
	private int nbSteps;
	private String text;
	private String waitingOn;
	private long lastRefreshTime;
	private long lastRemaining;
	private long elapsedSinceLast;
	/**
	 * Total milliseconds spent with undefined progress, subtracted from the elapsed time so
	 * indeterminate phases do not skew the remaining-time estimate.
	 */
	private long undefinedTime;

	private JButton pauseButton;
	private JButton stopButton;
	private JButton cancelButton;

	public ProgressPanel(long startTime, boolean stoppable, boolean cancellable) {
		this.startTime = startTime;
		// Starting lastRefreshTime at startTime makes the first worker refresh throttled relative
		// to the start.
		this.lastRefreshTime = startTime;
		this.stoppable = stoppable;
		this.cancellable = cancellable;
	}

	public void init(String name) {
		super.setLayout(new BorderLayout());
		final JPanel panel = new JPanel();
		super.add(panel);
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.insets = new Insets(4, 4, 4, 4);
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.weightx = 1;

		panel.setLayout(new TableLayout(2, gbc));
		final TitledBorder titledBorder = new TitledBorder(name);
		panel.setBorder(titledBorder);

		label = new JLabel();
		gbc.gridwidth = 2;
		panel.add(label, gbc);
		gbc.gridwidth = 1;

		GridBagConstraints gbc2 = new GridBagConstraints();
		gbc2.insets = new Insets(0, 4, 0, 4);
		gbc2.fill = GridBagConstraints.BOTH;
		gbc2.weightx = 1;

		final JPanel panel2 = new JPanel();
		panel2.setLayout(new TableLayout(2, gbc2));
		panel.add(panel2, gbc);
		progressBar = new JProgressBar(0, 100);
		waitingForLabel = new JLabel(""); //$NON-NLS-1$
		waitingForLabel.setIcon(IconLoader.getIcon(ProgressPanel.class, "Waiting.png", 16));

		cardPanel = new JPanel();
		progressCards = new CardLayout();
		cardPanel.setLayout(progressCards);
		// The progress bar is added first, so CardLayout.first shows it and CardLayout.last shows
		// the waiting label.
		cardPanel.add(progressBar, "progressBar");
		cardPanel.add(waitingForLabel, "waitingForLabel");

		panel2.add(cardPanel, gbc2);

		progressLabel = new JLabel();
		final JPanel plPanel = new JUnshrinkablePanel();
		plPanel.setLayout(new BorderLayout());
		plPanel.add(progressLabel);
		progressLabel.setToolTipText("Progress and estimated time remaining"); //$NON-NLS-1$
		gbc2.weightx = 0;
		panel2.add(plPanel, gbc2);

		gbc.weightx = 0;
		final JToolBar actionToolBar = new JToolBar(JToolBar.HORIZONTAL);
		actionToolBar.setFloatable(false);
		actionToolBar.setOpaque(false);
		panel.add(actionToolBar, gbc);

		final Action pauseAction = new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				pause();
			}
		};
		pauseButton = new JButton(pauseAction);
		pauseButton.setMnemonic('p');
		pauseButton.putClientProperty("JButton.buttonType", "toolbar"); //$NON-NLS-1$ //$NON-NLS-2$

		AwtTools.addKeyboardShortcut(pauseButton, KeyEvent.VK_P);
		AwtTools.addKeyboardShortcut(pauseButton, KeyEvent.VK_PAUSE);

		actionToolBar.add(pauseButton);

		// Runs before the stop and cancel buttons exist; refresh0 null-checks both buttons for
		// this reason.
		refreshButtonStatus();

		final Action stopAction = new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				stop();
			}
		};
		stopButton = new JButton(stopAction);
		stopButton.setIcon(IconLoader.getImageIcon(ProgressPanel.class, "Stop.png", 16, 16));
		stopButton.setToolTipText("<html><body><b>Stop this operation</b><p>Audio processed so far will be kept<p><small><i>Shortcut key: </i>Alt+S</small></body></html>"); //$NON-NLS-1$
		stopButton.setMnemonic('s');
		stopButton.putClientProperty("JButton.buttonType", "toolbar"); //$NON-NLS-1$ //$NON-NLS-2$
		stopButton.setEnabled(stoppable && this.abortable);
		stopButton.setVisible(false);

		AwtTools.addKeyboardShortcut(stopButton, KeyEvent.VK_S);
		AwtTools.addKeyboardShortcut(stopButton, KeyEvent.VK_STOP);

		final Action cancelAction = new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				cancel();
			}
		};
		cancelButton = new JButton(cancelAction);
		cancelButton.setIcon(IconLoader.getImageIcon(ProgressPanel.class, "Cancel.png", 16, 16));
		cancelButton.setToolTipText("<html><body><b>Cancel this operation</b><p>Audio processed so far will be undone<p><small><i>Shortcut key: </i>Alt+C</small></body></html>"); //$NON-NLS-1$
		cancelButton.setMnemonic('c');
		cancelButton.putClientProperty("JButton.buttonType", "toolbar"); //$NON-NLS-1$ //$NON-NLS-2$
		cancelButton.setEnabled(cancellable && this.abortable);

		AwtTools.addKeyboardShortcut(cancelButton, KeyEvent.VK_C);
		AwtTools.addKeyboardShortcut(cancelButton, KeyEvent.VK_ESCAPE);
		actionToolBar.add(cancelButton);
		// Draws the initial state immediately instead of waiting for the first throttled worker
		// refresh; init must run on the event dispatch thread because refresh0 asserts it.
		lastRefreshTime = System.currentTimeMillis();
		refresh0(lastRefreshTime, lastRefreshTime);
	}

	void initFocus() {
		// Focus goes to the first control that is enabled in practice: cancel, then stop, then
		// pause.
		if (cancellable && this.abortable) {
			cancelButton.requestFocusInWindow();
		}
		else if (stoppable && this.abortable) {
			stopButton.requestFocusInWindow();
		}
		else {
			pauseButton.requestFocusInWindow();
		}
	}

	private void pause() {
		synchronized (stateLock) {
			if (!stopped) {
				// Toggles between paused and running, but only while not stopped; once stopped,
				// the click has no effect.
				paused = !paused;
				if (paused) {
					pauseStartTime = System.currentTimeMillis();
				}
				else {
					// On resume, startTime moves forward by the pause length, so elapsed time and
					// the estimate exclude the pause.
					startTime += System.currentTimeMillis() - pauseStartTime;
				}
			}
			// Wakes a worker blocked in setProgress or setNoAbortProgress so it can recheck
			// paused.
			stateLock.notifyAll();
		}
		refreshButtonStatus();
	}

	private void refreshButtonStatus() {
		if (!stopped && !cancelled) {
			if (!paused) {
				pauseButton.setIcon(IconLoader.getImageIcon(ProgressPanel.class, "Pause.png", 16, 16));
				pauseButton.setToolTipText("<html><body><b>Temporarily pause this operation</b><p>The operation can be resumed at any time<p><small><i>Shortcut key: </i>Alt+P</small></body></html>"); //$NON-NLS-1$
				progressBar.setEnabled(true);
				waitingForLabel.setEnabled(true);
				label.setEnabled(true);
				progressLabel.setEnabled(true);
			}
			else {
				pauseButton.setIcon(IconLoader.getImageIcon(ProgressPanel.class, "Resume.png", 16, 16));
				pauseButton.setToolTipText("<html><body><b>Resume this operation</b><p><small><i>Shortcut key: </i>Alt+P</small></body></html>"); //$NON-NLS-1$
				progressBar.setEnabled(false);
				waitingForLabel.setEnabled(false);
				label.setEnabled(false);
				progressLabel.setEnabled(false);
			}
		}
		else {
			// Once stopped or cancelled, every button is disabled for good and the bar stays
			// indeterminate.
			pauseButton.setEnabled(false);
			stopButton.setEnabled(false);
			cancelButton.setEnabled(false);
			progressBar.setValue(0);
			progressBar.setIndeterminate(true);
			label.setEnabled(true);
			progressLabel.setEnabled(true);
		}
		refresh0(System.currentTimeMillis(), lastRefreshTime);
	}

	/**
	 * Can be called from any thread; the state change itself is posted to the event dispatch
	 * thread.
	 */
	public void stop() {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				stop0();
			}
		});
	}

	public void cancel() {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				cancel0();
			}
		});
	}

	private void stop0() {
		assert (SwingUtilities.isEventDispatchThread());
		synchronized (stateLock) {
			stopped = true;
			// Clearing paused lets a worker waiting for resume wake, see stopped and throw.
			paused = false;
			stateLock.notifyAll();
		}
		refreshButtonStatus();
	}

	private void cancel0() {
		assert (SwingUtilities.isEventDispatchThread());
		synchronized (stateLock) {
			cancelled = true;
			// Clearing paused lets a worker waiting for resume wake, see cancelled and throw.
			paused = false;
			stateLock.notifyAll();
		}
		refreshButtonStatus();
	}

	private boolean paused = false;
	private boolean stopped = false;
	private boolean cancelled = false;
	private boolean stoppable = true;
	private boolean cancellable = true;
	private boolean abortable = true;

	private long pauseStartTime;
	private final Object stateLock = new Monitor("stateLock"); //$NON-NLS-1$

	public void setAbortable(boolean stoppable, boolean cancellable) {
		synchronized (stateLock) {
			this.stoppable = stoppable;
			this.cancellable = cancellable;
		}
	}

	/**
	 * Marks the work as abortable, blocks while paused, then throws OperationAbortedException with
	 * false when stopped or true when cancelled; otherwise records the progress.
	 */
	public void setProgress(double current, double total) throws OperationAbortedException {
		synchronized (stateLock) {
			this.abortable = true;
			while (paused) {
				ThreadUtils.wait(stateLock);
			}
			if (stopped) {
				throw new OperationAbortedException(false);
			}
			if (cancelled) {
				throw new OperationAbortedException(true);
			}
		}
		updateProgress(current, total);
	}

	/**
	 * Like setProgress, but never throws; setting abortable to false makes the next refresh0
	 * disable the stop and cancel buttons.
	 */
	public void setNoAbortProgress(double current, double total) {
		synchronized (stateLock) {
			this.abortable = false;
			while (paused) {
				ThreadUtils.wait(stateLock);
			}
		}
		updateProgress(current, total);
	}

	private void updateProgress(double current, double total) {
		if (Double.isNaN(current) || Double.isNaN(total)) {
			// Auto Progress
			dblPercent = -1;
		}
		else {
			// Adding 0.5 rounds to the nearest integer on the cast; for 3 of 8, 37.5 plus 0.5
			// gives 38.0, so intPercent is 38. The result is then clamped to 0..100.
			dblPercent = 100 * current / total + 0.5;
			intPercent = (int) dblPercent;
			if (intPercent < 0) {
				intPercent = 0;
			}
			if (intPercent > 100) {
				intPercent = 100;
			}
		}
		refresh();
	}

	public void setStep(int current, int total) {
		stepNum = current;
		nbSteps = total;
		refresh();
	}

	public void setText(String text, Object... args) {
		if (text == null) {
			return;
		}
		this.text = StringUtils.format(text, args);
		refresh();
	}

	void initWaitingOn(String name) {
		this.waitingOn = name;
	}

	/**
	 * Before init, progressBar is null and no refresh is attempted. The abort check here does not
	 * block on pause.
	 */
	public void setWaitingOn(String name) throws OperationAbortedException {
		this.waitingOn = name;
		if (progressBar != null) {
			refresh();
		}
		synchronized (stateLock) {
			if (stopped) {
				throw new OperationAbortedException(false);
			}
			if (cancelled) {
				throw new OperationAbortedException(true);
			}
		}
	}

	private void refresh() {
		final long now = System.currentTimeMillis();

		// Example: 5 ms after the last drawn refresh nothing happens, 50 ms only yields, and 120
		// ms posts refresh0 and moves lastRefreshTime.
		if (now < lastRefreshTime + YIELD_PERIOD) {
			return;
		}
		Platform.yield();

		if (now < lastRefreshTime + REFRESH_PERIOD) {
			return;
		}
		// Captures both times so refresh0 measures the interval seen by the worker, not the later
		// time it runs on the event dispatch thread.
		final long now0 = now;
		final long last0 = lastRefreshTime;
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				refresh0(now0, last0);
			}
		});
		lastRefreshTime = now;
	}

	private void refresh0(long now, long lastRefreshTime) {
		assert (SwingUtilities.isEventDispatchThread());
		elapsedSinceLast = now - lastRefreshTime;

		if (intPercent >= 0 && !(dblPercent < 0) && !stopped && !cancelled) {
			progressBar.setIndeterminate(false);
			progressBar.setValue(intPercent);
		}
		else {
			progressBar.setIndeterminate(true);
		}

		if (waitingOn == null) {
			progressCards.first(cardPanel);
		}
		else {
			progressCards.last(cardPanel);
		}

		final StringBuilder textBuilder = new StringBuilder();
		if (text != null) {
			textBuilder.append(text);
		}

		synchronized (stateLock) {
			if (stopped) {
				textBuilder.append(" (Stopped)");
			}
			else if (cancelled) {
				textBuilder.append(" (Cancelled)");
			}
			else if (paused) {
				textBuilder.append(" (Paused)");
			}

			if (waitingOn != null) {
				waitingForLabel.setText(new StringBuilder("Waiting for \"").append(waitingOn).append("\"")
						.toString());
				waitingForLabel.setToolTipText(new StringBuilder("Processing will only start when \"").append(
						waitingOn).append("\" finishes").toString());
			}
			// Buttons are only touched when their enabled state must change; the null checks cover
			// the call made during init before the buttons exist.
			if (stopButton != null && stopButton.isEnabled() != (stoppable && abortable)) {
				stopButton.setEnabled(stoppable && abortable);
			}
			if (cancelButton != null && cancelButton.isEnabled() != (cancellable && abortable)) {
				cancelButton.setEnabled(cancellable && abortable);
			}
		}
		label.setText(textBuilder.toString());
		label.repaint();
		final StringBuilder message = new StringBuilder();
		if (intPercent >= 0.0) {
			if (message.length() > 0) {
				message.append(" - ");
			}
			message.append(intPercent);
			message.append('%');
		}
		// Step numbers show as (n/m) only when there is more than one step.
		if (nbSteps > 1) {
			if (message.length() > 0) {
				message.append(" ");
			}
			message.append("(");
			message.append(stepNum);
			message.append("/");
			message.append(nbSteps);
			message.append(")");
		}
		if (intPercent > 0 && dblPercent > 0.0) {
			if (message.length() > 0) {
				message.append(" - ");
			}
			// Example: 20000 ms elapsed at dblPercent 40 gives an estimate of 50000 and 30000 ms
			// remaining.
			long elapsed = now - startTime - undefinedTime;
			long estimated = (long) (((double) elapsed) * 100 / dblPercent);
			long remaining = estimated - elapsed;
			long remaining0 = lastRemaining - elapsedSinceLast;

			if (remaining > 0) {
				// Smoothing: with a previous 31000 and 100 ms since then, remaining0 is 30900. It
				// is within 1000 of 30000, so 30900 is kept.
				if (remaining0 > 0 && Math.abs(remaining - remaining0) < 1000) {
					remaining = remaining0;
				}
				double ratio = ((double) lastRemaining) / ((double) remaining);
				// When the new value is within a factor of 1.25 of the previous one, the smaller
				// is kept, so small upward jumps are not shown.
				if (ratio >= 0.8 && ratio < 1.25) {
					remaining = Math.min(remaining, lastRemaining);
				}
			}
			if (remaining < 0) {
				remaining = 0;
			}
			lastRemaining = remaining;
			// The + 999 is to have the remaining time reset to 0 at the same
			// time that the progress reaches 100%
			long seconds = (remaining + 999) / 1000;
			int secs = (int) (seconds % 60);
			int mins = (int) ((seconds / 60) % 60);
			int hours = (int) ((seconds / 3600) % 24);
			// Example: 90061 seconds gives 1 day, 1 hour, 1 minute, 1 second, printed as
			// 1d1:01:01.
			long days = seconds / 86400;
			if (days > 0) {
				message.append(days);
				message.append("d");
			}
			if (days > 0 || hours > 0) {
				message.append(hours);
				message.append(":");
			}
			// Minutes and seconds are always written as two digits.
			message.append(mins / 10);
			message.append(mins % 10);
			message.append(":");
			message.append(secs / 10);
			message.append(secs % 10);
		}
		else {
			if (dblPercent < 0.0) {
				// Only time with undefined progress is accumulated; time at zero percent still
				// counts as elapsed.
				undefinedTime += elapsedSinceLast;
			}
		}
		progressLabel.setText(message.toString());
		repaint();
	}

	/**
	 * Restarts the clock and clears the estimate history and percentage; text, steps and pause or
	 * abort state are unchanged.
	 */
	public void reset() {
		startTime = System.currentTimeMillis();
		lastRefreshTime = startTime;
		undefinedTime = 0;
		intPercent = -1;
		dblPercent = -1.0;
		lastRemaining = 0;
	}

	public void dispose() {
	}

}
