/*
 * Rebuilds audio from per-resolution spectra. There is one StftSynthesizerMulti per resolution,
 * with strictly decreasing block sizes, and each yields outputSize samples per call. Every layer
 * except resolution 0 passes through a ConcurrentDelayBuffer that brings its latency up to
 * resolution 0's, and then the layers are summed. Synthesis is split at two serial sections: ss1
 * follows pre-synthesis, and ss2 follows rendering and delay pushes. Until createSerialSections or
 * setSerialSections runs, dummy sections are used and no delay buffers exist. init must run before
 * synthesize.
 */
package ch.tachyon.sonics.effect.base.pyramid;

import ch.tachyon.sonics.effect.base.fourier.IFourierLatency;
import ch.tachyon.sonics.effect.base.fourier.IPostFftProcessor;
import ch.tachyon.sonics.effect.base.stft.StftSynthesizerMulti;
import ch.tachyon.sonics.effect.base.stft.WindowsFactory;
import ch.tachyon.sonics.effect.utils.ConcurrentDelayBuffer;
import ch.tachyon.tunnel.plugin.opt.thread.DummySerialSection;
import ch.tachyon.tunnel.plugin.opt.thread.IHasSerialSections;
import ch.tachyon.tunnel.plugin.opt.thread.ISerialSection;
import ch.tachyon.tunnel.plugin.opt.thread.ISerialSectionFactory;
import ch.tachyon.tunnel.plugin.opt.thread.ISerialSectionPool;

import java.util.Arrays;

import org.welrano.common.audio.AudioMath;
import org.welrano.common.dsp.fft.Windows;
import org.welrano.common.math.Cmplx;

public class PyramidSynthesizer implements IHasSerialSections {

    private static final String SECTION_NAME_1 = "ch.tachyon.sonics.pyramid.synthesizer";
    private static final String SECTION_NAME_2 = "ch.tachyon.sonics.pyramid.delayer";

    private final String name;
    private final int nbResolutions;
    private final int[] resolutions;
    private final int outputSize;
    private final int overlap;
    private final float timeScale;

    private final StftSynthesizerMulti[] synthesizers;

    private final float[][] outputs;
    private ConcurrentDelayBuffer[] delayBuffers;

    /**
     * Dummy sections let the clock and sync calls work before real sections are assigned.
     */
    private ISerialSection ss1 = new DummySerialSection();
    private ISerialSection ss2 = new DummySerialSection();

    /**
     * The serial-section clock is divided by this value to get the synthesis clock. pass() refuses
     * the default of 1.
     */
    private long clockDiv = 1L;
    private IFourierLatency fourierLatency;

    public PyramidSynthesizer(int[] resolutions, int outputSize, int overlap, float[] analysisWindow,
            float[] synthesisWindow, IPostFftProcessor postFftProcessor, float synthesisShrink,
            boolean energyCorrection, float timeScale) {
        this("", resolutions, outputSize, overlap, analysisWindow, synthesisWindow, postFftProcessor,
                synthesisShrink, energyCorrection, timeScale);
    }

    public PyramidSynthesizer(String name, int[] resolutions, int outputSize, int overlap, float[] analysisWindow,
            float[] synthesisWindow, IPostFftProcessor postFftProcessor, float synthesisShrink,
            boolean energyCorrection, float timeScale) {
        // A non-empty name gets a leading dot so that it forms a distinct suffix on the section
        // names and a prefix on the synthesizer names.
        this.name = name.equals("") ? "" :
                "." + name;

        // Init basic stuff
        this.resolutions = new int[resolutions.length];
        System.arraycopy(resolutions, 0, this.resolutions, 0, resolutions.length);

        nbResolutions = resolutions.length;
        this.outputSize = outputSize;
        this.overlap = overlap;

        // Create synthesizers
        synthesizers = new StftSynthesizerMulti[nbResolutions];
        for (int i = 0; i < nbResolutions; i++) {
            // Resolution 0 must be the largest block. An equal or larger later resolution throws.
            if (i > 0 && resolutions[i] >= resolutions[i - 1]) {
                throw new IllegalArgumentException("Resolutions must be decreasing");
            }

            final int blockSize0 = resolutions[i];
            final int blockSize = AudioMath.getCeilingPowerOf2(blockSize0);
            // A null window becomes a Hann window of the first block size. The parameter is
            // reassigned, so later resolutions reuse that window, and shrinkBy cuts it to their
            // size.
            if (analysisWindow == null) {
                analysisWindow = WindowsFactory.getHannWindow(blockSize);
            }
            if (synthesisWindow == null) {
                synthesisWindow = WindowsFactory.getHannWindow(blockSize);
            }

            int hopSize = blockSize / overlap;
            // The output must be a whole number of hops. For example, block 1024 with overlap 4
            // gives hop 256: outputSize 2048 means 8 frames, while 2000 throws.
            if (outputSize % hopSize != 0) {
                throw new IllegalArgumentException();
            }

            // Windows are shrunk relative to the base resolution and cut to the block size
            synthesizers[i] = new StftSynthesizerMulti(blockSize, hopSize, outputSize / hopSize,
                    shrinkBy(analysisWindow, blockSize, resolutions[0] / (float) blockSize0),
                    shrinkBy(synthesisWindow, blockSize, resolutions[0] / (float) blockSize0),
                    synthesisShrink, energyCorrection) {
                // The post-FFT processor edits each inverse-FFT frame in place before the
                // synthesizer uses it.
                @Override
                protected void backwardFFT(Cmplx[] spectrum, float[] output) {
                    super.backwardFFT(spectrum, output);
                    if (postFftProcessor != null) {
                        postFftProcessor.postProcess(output);
                    }
                }
            };
            synthesizers[i].setName(name + String.valueOf(blockSize0));
        }

        // These are scratch buffers, one per resolution, rewritten on every synthesize call.
        outputs = new float[nbResolutions][outputSize];
        this.timeScale = timeScale;
    }

    /**
     * The amount is the base resolution over this one, for example 4096 / 1024 = 4. The window is
     * copied before Windows.shrink so the caller's array is left unchanged. The centered
     * targetSize slice is then kept: a 4096 window cut to 1024 starts at offset 1536.
     */
    private static float[] shrinkBy(float[] window, int targetSize, float amount) {
        if (window.length == targetSize && amount == 1f) {
            return window;
        }

        if (amount != 1f) {
            final float[] temp = new float[window.length];
            System.arraycopy(window, 0, temp, 0, window.length);
            Windows.shrink(temp, amount, false);
            window = temp;
        }

        final float[] result = new float[targetSize];
        final int offset = (window.length - targetSize) / 2;

        for (int i = 0; i < targetSize; i++) {
            result[i] = window[i + offset];
        }

        return result;
    }

    public void setClockDiv(long clockDiv) {
        this.clockDiv = clockDiv;
    }

    public void setFourierLatency(IFourierLatency fourierLatency) {
        this.fourierLatency = fourierLatency;
    }

    public void init() {
        for (StftSynthesizerMulti synthesizer : synthesizers) {
            synthesizer.init();
        }
    }

    public int getOutputSize() {
        return outputSize;
    }

    public int getBaseBlockSize() {
        return synthesizers[0].getBlockSize();
    }

    public int getOverlap() {
        return overlap;
    }

    public void synthesize(Cmplx[][][] spectrums, float[] output) {
        synthesize(spectrums, output, -1, output);
    }

    public void synthesize(Cmplx[][][] spectrums, float[] output1, int midLayer, float[] output2) {
        // All stages of this call share one synthesis clock.
        final long clock = ss1.getClock() / clockDiv;

        // Stage 1 - per-resolution synthesis
        for (int i = 0; i < nbResolutions; i++) {
            synthesizers[i].preSynthesize(spectrums[i], clock);
        }
        // Rendering starts only after the first serial point.
        ss1.sync();

        // Stage 2 - render and delay
        for (int i = 0; i < nbResolutions; i++) {
            synthesizers[i].renderResult(outputs[i], clock);

            // Resolution 0 is the latency reference, so it goes straight to assembly without a
            // delay buffer.
            if (i > 0) {
                delayBuffers[i].push(outputs[i], clock);
            }
        }
        ss2.sync();

        // Stage 3 - Assemble
        float[] output = output1;
        for (int i = 0; i < nbResolutions; i++) {
            // Layers before midLayer are summed into output1, and layers from midLayer on go into
            // output2, which is cleared first. The one-argument form passes -1 and the same array
            // twice, so everything goes into one buffer.
            if (i == midLayer) {
                Arrays.fill(output2, 0f);
                output = output2;
            }
            if (i != 0) {
                delayBuffers[i].pop(outputs[i], clock);

                for (int j = 0; j < output.length; j++) {
                    output[j] += outputs[i][j];
                }
            } else {
                // Layer 0 overwrites rather than adds, so output1 needs no clearing beforehand.
                System.arraycopy(outputs[0], 0, output, 0, output.length);
            }
        }
    }

    /**
     * pass() keeps both serial sections in step on a clock tick without synthesizing anything.
     */
    public void pass() {
        if (clockDiv == 1L) {
            throw new IllegalStateException("You must set clockDiv to use pass()");
        }

        ss1.sync();
        ss2.sync();
    }

    public int getLatency() {
        return latencyOf(0);
    }

    private int latencyOf(int resolution) {
        int result = synthesizers[resolution].getLatency();

        // The optional Fourier latency depends on the hop size and resolution index of this layer.
        if (fourierLatency != null) {
            result += fourierLatency.getFourierLatency(synthesizers[resolution].getHopSize(),
                    resolution, resolution);
        }

        return result;
    }

    public void createSerialSections(ISerialSectionFactory factory) {
        for (StftSynthesizerMulti synthesizer : synthesizers) {
            synthesizer.createSerialSections(factory);
        }

        int latency = latencyOf(0);
        if (timeScale != 1f) {
            // With time scaling, the reference latency grows by half the padded block times
            // (timeScale - 1). For example, 4096 with timeScale 2 adds 2048.
            latency += (int) (AudioMath.getCeilingPowerOf2(resolutions[0]) / 2f
                    * (timeScale - 1f)
                    + 0.5f);
        }

        // Spectrum synthesis done in parallel, delay buffer in serial

        delayBuffers = new ConcurrentDelayBuffer[nbResolutions];
        for (int i = 1; i < nbResolutions; i++) { // skip delay buffer zero as it has no lag
            int subLatency = latencyOf(i);
            if (timeScale != 1f) {
                subLatency += (int) (AudioMath.getCeilingPowerOf2(resolutions[i]) / 2f
                        * (timeScale - 1f)
                        + 0.5f);
            }

            assert subLatency <= latency;

            // Each finer layer is delayed by the gap to the reference, for example 3000 - 1200 =
            // 1800 samples. The capacity adds outputSize times the maximum serial skew so that
            // pushes can run ahead of pops.
            final int correction = latency - subLatency;
            final int capacity =
                    outputSize * factory.getMtContext().getSerialRunningMaxSkew() + correction;

            delayBuffers[i] = new ConcurrentDelayBuffer(correction, capacity, outputSize);
        }
        ss1 = factory.createSerialSection(SECTION_NAME_1 + name, null);
        // The delay buffers travel as ss2's user data, which is how setSerialSections recovers the
        // same buffers from the pool.
        ss2 = factory.createSerialSection(SECTION_NAME_2 + name, delayBuffers);
    }

    public void setSerialSections(ISerialSectionPool pool) {
        ss1 = pool.getSerialSection(SECTION_NAME_1 + name);
        ss2 = pool.getSerialSection(SECTION_NAME_2 + name);
        delayBuffers = (ConcurrentDelayBuffer[]) ss2.getUserData();

        for (StftSynthesizerMulti synthesizer : synthesizers) {
            synthesizer.setSerialSections(pool);
        }
    }
}
