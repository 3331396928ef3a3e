/*
 * Applies a push-style effect to all channels together, where the output may differ in length from
 * the input. processSelectionAllChans first feeds frames from before the selection to the effect
 * as context. It then reads and deletes the selection chunk by chunk through a
 * ParallelReadDeleteInsert and pushes each chunk into the effect. The effect hands its output back
 * through writeSamples, which discards the first ignoreHead frames and inserts the rest, advancing
 * context.processedStop. The context and ioProcessor fields are set only while
 * processSelectionAllChans runs. A failed insert is stored in writeError and thrown by the loop
 * once the effect call returns.
 */
package ch.tachyon.sonics.action.effect;

import ch.tachyon.sonics.core.Effect;
import ch.tachyon.sonics.data.audio.ParallelReadDeleteInsert;
import ch.tachyon.tunnel.common.IMultiChanAudioSink;
import ch.tachyon.tunnel.host.effect.IPushEffect;
import ch.tachyon.tunnel.utils.Debug;

import java.awt.event.ActionEvent;
import java.io.IOException;

import org.welrano.common.utils.IProgressMonitor;
import org.welrano.common.utils.OperationAbortedException;
import org.welrano.common.utils.Platform;

public class ApplyMultiChanPushEffectAction extends EffectActionBase<IPushEffect> implements IMultiChanAudioSink {

	private SelectionProcessContext context;
	private ParallelReadDeleteInsert ioProcessor;
	/**
	 * Set by writeSamples and read by the processing loop; volatile makes the writes visible
	 * across threads.
	 */
	private volatile boolean aborted = false;
	private volatile IOException writeError = null;
	public ApplyMultiChanPushEffectAction(Effect effect) {
		super(effect, IPushEffect.class);
	}
	
	/**
	 * Number of output frames still to discard, derived from the context length scaled by the time
	 * change.
	 */
	private int ignoreHead = 0;
	
	// IMultiChanAudioSink
	public void writeSamples(float[][] samples) {
		if(aborted) return;
		
		float [][] source = samples;

		if(ignoreHead > 0) {
			// we gather context to compensate the effects initial attack time
			// thus samples in reduced (time change < 1) or enlarged (time change > 1)
			// we naively correct this by dropping the first samples of each channel
			// if necessary.
			//
			// This way time shifting effects will adjust their output by ignoreHead
			// samples before the real work starts.
			int amount = Math.min(ignoreHead, samples[0].length);
			// Example: with ignoreHead 300 and 256-frame callbacks, the first callback is dropped
			// entirely and leaves 44; the next one drops 44 frames and inserts 212.
			ignoreHead -= amount;
			
			source = null;
			if(amount < samples[0].length) {
				// apply offset correction:
				float[][] rem = new float[samples.length][samples[0].length - amount];
				for(int c = 0; c < samples.length; c++)
					System.arraycopy(samples[c], amount, rem[c], 0, samples[0].length - amount);
				
				source = rem;
			}
		}
		
		try {
			if(source != null) {
				ioProcessor.insertNext(source);
				// processedStop grows by the inserted frames, so processedStop minus start is the
				// new length that is logged in finally.
				context.processedStop += source[0].length;
			}
		} catch (IOException ex) {
			Debug.error(ex);
			// Only the first error is kept, and aborted makes later callbacks return at once.
			if(writeError == null) writeError = ex;
			aborted = true;
		}
	}


	@Override
	protected boolean changesSelection() {
		return true;
	}

	@Override
	protected boolean process(ActionEvent e, IProgressMonitor progress) throws Exception {
		return super.processAllChansTogether(progress);
	}

	@Override
	protected void processSelectionAllChans(IProgressMonitor progress, SelectionProcessContext context) throws IOException, OperationAbortedException {	
		this.context = context;
		long readPos = context.start;
		int nbChans = context.nbChannels;
		int chunkLength = super.getProcessingChunkLength();
		long additionalFrames = effectInstance.getAdditionalInputFrames();

		aborted = false;
		writeError = null;

		float[][] buffer = new float[nbChans][chunkLength];		
		
		// Normal priority is restored in the finally block.
		Platform.lowerPriority();
		
		try {
			// provide context if needed
			if(effectInstance.getRequiredSamplesBefore() > 0) {
				int requiredBefore = (int)effectInstance.getRequiredSamplesBefore();
				// The context is clamped so it never reaches before frame 0, then rounded down to
				// whole chunks. Example: required 1000, start 5000, chunk 256 gives 768, which is
				// three chunks.
				if(requiredBefore > context.start) requiredBefore = (int)context.start;
				requiredBefore -= requiredBefore % chunkLength; // align to cheaper operations
				
				// Example: 768 context frames with a time change of 0.5 give ignoreHead 384.
				ignoreHead = (int)(requiredBefore * effectInstance.getTimeChange() + 0.5f);
				
				// read buffer
				while(requiredBefore > 0) {
					int amount = Math.min(chunkLength, requiredBefore);
					float[][] beforeBuffer = new float[nbChans][amount];
					
					// Read samples and apply the effect context
					// we cannot reuse the buffer, since the effect uses a queueing mechanism
					long posBefore = context.start - requiredBefore;

					context.audio.read(context.curChanSet, posBefore, beforeBuffer, amount);
					effectInstance.process(beforeBuffer, amount, this);					
					
					requiredBefore -= amount;
				}
			}
		
			ioProcessor = new ParallelReadDeleteInsert(context.audio, context.curChanSet, chunkLength, context.start, context.length);
			
			int actual;
			do {
				// Frames left in the selection, capped at chunkLength. The loop ends after the
				// first short chunk: a length of 600 gives 256, 256 and 88. A length of 512 ends
				// with a call of count 0, the same count the abort path uses to empty queues.
				actual = (int)Math.min(chunkLength, context.start + context.length - readPos);
				
				ioProcessor.readDeleteNext(buffer);
				effectInstance.process(buffer, actual, this);
				if(writeError != null) throw writeError;
				readPos += actual;
				progress.setProgress((context.done + effectInstance.getProcessedFrames()) * context.nbChannels, 
						context.total + additionalFrames);
				
			} while(actual == chunkLength); 
			
		} catch(OperationAbortedException ex) {
			// Setting aborted first makes the output of the flush below get dropped by
			// writeSamples.
			aborted = true;
			
			// empty queues 
			effectInstance.process(buffer, 0, this);
			throw ex;
		} finally {
			// ioProcessor is still null if the context phase threw.
			if(ioProcessor != null)
				ioProcessor.dispose();
			ioProcessor = null;	
			
			Debug.info("{0} --> {1}", new Object[]{context.length, context.processedStop - context.start});
			
			this.context = null;
			
			Platform.normalPriority();
		}
	}
}
