/*
 * Holds progress state that one thread sets and other threads read through synchronized getters.
 * Both progress setters wait on this object, through ThreadUtils.wait, while a waitingOn name is
 * set. They resume only after setWaitingOn(null) or stop() calls notifyAll. Once stopped,
 * setProgress throws OperationAbortedException, which is how a stop request reaches the worker.
 * reset and dispose do nothing.
 */
package org.welrano.common.utils;

import ch.tachyon.tunnel.utils.ThreadUtils;

public class ProgressMonitorBean implements IProgressMonitor {
	private int currentStep, totalSteps;
	private String text;
	private Object[] textArgs;
	/**
	 * abortable records which setter ran last: true for setProgress and false for
	 * setNoAbortProgress. Nothing here ever clears stopped.
	 */
	private boolean stoppable,cancellable,abortable, stopped;
	private double currentProgress,totalProgress;
	private String waitingOn;

	@Override
	public synchronized void setStep(int current, int total) {
		currentStep = current;
		totalSteps = total;
	}

	@Override
	public synchronized void setText(String text, Object... args) {
		this.text = text;
		this.textArgs = args;
	}

	@Override
	public synchronized void setAbortable(boolean stoppable, boolean cancellable) {
		this.stoppable = stoppable;
		this.cancellable = cancellable;
	}

	@Override
	public synchronized void reset() {
	}

	@Override
	public synchronized void setProgress(double current, double total) throws OperationAbortedException {
		// block while another party holds this monitor, unless stopped
		while (waitingOn != null && !stopped) {
			ThreadUtils.wait(this);
		}
		// The values are stored before the stop check, so the last progress stays readable even
		// when this call throws.
		this.currentProgress = current;
		this.totalProgress = total;
		abortable = true;
		if (stopped) {
			throw new OperationAbortedException(false);
		}
	}

	@Override
	public synchronized void setNoAbortProgress(double current, double total) {
		// Unlike setProgress, this returns normally after stop(), so a stop takes effect only at
		// the next setProgress call.
		while (waitingOn != null && !stopped) {
			ThreadUtils.wait(this);
		}
		this.currentProgress = current;
		this.totalProgress = total;
		abortable = false;
	}

	@Override
	public synchronized void setWaitingOn(String name) {
		waitingOn = name;
		// Wakes the waiting setters, which go on only if name is null or the monitor is stopped.
		this.notifyAll();
	}

	@Override
	public synchronized void stop() {
		stopped = true;
		this.notifyAll(); //to allow monitor to stop
	}

	@Override
	public synchronized void dispose() {
	}
	
	public synchronized int getCurrentStep() {
		return currentStep;
	}

	public synchronized int getTotalSteps() {
		return totalSteps;
	}

	public synchronized String getText() {
		return text;
	}
	
	public synchronized Object[] getTextArgs() {
		// Returns the same array reference that setText stored.
		return textArgs;
	}

	public synchronized boolean isStoppable() {
		return stoppable;
	}
	
	public synchronized boolean isCancellable() {
		return cancellable;
	}

	public synchronized boolean isAbortable(){
		return abortable;
	}
	
	public synchronized double getCurrentProgress() {
		return currentProgress;
	}

	public synchronized double getTotalProgress() {
		return totalProgress;
	}

	public synchronized String getWaitingOn(){
		return waitingOn;
	}

	public synchronized boolean isStopped() {
		return stopped;
	}
}
