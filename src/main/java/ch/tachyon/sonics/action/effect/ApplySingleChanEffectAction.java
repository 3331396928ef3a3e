/*
 * Applies a length-preserving single-channel effect to each channel in turn, writing the result
 * back in place. Like the multi-channel variant, it zero-pads after the source end and removes
 * effect latency with an AntiDelayBuffer. Output is written only when the buffer has some. Reading
 * goes through a LookAheadReader bounded to the selection, and writing through a DelayedWriter
 * that advances from context.start by itself.
 */
package ch.tachyon.sonics.action.effect;

import ch.tachyon.sonics.core.Effect;
import ch.tachyon.sonics.data.audio.DelayedWriter;
import ch.tachyon.sonics.data.audio.LookAheadReader;
import ch.tachyon.sonics.utils.AntiDelayBuffer;
import ch.tachyon.tunnel.host.effect.ISingleChanEffect;

import java.awt.event.ActionEvent;
import java.io.IOException;
import java.util.Arrays;

import org.welrano.common.utils.IProgressMonitor;
import org.welrano.common.utils.OperationAbortedException;

public class ApplySingleChanEffectAction extends EffectActionBase<ISingleChanEffect> {

	public ApplySingleChanEffectAction(Effect effect) {
		super(effect, ISingleChanEffect.class);
	}

	@Override
	protected boolean changesSelection() {
		return false;
	}

	@Override
	protected boolean process(ActionEvent e, IProgressMonitor progress) throws Exception {
		return super.processChanByChan(progress);
	}

	@Override
	protected void processSelectionOneChan(SelectionProcessContext context, IProgressMonitor progress) throws IOException, OperationAbortedException {
		// context.total is raised only on channel 0, once for all channels: latency 64 on two
		// channels adds 128.
		int chunkLength = getProcessingChunkLength();
		
		// remaining latency compensation:
		int latency = effectInstance.getLatency();
		
		// progress calculation: source length is enlarged by latency.
		// Latency compensation is processed directly afterward the source
		if(context.chanNum == 0)				
			context.total += latency * context.allChanSet.cardinality();
		
		// compensate latency
		AntiDelayBuffer compensator = null;
		// Without latency no compensator is built, and every chunk is written at once.
		if(latency > 0) {
			compensator = new AntiDelayBuffer(latency, chunkLength);
		}
		
		// iteration trackers
		long pos = context.start;
		long srcRemaining = context.length;
		long dstRemaining = context.length;

	
		LookAheadReader reader = new LookAheadReader(context.audio, context.curChanSet, chunkLength, context.start, context.start + context.length);
		DelayedWriter writer = new DelayedWriter(context.audio, context.curChanSet, chunkLength, context.start);	
		float[][] buffer = new float[1][chunkLength];
		
		try {
			// Ends once context.length frames have been written; padded chunks after the source
			// end flush the compensator.
			while(dstRemaining > 0){
				int amount = (int)Math.min(chunkLength, dstRemaining);
				int toRead = (int)Math.min(amount, srcRemaining);				
				int toPad = amount - toRead;
				
				if(toRead > 0) reader.readNext(buffer);						
				if(toPad > 0) Arrays.fill(buffer[0], toRead, chunkLength, 0.0f);
				
				// Process next data chunk
				effectInstance.process(buffer[0]);
				
				boolean outputAvailable = true;
				
				if(compensator != null)
					outputAvailable = compensator.process(buffer[0]);
				
				// A held-back chunk leaves dstRemaining unchanged, which forces further padded
				// iterations.
				if(outputAvailable) {
					writer.writeNext(buffer, amount);
					dstRemaining -= amount;	
				}
				
				// pos follows the input side and is published as processedStop.
				pos += amount;
				srcRemaining -= toRead;
				context.processedStop = pos;
				
				// Not scaled by the channel count, since each channel pass reports its own frames.
				progress.setProgress(context.done + effectInstance.getProcessedFrames(), context.total);
			}
		} finally {
			// Both are released even when processing throws.
			reader.dispose();
			writer.dispose();
		}			
	}


	/**
	 * Reports one channel.
	 */
	@Override
	public int getNumberOfChannels() {
		return 1;
	}
}
