/*
 * Hands out progress monitors for long operations. With a parent frame, each monitor is a
 * DelayedProgressMonitor that stores the reported state and only shows a ProgressPanel in a shared
 * ProgressDialog once the operation has run long enough. Operation threads call the setters, the
 * panel is built in an event-thread task, and from then on the setters forward straight to the
 * panel. The dialog is created by the first panel and disposed when a monitor's dispose removes
 * the last panel, so callers must dispose each monitor.
 */
package ch.tachyon.sonics.gui.progress;

import ch.tachyon.tunnel.utils.Debug;
import ch.tachyon.tunnel.utils.ThreadUtils;

import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.welrano.common.gui.AwtTools;
import org.welrano.common.utils.IProgressMonitor;
import org.welrano.common.utils.OperationAbortedException;
import org.welrano.common.utils.Platform;
import org.welrano.common.utils.ProgressMonitorBean;

/**
 * The progress manager takes care of showing the progress in a separate dialog for long-running operations.
 * <p>
 * Without a parent frame, plain progress monitors without a dialog are created.
 */
public class ProgressManager {

	private static final long PROGRESS_POPUP_DELAY = 1000; // millis

	private final JFrame parent;
	/**
	 * Shared by all monitors of this manager; read and written only inside event-thread tasks.
	 */
	private ProgressDialog progressDialog;

	public ProgressManager(JFrame parent) {
		this.parent = parent;
	}
	
	public IProgressMonitor createProgressMonitor(String name) {
		if (parent != null) {
			return new DelayedProgressMonitor(name);
		} else {
			return new ProgressMonitorBean();
		}
	}
	
	class DelayedProgressMonitor implements IProgressMonitor {
		
		private final String name;
		
		/**
		 * True from the moment the creation task is scheduled until it has published
		 * progressPanel, so racing setters schedule at most one task and dispose can wait for it.
		 */
		private AtomicBoolean makingVisible = new AtomicBoolean(false); // in progress of making visible 
		private volatile ProgressPanel progressPanel = null;
		private long startTime = System.currentTimeMillis();
		
		/**
		 * A NaN current means no progress has been reported; isWorthMakingVisible treats it as
		 * unknown, and reset restores it.
		 */
		private double current = Double.NaN, total;
		
		private int stepNum, stepTotal;
		private volatile String text;
		private volatile Object[] args;
		private String waitingOn;
		private boolean stopped, cancelled;
		/**
		 * abortable turns false for good once setNoAbortProgress is called, so a panel created
		 * later uses the no-abort style.
		 */
		private boolean stoppable = true, cancellable = true, abortable = true;
		
		public DelayedProgressMonitor(String name) {
			this.name = name;
		}

		@Override
		public void setAbortable(final boolean stoppable, final boolean cancellable) {
			this.stoppable = stoppable;
			this.cancellable = cancellable;
		}

		@Override
		public void setProgress(double current, double total)
				throws OperationAbortedException {
			// After stop(), the next setProgress throws, which is how the operation learns it must
			// end; the argument is false for a stop and true for a cancel.
			if (stopped) throw new OperationAbortedException(false);
			else if (cancelled) throw new OperationAbortedException(true);
			
			this.current = current;
			this.total = total;
			makeVisibleIfWorth();
			
			// Before the panel exists, the values are only stored; setupProgress copies them into
			// the new panel.
			if (progressPanel != null) {
				progressPanel.setProgress(current, total);
			}
		}

		@Override
		public void setNoAbortProgress(double current, double total) {
			this.abortable = false;
			this.current = current;
			this.total = total;
			makeVisibleIfWorth();
			
			if (progressPanel != null) {
				progressPanel.setNoAbortProgress(current, total);
			}
		}

		@Override
		public void setStep(final int current, final int total) {
			this.stepNum = current;
			this.stepTotal = total;
			makeVisibleIfWorth();
			
			if (progressPanel != null) {
				progressPanel.setStep(current, total);
			}
		}

		@Override
		public void setText(final String text, Object... args) {
			this.text = text;
			this.args = args;
			makeVisibleIfWorth();
			
			if (progressPanel != null) {
				progressPanel.setText(text, args);
			}
		}

		@Override
		public void setWaitingOn(final String name) throws OperationAbortedException {
			this.waitingOn = name;
			makeVisibleIfWorth();

			if (progressPanel != null) {
				progressPanel.setWaitingOn(name);
			}
		}

		@Override
		public void stop() {
			this.stopped = true;

			if (progressPanel != null) {
				progressPanel.stop();
			}
		}

		/**
		 * After two delays the panel is always worth showing; between one and two delays only if
		 * progress is unknown or below 75%, e.g. at 1.5 s, 80/100 waits while 50/100 shows; before
		 * one delay, never.
		 */
		private boolean isWorthMakingVisible() {
			long now = System.currentTimeMillis();
			
			if (now > startTime + 2 * PROGRESS_POPUP_DELAY) {
				return true;
			} else if (now > startTime + PROGRESS_POPUP_DELAY) {
				if (Double.isNaN(current) || Double.isNaN(total)) {
					return true;
				} else if (current < total * 0.75) {
					return true;
				}
			}
			return false;
		}
		
		private void makeVisibleIfWorth() {

			// Early returns let calls made after the panel exists, or while one is being built,
			// skip the yield and the clock check.
			if (makingVisible.get()) return;

			if (progressPanel != null) return;
			
			Platform.yield(); // called by operation, let operation breathe after setting progress information
			
			if (isWorthMakingVisible()) {
				// compareAndSet lets only one of several racing threads schedule the creation
				// task.
				if (!makingVisible.compareAndSet(false, true)) {
					return; // already doing it in another thread
				}
				
				SwingUtilities.invokeLater(new Runnable() {
					 
					@Override
					public void run() {
						// startTime is passed so that elapsed time counts from monitor creation or
						// the last reset, not from when the panel appears.
						final ProgressPanel progressPanel = new ProgressPanel(startTime, stoppable, cancellable);
						
						if (progressDialog == null) {
							// create dialog
							progressDialog = new ProgressDialog(parent);
							
							setupProgress(progressPanel);
							progressDialog.addProgressPanel(progressPanel);
							progressDialog.pack();
							
							AwtTools.centerWindowOn(progressDialog, parent);
							
							progressDialog.setVisible(true);
						} else {
							// reuse existing dialog
							setupProgress(progressPanel);
							progressDialog.addProgressPanel(progressPanel);
							
							if (!progressDialog.isVisible()) {
								progressDialog.setVisible(true);
							}
						}
						
						// The panel is published only after setup, so operation-thread setters
						// never reach a half-built panel; the text is reapplied because a setText
						// between setup and here only updated the fields.
						DelayedProgressMonitor.this.progressPanel = progressPanel;
						
						progressPanel.setText(text, args); // set last text
						
						// Cleared last, so dispose, which waits on this flag, then sees
						// progressPanel set.
						makingVisible.set(false);						
					}

					private void setupProgress(final ProgressPanel progressPanel) {
						try {
							progressPanel.setAbortable(stoppable, cancellable);
							// The abortable style is used only if no no-abort progress was
							// reported and either stopping or cancelling is allowed.
							if (abortable && (stoppable || cancellable)) {
								progressPanel.setProgress(current, total);
							} else {
								progressPanel.setNoAbortProgress(current, total);
							}
						} catch (OperationAbortedException ex) {
							Debug.error(ex); // should never be aborted at this point
						}
						progressPanel.setStep(stepNum, stepTotal);
						if (text != null) {
							progressPanel.setText(text, args);
						}
						progressPanel.initWaitingOn(waitingOn);
						progressPanel.init(name);
					}
				});
			}
		}
		
		@Override
		public void reset() {
			startTime = System.currentTimeMillis();
			current = Double.NaN;
			if (progressPanel != null) {
				progressPanel.reset();
			}
		}

		@Override
		public void dispose() {
			// Waits in 100 ms sleeps for a pending creation task, so the panel it adds is removed
			// here rather than left in the dialog.
			while (makingVisible.get()) {
				// wait until finished
				ThreadUtils.sleep(100);
			}
			
			if (progressPanel != null) {
				AwtTools.invokeAndWait(new Runnable() {
					public void run() {
						progressDialog.removeProgressPanel(progressPanel);
						progressPanel = null;
						// With the last panel gone, the dialog is hidden (saving its bounds) and
						// disposed, and the next monitor that becomes visible builds a new one.
						if (progressDialog.getNbProgresses() == 0) {
							progressDialog.setVisible(false);
							progressDialog.dispose();
							progressDialog = null;
						}
					}
				});
			}
		}
	}
}
