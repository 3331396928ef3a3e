package ch.tachyon.tunnel.engine.bridges;

import ch.tachyon.tunnel.common.ISingleChanAudioSource;
import ch.tachyon.tunnel.common.IoDirection;
import ch.tachyon.tunnel.engine.PluginToHostWrapper;
import ch.tachyon.tunnel.engine.utils.Rebufferizer;
import ch.tachyon.tunnel.host.IProcessingInfo;
import ch.tachyon.tunnel.host.ProcessingInfo;
import ch.tachyon.tunnel.host.effect.ISingleChanPullEffect;
import ch.tachyon.tunnel.plugin.IPlugin;
import ch.tachyon.tunnel.plugin.ISimpleEffect;
import ch.tachyon.tunnel.plugin.opt.thread.IMtContext;

import java.util.Arrays;
import java.util.Properties;

import javax.sound.sampled.AudioFormat;

/**
 * Turns an in-place single-channel effect into a pull effect. It is its own source, so the input
 * tail can be padded with zeros.
 */
public class ScPullFromScEffect extends PluginToHostWrapper<ISimpleEffect>
	implements ISingleChanPullEffect, ISingleChanAudioSource {

	private Rebufferizer rebufferizer = null;
	private ISingleChanAudioSource curSource;
	private int maxChunkSize;
	private int headOutToSkip;
	private int tailInToPad;

	public ScPullFromScEffect() {}

	public void init(IPlugin baseTarget, IPlugin processingTarget,
			IMtContext mtContext, Properties properties) {
		super.init(baseTarget, (ISimpleEffect) processingTarget,
                ISingleChanPullEffect.class, mtContext, properties);
	}

	public boolean canWriteFasterThanRead() {
		// An in-place effect returns exactly as many samples as it reads.
		return false;
	}

	public void startProcessing(IProcessingInfo info) {
		super.startProcessing(info);

		this.maxChunkSize = super.getActualMaxChunkLength(info);
		if (needsRebuffering())
			this.rebufferizer = new Rebufferizer(maxChunkSize, super
					.getActualChunkLength());
		else
			this.rebufferizer = null;

		// Must run after the rebufferizer is created, so that its latency is included.
		headOutToSkip = getFullLatency(IoDirection.OUTPUT);
		tailInToPad = getFullLatency(IoDirection.INPUT);
	}

    /**
     * Rebuffering is also forced whenever the plugin reports any input or output latency.
     */
    protected boolean needsRebuffering() {
        if (super.needsRebuffering())
            return true;
        if (super.getLatency(IoDirection.INPUT) > 0 || super.getLatency(IoDirection.OUTPUT) > 0)
            return true;
        return false;
    }

    private int getFullLatency(IoDirection ioDirection) {
        if (rebufferizer == null)
            return super.getLatency(ioDirection);
        return super.getLatency(ioDirection) + rebufferizer.getLatency();
    }

	public int process(ISingleChanAudioSource source, float[] output) {
		beginIfWorth();

		if (output.length > maxChunkSize)
			throw new IllegalArgumentException(
					"Host error: the given array length is greater than the maximum "
							+ "length specified by the IProcessingInfo object passed to startProcessing()");

		curSource = source;

        // Process everything and discard the filtered output
        // so that the system's latency is filled with empty samples
        while (headOutToSkip > 0) {
            // The discarded warm-up runs in pieces no longer than maxChunkSize. With 5000 to skip
            // and a maximum of 2048, it reads 2048, 2048, then 904.
            int amount = Math.min(headOutToSkip, maxChunkSize);
            float[] temp = new float[amount];
            readSamples(temp);
            process0(temp);
            headOutToSkip -= amount;
        }

		// Read the input from the host, process it,
		// and populate the output array
		int count = readSamples(output); // Calls this.readSamples
		// The whole array is processed, including the part past count, which holds the zero
		// padding.
		process0(output);

        assert isSane(output, false);
        super.processed(count);
		return count;
	}

	protected void process0(float[] output) {
		if (rebufferizer != null) {
			rebufferizer.submitVariable(output);
			float[] fixed = rebufferizer.retrieveFixed();
			while (fixed != null) {
				processingTarget.process(fixed);
				rebufferizer.submitFixed(fixed);
				fixed = rebufferizer.retrieveFixed();
			}
			rebufferizer.retrieveVariable(output);
		} else {
			processingTarget.process(output);
		}
	}

	/**
	 * Once the source runs short, up to tailInToPad zeros are reported as real samples. With a
	 * 1024-sample target, 300 read and 512 to pad, it returns 812 and tailInToPad becomes 0.
	 */
	public int readSamples(float[] target) {
		int result = curSource.readSamples(target);
		if (result < target.length && tailInToPad > 0) {
			int amount = Math.min(target.length - result, tailInToPad);
			Arrays.fill(target, result, result + amount, 0);
			tailInToPad -= amount;
			result += amount;
		}
        assert isSane(target, true);
        return result;
	}

	public AudioFormat getAudioFormat() {
		return ProcessingInfo.toAudioFormat(super.getHostInfo());
	}
}
