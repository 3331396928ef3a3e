/*
 * Wraps another progress monitor so that several sequential steps report as one overall progress.
 * The caller sets the current step index and then reports progress within that step, which is
 * offset and scaled before being forwarded. Text, abort settings, waiting, stop and dispose pass
 * straight through, while setStep is ignored.
 */
package ch.tachyon.sonics.gui.progress;

import org.welrano.common.utils.IProgressMonitor;
import org.welrano.common.utils.OperationAbortedException;

/**
 * A multi-step progress monitor.
 */
public class MultiStepProgressMonitor implements IProgressMonitor {

	private final IProgressMonitor combinedMonitor;
	private int nbSteps;
	private int curStep;
	
	public MultiStepProgressMonitor(IProgressMonitor combinedMonitor, int nbSteps) {
		this.combinedMonitor = combinedMonitor;
		this.nbSteps = nbSteps;
	}
	
	@Override
	public void setStep(int current, int total) {
		// ignore
	}
	
	public void setCurrentStep(int current) {
		this.curStep = current; 
	}
	
	@Override
	public void setText(String text, Object... args) {
		combinedMonitor.setText(text, args);
	}

	@Override
	public void setAbortable(boolean stoppable, boolean cancellable) {
		combinedMonitor.setAbortable(stoppable, cancellable);
	}

	@Override
	public void setProgress(double current, double total) throws OperationAbortedException {
		// Step k of n maps to total*k + current out of total*n; e.g. step 1 of 3 at 50/100
		// forwards 150/300, half-way through the middle step, which takes curStep as counted from
		// zero.
		combinedMonitor.setProgress(total * curStep + current, total * nbSteps);
	}

	@Override
	public void setNoAbortProgress(double current, double total) {
		combinedMonitor.setNoAbortProgress(total * curStep + current, total * nbSteps);
	}

	@Override
	public void setWaitingOn(String name) throws OperationAbortedException {
		combinedMonitor.setWaitingOn(name);
	}

	@Override
	public void stop() {
		combinedMonitor.stop();
	}

	@Override
	public void reset() {
		combinedMonitor.reset();
		curStep = 0;
		// nbSteps has no setter, so after reset this wrapper stays a one-step monitor.
		nbSteps = 1;
	}

	@Override
	public void dispose() {
		combinedMonitor.dispose();
	}
}
