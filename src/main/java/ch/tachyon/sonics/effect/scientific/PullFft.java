package ch.tachyon.sonics.effect.scientific;

import ch.tachyon.sonics.effect.base.stft.old.StftPullEffectBase;
import ch.tachyon.tunnel.plugin.IProcessingInfo;
import ch.tachyon.tunnel.plugin.opt.doc.Category;
import ch.tachyon.tunnel.plugin.opt.doc.Description;
import ch.tachyon.tunnel.plugin.opt.doc.Name;
import ch.tachyon.tunnel.plugin.opt.thread.MultiThreading;
import ch.tachyon.tunnel.plugin.param.Order;
import ch.tachyon.tunnel.plugin.param.Range;

import org.welrano.common.math.Cmplx;

/**
 * FFT effect.
 */
@Category("Scientific")
@Name("Pull FFT")
@Description("FFT with no spectral processing")
@MultiThreading
public class PullFft extends StftPullEffectBase {

    /** Block size of 512. */
    private static final int BLOCK_SIZE_LOG = 9;
    /** Overlap mode LOW. */
    private static final int OVERLAP_OUT_LOG_0 = 1;
    /** Overlap mode HIGH. */
    private static final int OVERLAP_OUT_LOG_1 = 4;
    /** Maximum possible value for quality. */
    private static final int MAX_QUALITY = 1;

    /** Quality / Overlap setting. */
    private int quality = 0;

    /**
     * Getter for quality.
     * 
     * @return Value of quality
     */
    @Range(defaultValue = 0, minValue = 0, maxValue = MAX_QUALITY)
    @Order(1)
    @Name("Accuracy")
    @Description("Accuracy of the result\nHigher values mean better quality but slower processing")
    public int getQuality() {
	return quality;
    }

    /**
     * Setter for quality.
     * 
     * @param quality
     *            Value of quality
     */
    public void setQuality(int quality) {
	this.quality = quality;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void startProcessing(IProcessingInfo procInfo) {
	// 2^9 gives 512-sample blocks.
	super.setBlockSizeLog(BLOCK_SIZE_LOG);
	// Quality 0 uses overlap log 1 (2x overlap); any other value uses log 4 (16x).
	super.setOverlapLog(quality == 0 ? OVERLAP_OUT_LOG_0
		: OVERLAP_OUT_LOG_1);

	// Called only after block size and overlap are set. processSpectrum is empty, so every block
	// passes through unchanged.
	super.startProcessing(procInfo);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void processSpectrum(Cmplx[] spectrum) {
    }
}
