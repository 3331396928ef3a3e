/*
 * Applies a length-preserving effect to every channel of the selection together, one chunk at a
 * time. processSelectionAllChans reads a chunk from every channel, runs the effect on it and
 * writes the result back over the same frames. When the effect reports latency, a per-channel
 * AntiDelayBuffer holds back output, and zero padding after the source end keeps the loop going
 * until context.length frames have been written. Progress is measured against context.total, which
 * is first raised by latency times the channel count.
 */
package ch.tachyon.sonics.action.effect;

import ch.tachyon.sonics.core.Effect;
import ch.tachyon.sonics.utils.AntiDelayBuffer;
import ch.tachyon.tunnel.host.effect.ISimpleEffect;

import java.awt.event.ActionEvent;
import java.io.IOException;
import java.util.Arrays;

import org.welrano.common.utils.IProgressMonitor;
import org.welrano.common.utils.OperationAbortedException;

public class ApplyMultiChanEffectAction extends EffectActionBase<ISimpleEffect>{

	public ApplyMultiChanEffectAction(Effect effect) {
		super(effect, ISimpleEffect.class);
	}
	
	@Override
	protected boolean changesSelection() {
		return false;
	}

	@Override
	protected boolean process(ActionEvent e, IProgressMonitor progress) throws Exception {
		return super.processAllChansTogether(progress);
	}

	@Override
	protected void processSelectionAllChans(IProgressMonitor progress, SelectionProcessContext context) throws IOException, OperationAbortedException {
		int chunkLength = getProcessingChunkLength();
		
		// remaining latency compensation:
		int latency = effectInstance.getLatency();
		
		// progress calculation: source length is enlarged by latency.
		// Latency compensation is processed directly afterward the source
		context.total += latency * context.nbChannels;

		// compensate latency
		
		AntiDelayBuffer[] compensators = null;
		// Compensators exist only for positive latency; a null array means each processed chunk is
		// written at once.
		if(latency > 0) {
			compensators = new AntiDelayBuffer[context.nbChannels];
			for(int c = 0; c < context.nbChannels; c++) 
				compensators[c] = new AntiDelayBuffer(latency, chunkLength);
		}
		
		float[][] buffer = new float[context.nbChannels][chunkLength];

		
		// iteration trackers
		long readPos = context.start;
		long writePos = context.start;
		long dstRemaining = context.length;
		long srcRemaining = context.length;
		
		// The loop counts written frames rather than read ones, so it keeps running on zero-filled
		// chunks after the source is used up until the delayed output is flushed.
		while(dstRemaining > 0){
			
			
			int amount = (int)Math.min(chunkLength, dstRemaining);
			// Example: chunkLength 256, dstRemaining 300, srcRemaining 100 gives amount 256,
			// toRead 100 and toPad 156.
			int toRead = (int)Math.min(amount, srcRemaining);				
			int toPad = amount - toRead;
			
			if(toRead > 0) context.audio.read(context.curChanSet, readPos, buffer, amount);
			if(toPad > 0) {
				for(int c = 0; c < buffer.length; c++) {
					// Clears the rest of the buffer from toRead up to chunkLength, not just toPad
					// frames.
					Arrays.fill(buffer[c], toRead, chunkLength, 0.0f);
				}
			}
			
			// Process next data chunk
			effectInstance.process(buffer);
			
			boolean outputAvailable = true;			

			// Every compensator has the same latency and chunk length, and the value from the last
			// channel decides whether this chunk is written.
			if(compensators != null) {
				for(int c = 0; c < context.nbChannels; c++) 
					outputAvailable = compensators[c].process(buffer[c]);
			}
			
			// A held-back chunk leaves dstRemaining unchanged, so writePos trails readPos by the
			// compensated delay.
			if(outputAvailable) {
				assert(writePos < context.start + context.length);
				
				context.audio.write(context.curChanSet, writePos, buffer, amount);				
				writePos += amount;
				
				dstRemaining -= amount;	
			}
			
			readPos += amount;
			srcRemaining -= toRead;
			context.processedStop = readPos;
			
			// The effect's own processed-frame count is scaled by the channel count to match the
			// units of context.total.
			progress.setProgress((context.done + effectInstance.getProcessedFrames()) * context.nbChannels, context.total);
		}			
	}
}
