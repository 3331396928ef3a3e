/*
 * Applies a pull-style effect one channel at a time. The effect pulls input through readSamples
 * and returns output that can differ in length from the input. processSelectionOneChan calls the
 * effect repeatedly. Each readSamples call reads and deletes the next part of the selection
 * through ioProcessor, and each block of output is inserted back in its place. The fields context,
 * readPos, ioProcessor and mcTarget hold state for a single channel pass and are reset in finally.
 */
package ch.tachyon.sonics.action.effect;

import ch.tachyon.sonics.core.Effect;
import ch.tachyon.sonics.data.audio.ParallelReadDeleteInsert;
import ch.tachyon.tunnel.common.ISingleChanAudioSource;
import ch.tachyon.tunnel.host.effect.ISingleChanPullEffect;
import ch.tachyon.tunnel.utils.Debug;

import java.awt.event.ActionEvent;
import java.io.IOException;

import javax.sound.sampled.AudioFormat;

import org.welrano.common.utils.IProgressMonitor;
import org.welrano.common.utils.OperationAbortedException;

public class ApplyPullEffectAction extends EffectActionBase<ISingleChanPullEffect> implements ISingleChanAudioSource {
	
	
	private SelectionProcessContext context;
	private long readPos;	
	private float[][] mcTarget;
	private ParallelReadDeleteInsert ioProcessor;
	private volatile boolean aborted = false;
	private IOException readError;
	
	public ApplyPullEffectAction(Effect effect) {
		super(effect, ISingleChanPullEffect.class);
		
	}
	
	// ISingleChanAudioSource
	public int readSamples(float[] target) {
		if(aborted) return 0;
		
		// Wraps the single-channel array as a one-channel matrix for ParallelReadDeleteInsert; the
		// wrapper is reused across calls.
		if(mcTarget == null) mcTarget = new float[1][];
		mcTarget[0] = target;

		int amount;
		
		try {
			// Example: with 100 frames left and a 256-frame target this returns 100; after the
			// selection end it returns 0.
			amount = (int)Math.min(target.length, context.start + context.length - readPos);
			ioProcessor.readDeleteNext(mcTarget);
			readPos += amount;
			
			return amount;
		} catch (IOException ex) {
			Debug.error(ex);
			// A failed read is reported to the effect as no input, and the loop throws it once
			// process returns.
			readError = ex;
			return 0;
		}
	}

	/**
	 * Mono, signed and little-endian, at the host's sample rate and quantization.
	 */
	public AudioFormat getAudioFormat() {
		// One channel of the file at a time.
		return new AudioFormat(getSampleRate(), getQuantization(), 1, true, false);
	}

	@Override
	protected boolean changesSelection() {
		return true;
	}

	@Override
	protected boolean process(ActionEvent e, IProgressMonitor progress) throws Exception {
		return super.processChanByChan(progress);
	}

	@Override
	protected void processSelectionOneChan(SelectionProcessContext context, IProgressMonitor progress) throws IOException, OperationAbortedException {

		
		this.context = context;
		readPos = context.start;
		int chunkLength = getProcessingChunkLength();
		aborted = false;
		readError = null;
		// Scaled by the channel count because progress covers all channels.
		long additionalFrames = effectInstance.getAdditionalInputFrames() * context.nbChannels;

		ioProcessor = new ParallelReadDeleteInsert(context.audio, context.curChanSet, chunkLength, context.start, context.length);
		
		float[] buffer = null;
		float[][] mcBuffer = new float[1][];
		long insertPos = context.start;
		long amountInserted = 0;
		
		try {
			int amount, actual;		
			do {
				amount = chunkLength;
				if(buffer == null || buffer.length != amount)
					buffer = new float[amount];
				// The loop ends on the first call that yields fewer than chunkLength frames.
				actual = effectInstance.process(this, buffer);
				if(readError != null) throw readError;
				amountInserted += actual;
				
				if(actual >= buffer.length) 
					mcBuffer[0] = buffer;
				else {
					// A short final result is copied into an array of exact length so that only
					// actual frames are inserted.
					mcBuffer = new float[1][actual];
					System.arraycopy(buffer, 0, mcBuffer[0], 0, actual);
				}
				
				ioProcessor.insertNext(mcBuffer);
				insertPos += actual;			
				context.processedStop = insertPos;
				progress.setProgress(context.done + effectInstance.getProcessedFrames() , context.total + additionalFrames);		
			} 
			while(actual == amount); 
			
		} catch(OperationAbortedException ex) {
			aborted = true;
			
			// clean up queues
			int result;
			// Drains the effect until it returns a short result; aborted makes readSamples supply
			// no more input.
			do result = effectInstance.process(this, buffer);
			while (result == buffer.length);
			
			throw ex;
		} finally {
			ioProcessor.dispose();
			ioProcessor = null;		
			
			Debug.info("{0} --> {1}", new Object[]{context.length, amountInserted});
			
			this.context = null;
			// Resetting these fields keeps state from leaking into the next channel pass.
			this.readPos = 0;
			this.mcTarget = null;
		}
	}
}
