/*
 * Stretches one audio channel by 2, 4, 8 or 16 without changing pitch, using a short-time Fourier
 * transform whose output hop is ratio times its input hop. startProcessing sizes the block, the
 * windows and the hops from the ratio and accuracy settings, negotiates a fixed chunk length with
 * the host and builds the analyzer and synthesizer that the other methods share. For each pushed
 * chunk, process takes every ready frame, multiplies each bin's phase by ratio while keeping its
 * magnitude, then resynthesizes and writes all completed output hops. startProcessing must run
 * before the chunk-length, latency, init and serial-section methods, and stopProcessing drops both
 * stages.
 */
package ch.tachyon.sonics.effect.pitchtime.old;

import ch.tachyon.sonics.effect.EffectBase;
import ch.tachyon.sonics.effect.base.stft.old.StftAnalyzerAccu;
import ch.tachyon.sonics.effect.base.stft.old.StftSynthesizerAccu;
import ch.tachyon.tunnel.common.ISingleChanAudioSink;
import ch.tachyon.tunnel.common.IoDirection;
import ch.tachyon.tunnel.plugin.IProcessingInfo;
import ch.tachyon.tunnel.plugin.IPushEffect;
import ch.tachyon.tunnel.plugin.opt.callback.IBeginProcessing;
import ch.tachyon.tunnel.plugin.opt.callback.IStartStop;
import ch.tachyon.tunnel.plugin.opt.doc.Category;
import ch.tachyon.tunnel.plugin.opt.doc.Description;
import ch.tachyon.tunnel.plugin.opt.doc.Name;
import ch.tachyon.tunnel.plugin.opt.spec.IFixedChunkLength;
import ch.tachyon.tunnel.plugin.opt.spec.ILatency;
import ch.tachyon.tunnel.plugin.opt.thread.IHasSerialSections;
import ch.tachyon.tunnel.plugin.opt.thread.ISerialSectionFactory;
import ch.tachyon.tunnel.plugin.opt.thread.ISerialSectionPool;
import ch.tachyon.tunnel.plugin.param.Order;
import ch.tachyon.tunnel.plugin.param.PowerOfTwoTransform;
import ch.tachyon.tunnel.plugin.param.Range;
import ch.tachyon.tunnel.plugin.param.Transform;

import org.welrano.common.dsp.fft.Windows;
import org.welrano.common.math.Cmplx;

@Category("Tempo")
@Name("Tempo Divider Accu")
@Description("Slow down the tempo by 2, 4, 8 or 16 without affecting the pitch")
public class TempoDividerAccu extends EffectBase
    	implements IPushEffect, IStartStop, IBeginProcessing, IFixedChunkLength, ILatency, IHasSerialSections
{
    private static final int BLOCK_SIZE = 4096;
    private static final int OVERLAP_OUT_0 = 2;
    private static final int OVERLAP_OUT_1 = 16;
    private static final int MAX_QUALITY = 1;

    /**
     * logRatio is the exponent exposed as the Ratio parameter and ratio is 2 to that power;
     * setRatio keeps them in step, so 3 gives ratio 8.
     */
    private int logRatio = 1;
    private int ratio = 2;
    private int quality = 0;

    private StftAnalyzerAccu analyzer = null;
    private StftSynthesizerAccu synthesizer = null;
    /**
     * Input-side delay caused by the analysis window being shrunk inside the larger block; set in
     * startProcessing.
     */
    private int shrinkLatency;

    @Order(1)
    @Range(minValue = 1, maxValue = 4, defaultValue = 1)
    @Transform(PowerOfTwoTransform.class)
    @Name("Ratio")
    @Description("Amount by which to divide the tempo\nThe result will be that time longer")
    public int getRatio() {
        return logRatio;
    }

    /**
     * Takes the exponent, not the factor: a value of 4 stores ratio 16.
     */
    public void setRatio(int ratio) {
        logRatio = ratio;
        this.ratio = 1 << ratio;
    }

    @Order(2)
    @Range(minValue = 0, maxValue = MAX_QUALITY, defaultValue = 0)
    @Name("Accuracy")
    @Description("Accuracy of the result\nHigher values mean better quality but slower processing")
    public int getQuality() {
        return quality;
    }

    public void setQuality(int quality) {
        this.quality = quality;
    }

    @Override
	public boolean canWriteFasterThanRead() {
		return true;
	}

    @Override
	public void startProcessing(IProcessingInfo info) {
		// The loop doubles blockSize and shrink together until blockSize reaches 4096 * ratio, so
		// for these power-of-two ratios shrink ends equal to ratio; ratio 4 gives blockSize 16384
		// and shrink 4.
		int targetSize = BLOCK_SIZE * ratio;
		int blockSize = BLOCK_SIZE;
		int shrink = 1;
		while (blockSize < targetSize) {
			blockSize *= 2;
			shrink *= 2;
		}
		int overlapMult = Math.max(4, shrink);
		final int finalBlockSize = blockSize;
		// Half of the block length lying outside the shrunk window; for ratio 4 this is (16384 -
		// 4096) / 2 = 6144 samples.
		shrinkLatency = (blockSize - (blockSize / shrink)) / 2;

        float[] analysisWindow = new float[blockSize];
        float[] synthesisWindow = new float[blockSize];

        // The analysis window is squeezed by shrink while the synthesis window spans the whole
        // block; both are handed to the synthesizer.
        Windows.fillShrunkWindow(analysisWindow, Windows.HannCoefs, shrink);
        Windows.fillShrunkWindow(synthesisWindow, Windows.HannCoefs, 1);

        int overlapOut = quality == 0 ? OVERLAP_OUT_0 : OVERLAP_OUT_1;

        // The input hop is ratio times smaller than the output hop given to the synthesizer below,
        // which produces the slowdown; ratio 4 at accuracy 0 gives 16384 / (2*4*4) = 256 in and
        // 2048 out.
        int inHopSize = blockSize / (overlapOut * overlapMult * ratio);
        int numHops = 1;
        // Several hops are grouped to approach the host's preferred length: 1000 preferred with a
        // 256 hop gives 3 hops and a chunk of 768, while a non-positive preference or one shorter
        // than a hop gives a single hop.
        int chunkLength = info.getHostPreferredChunkLength();
        if (chunkLength > 0) {
            numHops = chunkLength / inHopSize;
            if (numHops < 1)
                numHops = 1;
        }
        info.negociateFixedChunkLength(inHopSize * numHops);

        analyzer = new StftAnalyzerAccu(blockSize, inHopSize, numHops, analysisWindow);
        synthesizer = new StftSynthesizerAccu(blockSize, blockSize / (overlapOut * overlapMult), numHops,
        		analysisWindow, synthesisWindow)
        {
        	// When ratio is even, the two halves of the inverse-transformed block are swapped and
        	// every sample negated, a half-block circular shift with a sign flip; every ratio from
        	// 2 to 16 takes this path.
        	@Override
        	protected void backwardFFT(Cmplx[] spectrum, float[] output) {
        		super.backwardFFT(spectrum, output);

        		if ((ratio % 2) == 0) {
	        		int middle = finalBlockSize / 2;
	        		for (int i = 0; i < middle; ++i) {
	        			float temp = output[i];
	        			output[i] = -output[i + middle];
	        			output[i + middle] = -temp;
	        		}
        		}
        	}
        };
    }

    @Override
    public int getFixedChunkLength() {
        // Only valid between startProcessing and stopProcessing, because analyzer is null outside
        // that span.
        int result = analyzer.getInputSize();
        return result;
    }

	@Override
	public int getLatency(IoDirection ioDirection) {
		if (ioDirection == IoDirection.INPUT) {
			// The input side counts input samples, so the synthesizer's delay is divided by ratio;
			// the output side instead scales shrinkLatency up by ratio.
			return synthesizer.getLatency() / ratio + shrinkLatency;
		} else {
			return synthesizer.getLatency() + shrinkLatency * ratio;
		}
	}

	@Override
    public void beginProcessing(IProcessingInfo info) {
        analyzer.init();
        synthesizer.init();
    }

    @Override
    public void process(float[] input, int length, ISingleChanAudioSink target) {
        int baseIndex;
        
        // The synthesizer is given the stretched length, length * ratio, and the analyzer clock,
        // so it can cut the final output to match.
        if (length < input.length) {
            // Probably the last buffer from the pipeline
            synthesizer.setLastBufferInfo(length * ratio, analyzer.getMyClock());
        }

        // A non-negative result is the index of a ready frame and a negative one means more input
        // is needed; calling with null afterwards drains further frames from the same chunk.
        baseIndex = analyzer.pushNextInput(input);
        while (baseIndex >= 0) {
            Cmplx[][] spectrums = analyzer.analyze(baseIndex);

            for (Cmplx[] spectrum : spectrums) {
                // For ratio 2, each inner bin is multiplied by itself and divided by its
                // approximate magnitude, which keeps the magnitude and doubles the phase; the DC
                // and Nyquist bins are negated instead.
                if (ratio == 2) {
                    spectrum[0].mul(-1);
                    spectrum[spectrum.length - 1].mul(-1);
                    for (int i = 1; i < spectrum.length - 1; ++i) {
                        Cmplx val = spectrum[i];
                        float mag = val.magApprox();
                        if (mag > Float.MIN_NORMAL) {
                            val.mul(val);
                            val.mul(1 / mag);
                        }
                    }
                } else {
                    // Repeating the squaring logRatio times multiplies the phase by ratio, for
                    // example 3 passes for ratio 8; mag is computed once because each pass leaves
                    // the magnitude roughly unchanged. Bins at or below Float.MIN_NORMAL are
                    // skipped to avoid dividing by near zero.
                    for (int i = 1; i < spectrum.length - 1; ++i) {
                        Cmplx val = spectrum[i];
                        float mag = val.magApprox();
                        if (mag > Float.MIN_NORMAL) {
                            for (int k = 0; k < logRatio; ++k) {
                                val.mul(val);
                                val.mul(1 / mag);
                            }
                        }
                    }
                }
            }

            synthesizer.backwardStft(analyzer.getCurrentClock(), spectrums);

            // The first overlapAddNext call passes the clock twice and later calls pass null; the
            // loop writes every completed output hop until null comes back.
            float[] output = synthesizer.overlapAddNext(analyzer.getCurrentClock(), analyzer.getCurrentClock());

            while (output != null) {
                synthesizer.writeOutput(output, target);
                output = synthesizer.overlapAddNext(analyzer.getCurrentClock(), null);
            }

            baseIndex = analyzer.pushNextInput(null);
        }
    }

    @Override
    public void stopProcessing() {
        analyzer = null;
        synthesizer = null;
    }

	@Override
	public void createSerialSections(ISerialSectionFactory factory) {
		analyzer.createSerialSections(factory);
		synthesizer.createSerialSections(factory);
	}

	@Override
	public void setSerialSections(ISerialSectionPool pool) {
		analyzer.setSerialSections(pool);
		synthesizer.setSerialSections(pool);
	}
}
