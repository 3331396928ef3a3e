package ch.tachyon.tunnel.engine.bridges;

import ch.tachyon.tunnel.common.ISingleChanAudioSource;
import ch.tachyon.tunnel.common.IoDirection;
import ch.tachyon.tunnel.engine.PluginToHostWrapper;
import ch.tachyon.tunnel.host.IProcessingInfo;
import ch.tachyon.tunnel.host.ProcessingInfo;
import ch.tachyon.tunnel.host.effect.ISingleChanPullEffect;
import ch.tachyon.tunnel.plugin.IPlugin;
import ch.tachyon.tunnel.plugin.IPullEffect;
import ch.tachyon.tunnel.plugin.opt.thread.IMtContext;

import java.util.Arrays;
import java.util.Properties;

import javax.sound.sampled.AudioFormat;

/**
 * Wraps a real plugin for the host: single-channel pull effect.
 */
public class ScPullFromScPull extends PluginToHostWrapper<IPullEffect>
	implements ISingleChanPullEffect, ISingleChanAudioSource {

    private IPullEffect wrappedTarget;
    private ISingleChanAudioSource curSource;
    private int headOutToSkip;
    private int tailInToPad;
    private int maxOutputLength;

    public ScPullFromScPull() {}

	public void init(IPlugin baseTarget, IPlugin processingTarget, IMtContext mtContext, Properties properties) {
        super.init(baseTarget, (IPullEffect) processingTarget, ISingleChanPullEffect.class, mtContext, properties);
	}

	/**
	 * Order of preference: the plugin's chunk length, then the host's, then 2048.
	 */
	private int getChunkLength(IProcessingInfo info) {
		int result = super.getPreferredChunkLength();
		if (result > 0)
			return result;
		result = info.getHostPreferredChunkLength();
		if (result > 0)
			return result;
		// The default value is supposed to work anyway
		// if it's not optimal
		return 2048;
	}

	public void startProcessing(IProcessingInfo info) {
		super.startProcessing(info);

		headOutToSkip = super.getLatency(IoDirection.OUTPUT);
		tailInToPad = super.getLatency(IoDirection.INPUT);
		this.maxOutputLength = super.getActualMaxChunkLength(info);
        // The plugin is called directly only when it needs no rebuffering and has no output
        // latency. Otherwise it is wrapped so that every plugin call gets a full chunk-length
        // array.
        if (!super.needsRebuffering() && (headOutToSkip<=0))
            wrappedTarget = processingTarget;
        else {
            wrappedTarget = new IPullEffect() {
                private final float[] buffer;
                private int bufferIndex;
                private int bufferAvailable;

                {
                    this.buffer = new float[ScPullFromScPull.this.getChunkLength(info)];
                    // Starting at the end forces a refill on the first call.
                    this.bufferIndex = this.buffer.length;
                }

                public int process(ISingleChanAudioSource source, float[] output) {
                    int outIndex = 0;
                    int result = 0;
                    while (outIndex < output.length) {
                        if (bufferIndex >= this.buffer.length) {
                            // Refill the internal buffer
                            this.bufferAvailable = ((IPullEffect) processingTarget).process(source, this.buffer);
                            this.bufferIndex = 0;
                        }
                        int amount = Math.min(output.length - outIndex, this.buffer.length - this.bufferIndex);
                        System.arraycopy(this.buffer, this.bufferIndex, output, outIndex, amount);
                        // Only samples below bufferAvailable count as valid output. With
                        // bufferAvailable 100, bufferIndex 80 and amount 50, 20 samples count.
                        result += Math.max(0, Math.min(amount, this.bufferAvailable - this.bufferIndex));
                        outIndex += amount;
                        this.bufferIndex += amount;
                    }
                    return result;
                }

                public boolean canWriteFasterThanRead() {
                    return ((IPullEffect) processingTarget).canWriteFasterThanRead();
                }
            };
        }
	}

	public boolean canWriteFasterThanRead() {
		return processingTarget.canWriteFasterThanRead();
	}

	public int process(ISingleChanAudioSource source, float[] output) {
		beginIfWorth();
		
		if (output.length > maxOutputLength)
			throw new IllegalArgumentException("Host error: the given array length is greater than the maximum length" +
				" specified by the IProcessingInfo object passed to startProcessing()");

		curSource = source;

		// Run the effect and discard its output
		// to skip the system's latency
		if (headOutToSkip > 0) {
			float[] temp = new float[headOutToSkip];
			// Passing this as the source routes reads through readSamples(), which pads the tail.
			wrappedTarget.process(this, temp);
			headOutToSkip = 0;
		}

		// Read the input from the host, process it,
		// and populate the output array
		int result = wrappedTarget.process(this, output);
		assert isSane(output, false);
		return result;
	}

	public void stopProcessing() {
		super.stopProcessing();
		curSource = null;
		// Rebuilt on the next startProcessing() with the new chunk length.
		wrappedTarget = null;
	}

	public int readSamples(float[] target) {
		int result = curSource.readSamples(target);
		if (result < target.length && tailInToPad > 0) {
			int amount = Math.min(target.length - result, tailInToPad);
			Arrays.fill(target, result, result + amount, 0);
			tailInToPad -= amount;
			result += amount;
		}
		assert isSane(target, true);
        // Progress is counted on the samples read from the host, not on the plugin's output.
        super.processed(result);
		return result;
	}

	public AudioFormat getAudioFormat() {
		return ProcessingInfo.toAudioFormat(super.getHostInfo());
	}
}
