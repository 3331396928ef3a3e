package ch.tachyon.tunnel.engine.bridges;

import ch.tachyon.tunnel.common.IMultiChanAudioSink;
import ch.tachyon.tunnel.common.IoDirection;
import ch.tachyon.tunnel.engine.PluginToHostWrapper;
import ch.tachyon.tunnel.engine.utils.McRebufferizer;
import ch.tachyon.tunnel.host.IProcessingInfo;
import ch.tachyon.tunnel.host.effect.IPushEffect;
import ch.tachyon.tunnel.plugin.IMultiChanPushEffect;
import ch.tachyon.tunnel.plugin.IPlugin;
import ch.tachyon.tunnel.plugin.opt.thread.IMtContext;

import java.util.Arrays;
import java.util.Properties;

/**
 * Wraps a multi-channel push plugin for the host. The first headOutToSkip output samples are
 * dropped, and tailInToPad zeros are fed after the last input so the plugin's delayed output is
 * flushed.
 */
public class McPushFromMcPush extends PluginToHostWrapper<IMultiChanPushEffect>
	implements IPushEffect, IMultiChanAudioSink {
	
	private IMultiChanAudioSink curSink;
	private McRebufferizer rebufferizer = null;
	private int queued;
	private int headOutToSkip;
	private int tailInToPad;
	private int maxInputLength;
	private boolean lastChunkReceived;

	public McPushFromMcPush() {}

	public void init(IPlugin baseTarget, IPlugin processingTarget,
			IMtContext mtContext, Properties properties) {
		super.init(baseTarget, (IMultiChanPushEffect) processingTarget,
				IPushEffect.class, mtContext, properties);
	}

	public boolean canWriteFasterThanRead() {
		return processingTarget.canWriteFasterThanRead();
	}

	public void startProcessing(IProcessingInfo info) {
		super.startProcessing(info);

		// Output latency is skipped in writeSamples(). Input latency is padded with zeros only on
		// the last block.
		headOutToSkip = super.getLatency(IoDirection.OUTPUT);
		tailInToPad = super.getLatency(IoDirection.INPUT);

		info.negociateFixedChunkLength(super.getActualChunkLength());
		this.maxInputLength = super.getActualMaxChunkLength(info);
		if (super.needsRebuffering()) {
			this.rebufferizer = new McRebufferizer(info
					.getNumberOfChannels(), maxInputLength, super
					.getActualChunkLength());
		} else {
			this.rebufferizer = null;
		}

		queued = 0;
		lastChunkReceived = false;
	}

	public void process(float[][] input, int length, IMultiChanAudioSink sink) {
		beginIfWorth();

		int nbChans = input.length;
		int nbSamples = input[0].length;
		for (int c = 0; c < nbChans; c++)
			assert isSane(input[c], true);
		if (length > maxInputLength)
			throw new IllegalArgumentException(
					"Host error: the given length is greater than the maximum length"
							+ " specified by the IProcessingInfo object passed to startProcessing()");
		// Should never happen
		if (lastChunkReceived)
			throw new IllegalArgumentException("process() was already invoked"
					+ " with a length less than the array length, meaning that it was the last block."
					+ " No further call to process() shall be done."
					+ " Perhaps you mean to invoke stopProcessing() and startProcessing()"
					+ " to start a new audio chunk");

		this.curSink = sink;
		int processedLength = length;

		// A length shorter than the array marks the last block. After it, any further process()
		// call is rejected until startProcessing() runs again.
		if (length != nbSamples) {
			lastChunkReceived = true;

			// Counts the real samples, the zero padding and the samples still held by the
			// rebufferizer. For example, length 100, tailInToPad 64 and queued 30 give 194 samples
			// to push.
			int remaining = length + tailInToPad + queued;
			boolean lastSent = false;

			while (remaining > 0) {
				float[][] fixed;
				for (int c=0; c < nbChans; c++)
					Arrays.fill(input[c], length, nbSamples, 0);
				if (rebufferizer == null) {
					// Forward the input (partially) padded
					input = super.wrapInput(input);
					int amount = Math.min(remaining, nbSamples);
					if (amount < nbSamples)
						lastSent = true;
					processingTarget.process(input, amount, this);
					length = Math.max(0, length - amount);
					remaining -= amount;
				} else {
					// Retrieve the buffered output
					rebufferizer.submitVariable(input);
					int fixedLength = rebufferizer.getTargetSize();
					fixed = rebufferizer.retrieveFixed();
					while (fixed != null && remaining > 0) {
						// Forward...
						fixed = super.wrapInput(fixed);
						int amount = Math.min(remaining, fixedLength);
						if (amount < fixedLength)
							lastSent = true;
						processingTarget.process(fixed, amount, this);
						fixed = rebufferizer.retrieveFixed();
						length = Math.max(0, length - amount);
						remaining -= amount;
					}
				}
			}
			
			// If every call used a full chunk, the plugin never saw a short block. A zero-length
			// call tells it the input has ended.
			if (! lastSent) {
				// There is always one extra chunk to flush the output buffer
				if (rebufferizer != null) {
					// With Fixed chunk length
					float[][] last = new float[nbChans][rebufferizer.getTargetSize()];
					processingTarget.process(last, 0, this);
				} else {
					// With variable chunk length
					float[][] last = new float[nbChans][nbSamples];
					processingTarget.process(last, 0, this);
				}
			}
			// The padding is applied only once per run.
			tailInToPad = 0;
		} else {
			// Forward what was received
			if (rebufferizer != null) {
				// With Fixed input chunk length
				rebufferizer.submitVariable(input);
				queued += length;
				float[][] fixed = rebufferizer.retrieveFixed();
				while (fixed != null) {
					// queued rises by each submitted length and falls by each fixed chunk
					// retrieved, so it equals what the rebufferizer still holds.
					queued -= fixed[0].length;
					fixed = super.wrapInput(fixed);
					processingTarget.process(fixed, rebufferizer
							.getTargetSize(), this);
					fixed = rebufferizer.retrieveFixed();
				}
			} else {
				// With variable input chunk length
				input = super.wrapInput(input);
				processingTarget.process(input, length, this);
			}
		}

		super.processed(processedLength);
	}

	public void stopProcessing() {
		super.stopProcessing();
		curSink = null;
	}

	/**
	 * Receives the plugin's output and drops the first headOutToSkip samples across calls. With
	 * 100 to skip and 64-sample chunks, the first chunk is dropped entirely (36 left) and the
	 * second forwards its last 28 samples.
	 */
	public void writeSamples(float[][] samples) {
		int nbChans = samples.length;
		int amount = samples[0].length;
		for (int c = 0; c < nbChans; c++)
			assert isSane(samples[c], false);

		if (headOutToSkip >= amount) {
			headOutToSkip -= amount;
		} else {
			if (headOutToSkip > 0) {
				// No need to use Rebufferizer, a
				// filtering is OK
				float[][] head = new float[nbChans][amount - headOutToSkip];
				for (int c=0; c < nbChans; c++)
					System.arraycopy(samples[c], headOutToSkip, head[c], 0,
						head[c].length);

				curSink.writeSamples(head);
				headOutToSkip = 0;
				return;
			}
			curSink.writeSamples(samples);
		}
	}

}
