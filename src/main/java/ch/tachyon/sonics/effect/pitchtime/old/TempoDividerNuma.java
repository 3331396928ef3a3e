/*
 * Slows one audio channel by 2, 4, 8 or 16 without changing pitch, with the same phase-multiplying
 * STFT scheme as TempoDividerAccu but split into six steps that a multi-step host runs. process
 * only stores the buffer, length and sink and gives the buffer to the analyzer. The Runnables from
 * getAdditionalSteps then push input, analyse and phase-scale one frame, prepare,
 * inverse-transform and sync the synthesizer, and overlap-add and write one output hop. The steps
 * share data through the transient fields and the output array, and steps 0, 2 and 4 are flagged
 * serial.
 */
package ch.tachyon.sonics.effect.pitchtime.old;

import ch.tachyon.sonics.effect.EffectBase;
import ch.tachyon.sonics.effect.base.stft.old.StftAnalyzerNuma;
import ch.tachyon.sonics.effect.base.stft.old.StftSynthesizerNuma;
import ch.tachyon.tunnel.common.ISingleChanAudioSink;
import ch.tachyon.tunnel.common.IoDirection;
import ch.tachyon.tunnel.plugin.IProcessingInfo;
import ch.tachyon.tunnel.plugin.IPushEffect;
import ch.tachyon.tunnel.plugin.opt.callback.IStartStop;
import ch.tachyon.tunnel.plugin.opt.doc.Category;
import ch.tachyon.tunnel.plugin.opt.doc.Description;
import ch.tachyon.tunnel.plugin.opt.doc.Name;
import ch.tachyon.tunnel.plugin.opt.spec.IFixedChunkLength;
import ch.tachyon.tunnel.plugin.opt.spec.ILatency;
import ch.tachyon.tunnel.plugin.opt.thread.IMultiStep;
import ch.tachyon.tunnel.plugin.param.Order;
import ch.tachyon.tunnel.plugin.param.PowerOfTwoTransform;
import ch.tachyon.tunnel.plugin.param.Range;
import ch.tachyon.tunnel.plugin.param.Transform;

import java.util.BitSet;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import org.welrano.common.dsp.fft.Windows;
import org.welrano.common.math.Cmplx;

@Category("Tempo")
@Name("Tempo Divider Numa")
@Description("Slow down the tempo by 2, 4, 8 or 16 without affecting the pitch")
public class TempoDividerNuma extends EffectBase
    	implements IPushEffect, IStartStop, IFixedChunkLength, ILatency, IMultiStep
{
    private static final int BLOCK_SIZE = 4096;
    private static final int OVERLAP_OUT_0 = 2;
    private static final int OVERLAP_OUT_1 = 16;
    private static final int MAX_QUALITY = 1;

    /**
     * logRatio is the parameter exponent and ratio is 2 to that power, kept in step by setRatio.
     */
    int logRatio = 1;
    int ratio = 2;
    int quality = 0;

    StftAnalyzerNuma analyzer = null;
    StftSynthesizerNuma synthesizer = null;
    /**
     * Holds one output hop, sized to the synthesizer hop in startProcessing, which is ratio times
     * the input chunk.
     */
    float[] output = null;
    int shrinkLatency;

    /**
     * Set by process and read by later steps of the same cycle; sendResult clears input and
     * target.
     */
    transient float[] input;
    transient int length;
    transient ISingleChanAudioSink target;

    /**
     * The frame spectrum fetched in step 1 and phase-scaled in place by processSpectrum.
     */
    transient Cmplx[] spectrum;

    @Order(1)
    @Range(minValue = 1, maxValue = 4, defaultValue = 1)
    @Transform(PowerOfTwoTransform.class)
    @Name("Ratio")
    @Description("Amount by which to divide the tempo\nThe result will be that time longer")
    public int getRatio() {
        return logRatio;
    }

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
		int targetSize = BLOCK_SIZE * ratio;
		int blockSize = BLOCK_SIZE;
		int shrink = 1;
		while (blockSize < targetSize) {
			blockSize *= 2;
			shrink *= 2;
		}
		int overlapMult = Math.max(4, shrink);
		final int finalBlockSize = blockSize;
		shrinkLatency = (blockSize - (blockSize / shrink)) / 2;

        float[] analysisWindow = new float[blockSize];
        float[] synthesisWindow = new float[blockSize];

        Windows.fillShrunkWindow(analysisWindow, Windows.HannCoefs, shrink);
        Windows.fillShrunkWindow(synthesisWindow, Windows.HannCoefs, 1);

        int overlapOut = quality == 0 ? OVERLAP_OUT_0 : OVERLAP_OUT_1;

        // The analyzer hop is ratio times shorter than the synthesizer hop; ratio 2 at accuracy 0
        // gives blockSize 8192, overlapMult 4, and hops of 512 and 1024.
        analyzer = new StftAnalyzerNuma(blockSize, blockSize / (overlapOut * overlapMult * ratio), analysisWindow);
        synthesizer = new StftSynthesizerNuma(blockSize, blockSize / (overlapOut * overlapMult), analysisWindow,
        		synthesisWindow)
        {
        	@Override
        	public void backwardFFT() {
				super.backwardFFT();

				// Applies the same half-block swap with sign flip to the synthesizer's outputBlock
				// right after the inverse transform.
				if ((ratio % 2) == 0) {
	        		int middle = finalBlockSize / 2;
	        		for (int i = 0; i < middle; ++i) {
	        			float temp = outputBlock[i];
	        			outputBlock[i] = -outputBlock[i + middle];
	        			outputBlock[i + middle] = -temp;
	        		}
				}

			}
        };
        // The buffer spans exactly one synthesizer hop, matching the single hop that each cycle
        // produces.
        output = new float[synthesizer.getHopSize()];
    }

    @Override
    public int getFixedChunkLength() {
        // Each process call carries exactly one analyzer hop; hops are not grouped as in the other
        // divider.
        return analyzer.getHopSize();
    }

	@Override
	public int getLatency(IoDirection ioDirection) {
		if (ioDirection == IoDirection.INPUT) {
			return synthesizer.getLatency() / ratio + shrinkLatency;
		} else {
			return synthesizer.getLatency() + shrinkLatency * ratio;
		}
	}

	@Override
    public void process(float[] input, int length, ISingleChanAudioSink target) {
		this.input = input;
		this.length = length;
		this.target = target;
		// No transform happens here; the step Runnables read the fields just set.
		analyzer.setInput(input);
    }

	void processSpectrum() {
		for (int rep = 0; rep < 1; ++rep) {
            // The phase is multiplied by ratio while the magnitude is kept: each squaring doubles
            // both phase and magnitude exponent, and dividing by mag restores the magnitude. Ratio
            // 4 runs two passes, and ratio 2 also negates the DC and Nyquist bins.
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
	}

	void sendResult() {
		// A full input buffer yields a full hop, while a shorter final one yields only length *
		// ratio samples; for example, 100 input samples at ratio 2 give 200.
		if (length == input.length) {
            // nominal block case
			target.writeSamples(output);
		} else {
			// last block case
			// rearrange the buffer first
			int outLength = length * ratio;
			assert outLength < output.length;
			float temp[] = new float[outLength];
			System.arraycopy(output, 0, temp, 0, outLength);
			target.writeSamples(temp);
		}

		// Dropped after writing so this cycle's buffer and sink are not held into the next one.
		input = null;
		target = null;
	}

    @Override
    public void stopProcessing() {
        analyzer = null;
        synthesizer = null;
        output = null;
    }

	@Override
	public Runnable[] getAdditionalSteps() {
		// Each cycle runs six steps in index order: push input; analyse and scale one frame; set
		// up the output buffer; inverse transform and window; sync; then overlap-add and send.
		Runnable result[] = new Runnable[6];
		result[0] = new Runnable() {
            @Override
			public void run() {
				analyzer.pushInput();
			}
		};
		result[1] = new Runnable() {
            @Override
			public void run() {
                analyzer.fetchInputBlock();
                analyzer.applyAnalysisWindow();
	            analyzer.forwardFFT();
	            spectrum = analyzer.getSpectrum();
                processSpectrum();
				// Passes the modified spectrum and the shared output array to the synthesizer for
				// the following steps.
				synthesizer.setInOut(spectrum, output);
			}
		};
		result[2] = new Runnable() {
			@Override
			public void run() {
				synthesizer.setupOutputBuffer();
			}
		};
		result[3] = new Runnable() {
			@Override
			public void run() {
	            synthesizer.backwardFFT();
	            synthesizer.applySynthesisWindow();
			}
		};
		result[4] = new Runnable() {
			@Override
			public void run() {
				synthesizer.sync();
			}
		};
		result[5] = new Runnable() {
			@Override
			public void run() {
	            synthesizer.overlapAdd();
	            sendResult();
			}
		};
		return result;
	}

	@Override
	public BitSet getSerialSteps() {
		// Steps 0, 2 and 4 are flagged serial; steps 1, 3 and 5 are not.
		BitSet result = new BitSet(6);
		result.set(0);
		result.set(2);
		result.set(4);
		return result;
	}

	@Override
	public int getMinInputHistorySize() {
		// Asks the host to keep analyzer.getOverlap() samples of earlier input available.
		return analyzer.getOverlap();
	}

	@Override
	public void setupCommonData(Map<String, Object> data) {
		analyzer.setupCommonData(data);
		synthesizer.setupCommonData(data);
	}

    /**
     * The AtomicLong gives every instance a distinct id for toString, even when instances are
     * created on different threads.
     */
    private static final AtomicLong idGen = new AtomicLong();
    private final long id = idGen.getAndIncrement();
    
    @Override
    public String toString() {
        return "TempoDividerNuma [id=" + id + "]";
    }
}
