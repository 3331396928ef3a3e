package ch.tachyon.sonics.action.effect;

import ch.tachyon.sonics.core.Effect;
import ch.tachyon.sonics.data.audio.ParallelReadDeleteInsert;
import ch.tachyon.tunnel.common.ISingleChanAudioSink;
import ch.tachyon.tunnel.host.effect.ISingleChanPushEffect;
import ch.tachyon.tunnel.utils.Debug;

import java.awt.event.ActionEvent;
import java.io.IOException;

import org.welrano.common.utils.IProgressMonitor;
import org.welrano.common.utils.OperationAbortedException;

/**
 * Push variant for one channel at a time. Output arrives through writeSamples and may change the
 * selection length.
 */
public class ApplyPushEffectAction extends EffectActionBase<ISingleChanPushEffect> implements ISingleChanAudioSink {

	private SelectionProcessContext context;
	private float[][] mcSource;	
	private ParallelReadDeleteInsert ioProcessor;
	private volatile boolean aborted = false;
	private IOException writeError;
	public ApplyPushEffectAction(Effect effect) {
		super(effect, ISingleChanPushEffect.class);
	}
	
	private int ignoreHead = 0;
	
	// ISingleChanAudioSink
	public void writeSamples(float[] samples) {
		// After an abort, output flushed from the effect's queues is dropped.
		if(aborted) return;
		if(mcSource == null) mcSource = new float[1][];

		if(ignoreHead > 0) {
			// we gather context to compensate the effects initial attack time
			// thus samples in reduced (time change < 1) or enlarged (time change > 1)
			// we naively correct this by dropping the first samples
			// if necessary.
			//
			// This way time shifting effects will adjust their output by ignoreHead
			// samples before the real work starts.
			int amount = Math.min(ignoreHead, samples.length);
			// Worked example: ignoreHead 3000 with 2048-frame blocks drops the first block whole,
			// then 952 frames of the second.
			ignoreHead -= amount;
			
			// Null means the whole block was dropped and nothing is inserted.
			mcSource[0] = null;
			if(amount < samples.length) {
				// apply offset correction:
				float[] rem = new float[samples.length - amount];
				System.arraycopy(samples, amount, rem, 0, samples.length - amount);
				mcSource[0] = rem;
			}
		}
		else 
			mcSource[0] = samples;
			
		try {
			if(mcSource[0] != null) {
				ioProcessor.insertNext(mcSource);
				context.processedStop += mcSource[0].length;
			}
		} catch (IOException ex) {
			Debug.error(ex);
			writeError = ex;
			aborted = true;
		}
		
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
		long readPos = context.start;
		int chunkLength = super.getProcessingChunkLength();
		long additionalFrames = effectInstance.getAdditionalInputFrames() * context.nbChannels;

		aborted = false;
		writeError = null;
		float[] buffer = new float[chunkLength];
		float[][] mcBuffer = new float[1][];
		
		try {
			// provide context if needed
			if(effectInstance.getRequiredSamplesBefore() > 0) {
				int requiredBefore = (int)effectInstance.getRequiredSamplesBefore();
				// Clamped so the context read never starts before position 0.
				if(requiredBefore > context.start) requiredBefore = (int)context.start;
				// Rounds down to whole chunks. With required 5000 and chunk 2048, 4096 frames are
				// fed.
				requiredBefore -= requiredBefore % chunkLength; // align to cheaper operations
				
				// Output frames produced from the context input, scaled by the time change and
				// rounded to nearest.
				ignoreHead = (int)(requiredBefore * effectInstance.getTimeChange() + 0.5f);
				
				// read buffer
				while(requiredBefore > 0) {
					int amount = Math.min(chunkLength, requiredBefore);
					float[][] beforeBuffer = new float[1][amount];
					
					// Read samples and apply the effect context
					// we cannot reuse the buffer, since the effect uses a queueing mechanism
					long posBefore = context.start - requiredBefore;
					context.audio.read(context.curChanSet, posBefore, beforeBuffer, amount);
					effectInstance.process(beforeBuffer[0], amount, this);					
					
					requiredBefore -= amount;
				}
			}
		
			ioProcessor = new ParallelReadDeleteInsert(context.audio, context.curChanSet, chunkLength, context.start, context.length);
			
			int actual;
			// Ends after the first chunk shorter than chunkLength. An exact multiple of
			// chunkLength ends with a 0-frame call.
			do {
				actual = (int)Math.min(chunkLength, context.start + context.length - readPos);
				
				mcBuffer[0] = buffer;
				ioProcessor.readDeleteNext(mcBuffer);
				effectInstance.process(buffer, actual, this);
				if(writeError != null) throw writeError;
				readPos += actual;
				progress.setProgress(context.done + effectInstance.getProcessedFrames(), context.total + additionalFrames);
				
			} while(actual == chunkLength); 
			
		} catch(OperationAbortedException ex) {
			aborted = true;
			// empty queues 
			effectInstance.process(buffer, 0, this);
			throw ex;
		} finally {
			if(ioProcessor != null)
				ioProcessor.dispose();
			ioProcessor = null;	
			this.context = null;
			// Cleared so no reference to the effect's last output block is kept between runs.
			mcSource = null;
		}
		
		
	}
}
