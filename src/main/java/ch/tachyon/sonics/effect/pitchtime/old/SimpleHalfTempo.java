/*
 * Slows audio to half tempo with a configurable STFT push effect. startProcessing derives block
 * size, windows, overlaps and an extra shrink latency from the quality parameter. It sets the
 * input overlap to twice the output overlap and then starts the base, which calls processSpectrum
 * to double each bin's phase. Both engine factories wrap the synthesizer so that every inverse FFT
 * block is rotated by half its length with a sign flip. getLatency adds the shrink latency to the
 * base figures.
 */
package ch.tachyon.sonics.effect.pitchtime.old;

import ch.tachyon.sonics.effect.base.stft.StftAnalyzerMulti;
import ch.tachyon.sonics.effect.base.stft.StftSynthesizerMulti;
import ch.tachyon.sonics.effect.base.stft.WindowsFactory;
import ch.tachyon.sonics.effect.base.stft.old.StftAnalyzerAccu;
import ch.tachyon.sonics.effect.base.stft.old.StftPushEffectBase;
import ch.tachyon.sonics.effect.base.stft.old.StftSynthesizerAccu;
import ch.tachyon.tunnel.common.IoDirection;
import ch.tachyon.tunnel.plugin.IProcessingInfo;
import ch.tachyon.tunnel.plugin.opt.doc.Category;
import ch.tachyon.tunnel.plugin.opt.doc.Description;
import ch.tachyon.tunnel.plugin.opt.doc.Name;
import ch.tachyon.tunnel.plugin.opt.thread.MultiThreading;
import ch.tachyon.tunnel.plugin.param.Order;
import ch.tachyon.tunnel.plugin.param.Range;

import org.welrano.common.audio.AudioMath;
import org.welrano.common.dsp.fft.Windows;
import org.welrano.common.math.Cmplx;

@Category("Tempo")
@Name("Simple Half Tempo")
@Description("Slow down the tempo by 2 without affecting the pitch")
@MultiThreading
public class SimpleHalfTempo extends StftPushEffectBase {

    /**
     * Block length is 4096 samples at quality 0 and 8192 for any other quality.
     */
    private static final int BLOCK_SIZE_0 = 0x1000;
    private static final int BLOCK_SIZE_1 = 0x2000;
    /**
     * Output overlap per quality. The input overlap is always twice this, which sets the 2x ratio
     * between input and output hop.
     */
    private static final int OVERLAP_OUT_0 = 2;
    private static final int OVERLAP_OUT_1 = 8;
    private static final int OVERLAP_OUT_2 = 64;
    private static final int MAX_QUALITY = 2;
    /**
     * setQuality does not range-check. 0 selects the small block, 1 the 8x output overlap, and any
     * other value the large block with 64x overlap.
     */
    private int quality = 1;
    /**
     * Extra delay for quality above 0. It stays zero until startProcessing, and the output side
     * reports it doubled.
     */
    private int shrinkLatency;

    @Order(1)
    @Range(minValue = 0, maxValue = MAX_QUALITY, defaultValue = 1)
    @Name("Accuracy")
    @Description("Accuracy of the result\nHigher values mean better quality but slower processing")
    public int getQuality() {
        return quality;
    }

    public void setQuality(int quality) {
        this.quality = quality;
    }

    /**
     * Overridden only to attach the parameter annotations; the value itself is held by the base.
     */
    @Override
    @Order(2)
    @Name("NUMA Mode")
    @Description("Experimental - Optimize for NUMA architectures")
    public boolean isAccuMode() {
        return super.isAccuMode();
    }

    @Override
    public void setAccuMode(boolean accuMode) {
        super.setAccuMode(accuMode);
    }

    /**
     * With the tempo halved, output grows twice as fast as input is consumed.
     */
    @Override
    public boolean canWriteFasterThanRead() {
        return true;
    }

    @Override
    public void startProcessing(IProcessingInfo info) {
        // Every setting below is derived from quality, so a change takes effect only on the next
        // startProcessing.
        final int blockSize = quality == 0 ? BLOCK_SIZE_0 : BLOCK_SIZE_1;
        final float[] analysisWindow;
        final float[] synthesisWindow;
        float[] modifiedWindow;

        // Quality 0 supplies a modified window and no shrink latency. The other qualities set a
        // shrink energy correction of 4 instead.
        if (quality == 0) {
            this.shrinkLatency = 0;
            analysisWindow = WindowsFactory.getHannWindow(blockSize);
            synthesisWindow = WindowsFactory.getHannWindow(blockSize);
            final float[] convolved = new float[blockSize * 2];
            final float[] HannSelfConvolvedCoefs = new float[]{0.25f, -0.18f, 0.0625f, -0.00719f};
            // The twice-length buffer is filled from the four coefficients by Windows.fillWindow.
            Windows.fillWindow(convolved, HannSelfConvolvedCoefs);
            modifiedWindow = new float[blockSize];
            // Folds the 2N buffer into N samples: for N=4096, i=0 sums convolved[2048] and
            // convolved[6144], and i=2048 sums convolved[4096] and convolved[8192 % 8192 = 0].
            for (int i = 0; i < blockSize; i++) {
                modifiedWindow[i] = convolved[i + blockSize / 2] + convolved[(i + blockSize * 3 / 2) % convolved.length];
            }
            super.setModifiedWindow(modifiedWindow);
        } else {
            // For the 8192 block this is 2048 samples.
            this.shrinkLatency = blockSize / 4;
            analysisWindow = WindowsFactory.getHannWindow(blockSize, 2f);
            synthesisWindow = WindowsFactory.getHannWindow(blockSize, 4f);
            super.setShrinkEnergyCorrection(4);
        }

        // 0 gives 2, 1 gives 8, and anything else gives 64.
        final int overlapOut = (quality == 0 ? OVERLAP_OUT_0 : (quality == 1 ? OVERLAP_OUT_1 : OVERLAP_OUT_2));

        super.setBlockSizeLog(AudioMath.log2(blockSize));
        // At quality 1: block 8192 gives log 13, input overlap 16 gives 4, and output overlap 8
        // gives 3.
        super.setOverlapInLog(AudioMath.log2(overlapOut * 2));
        super.setOverlapOutLog(AudioMath.log2(overlapOut));
        super.setAnalysisWindow(analysisWindow);
        super.setSynthesisWindow(synthesisWindow);
        super.startProcessing(info);
    }

    @Override
    public int getLatency(IoDirection ioDirection) {
        if (ioDirection == IoDirection.INPUT) {
            // At quality 1, 2048 is added on input and 4096 on output, keeping the 1:2 ratio of
            // the stretch; quality 0 adds nothing.
            return super.getLatency(ioDirection) / 2 + shrinkLatency;
        } else {
            return super.getLatency(ioDirection) + shrinkLatency * 2;
        }
    }

    @Override
    protected void processSpectrum(Cmplx[] spectrum) {
        spectrum[0].mul(-1);
        spectrum[spectrum.length - 1].mul(-1);
        for (int i = 1; i < spectrum.length - 1; i++) {
            Cmplx value = spectrum[i];
            final float mag = value.magApprox();
            // Float.MIN_NORMAL guard against dividing by zero. Otherwise 3+4i becomes (-7+24i)/5 =
            // -1.4+4.8i, which keeps magnitude 5 and doubles the phase.
            if (mag > 1.1754944e-38f) {
                value.mul(value);
                value.mul(1.0f / mag);
            }
        }
    }

    @Override
    protected AbstractStftEngine newAccuStftEngine() {
        // Rotating a block by half its length multiplies bin k by (-1)^k, so this negated swap
        // leaves odd bins as they are and negates even bins, recentring the doubled phases in
        // time.
        return new AccuStftEngine() {
            @Override
            protected void createEngine(int blockSize, int inHopSize, int outHopSize, int numHops, float[] analysisWindow, float[] modifiedWindow, float[] synthesisWindow, float shrinkEnergyCorrection) {
                analyzer = new StftAnalyzerAccu(blockSize, inHopSize, numHops, analysisWindow);
                synthesizer = new StftSynthesizerAccu(blockSize, outHopSize, numHops, modifiedWindow, synthesisWindow) {
                    @Override
                    protected void backwardFFT(Cmplx[] spectrum, float[] output) {
                        super.backwardFFT(spectrum, output);
                        // Shift center to 0
                        final int middle = this.blockSize / 2;
                        // For an 8192 block, middle is 4096: sample 0 takes minus sample 4096 and
                        // vice versa. The loop stops at middle so each pair is swapped once.
                        for (int i = 0; i < middle; i++) {
                            final float temp = output[i];
                            output[i] = -output[i + middle];
                            output[i + middle] = -temp;
                        }
                    }
                };
            }
        };
    }

    @Override
    protected AbstractStftEngine newParallelStftEngine() {
        // Same negated half-block swap as the accu engine. Here shrinkEnergyCorrection is passed
        // to the synthesizer and an output buffer is allocated.
        return new ParallelStftEngine() {
            @Override
            protected void createEngine(int blockSize, int inHopSize, int outHopSize, int numHops, float[] analysisWindow, float[] modifiedWindow, float[] synthesisWindow, float shrinkEnergyCorrection) {
                analyzer = new StftAnalyzerMulti(blockSize, inHopSize, numHops, analysisWindow, false);
                synthesizer = new StftSynthesizerMulti(blockSize, outHopSize, numHops, modifiedWindow, synthesisWindow, shrinkEnergyCorrection, true) {
                    @Override
                    protected void backwardFFT(Cmplx[] spectrum, float[] output) {
                        super.backwardFFT(spectrum, output);
                        // Shift center to 0
                        final int middle = getBlockSize() / 2;
                        for (int i = 0; i < middle; i++) {
                            final float temp = output[i];
                            output[i] = -output[i + middle];
                            output[i + middle] = -temp;
                        }
                    }
                };
                // Sized only after the synthesizer exists, because getOutputSize is read from it.
                output = new float[synthesizer.getOutputSize()];
            }
        };
    }
}
