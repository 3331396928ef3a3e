/*
 * Runs a multi-resolution Fourier pipeline. Each input chunk is analyzed by a PyramidAnalyzer into
 * frames at every resolution. Each resolution's spectrum is cut down to its own frequency band and
 * passed hop by hop through an ISpectrumProcessor for each of its steps. A PyramidSynthesizer then
 * rebuilds and sums the time-domain layers. The call order is setSpecs, then startProcessing
 * (builds the analyzer and synthesizer and fixes the chunk length), then beginProcessing
 * (allocates buffers), then process once per chunk; stopProcessing drops all of it.
 */
package ch.tachyon.sonics.effect.base.pyramid;

import ch.tachyon.sonics.effect.base.fourier.FourierSpec;
import ch.tachyon.sonics.effect.base.fourier.IFourierEngine;
import ch.tachyon.sonics.effect.base.fourier.ISpectrumProcessor;
import ch.tachyon.tunnel.plugin.IProcessingInfo;
import ch.tachyon.tunnel.plugin.opt.thread.ISerialSectionFactory;
import ch.tachyon.tunnel.plugin.opt.thread.ISerialSectionPool;

import org.welrano.common.audio.AudioMath;
import org.welrano.common.math.Cmplx;

public class PyramidFourierEngine implements IFourierEngine {

    private FourierSpec specs;
    private float sampleRate;

    private PyramidAnalyzer analyzer;
    private PyramidSynthesizer synthesizer;

    private int[] fftSizes;
    private Cmplx[][][] filtereds;
    private float[] output;

    @Override
    public void setSpecs(FourierSpec specs) {
        this.specs = specs;
    }

    @Override
    public void startProcessing(IProcessingInfo info) {
        final int[] resolutions = specs.getPyramidResolutions();
        fftSizes = new int[resolutions.length];
        for (int i = 0; i < resolutions.length; i++) {
            // Each resolution is rounded up to a power of two, for example 1000 becomes 1024. Bin
            // counts and split-frequency bins use these sizes, not the raw resolutions.
            fftSizes[i] = AudioMath.getCeilingPowerOf2(resolutions[i]);
        }

        final int hopSize = specs.getInputHopSize();
        int numHops = 1;
        // When hops are not minimized, a chunk holds as many whole hops as fit the host's
        // preferred length, for example 4096 / 512 gives 8. A zero or negative preferred length,
        // or one shorter than a hop, leaves numHops at 1.
        if (!specs.getMinimizeNumHops()) {
            final int chunkLength = info.getHostPreferredChunkLength();
            if (chunkLength > 0) {
                numHops = chunkLength / hopSize;

                if (numHops < 1) {
                    numHops = 1;
                }
            }
        }

        final int inputSize = hopSize * numHops;
        // Every later process call therefore receives exactly hopSize * numHops samples.
        info.negociateFixedChunkLength(inputSize);

        final int overlap = specs.getIntOverlap();
        // outMul is the integer ratio of output hop to input hop. The synthesizer emits outMul
        // times more samples, and its overlap is divided by outMul so each synthesis hop grows by
        // the same factor. For example, overlap 8 with outMul 2 gives overlap 4.
        final int outMul = specs.getOutputHopSize() / specs.getInputHopSize();

        sampleRate = info.getSampleRate();
        analyzer = new PyramidAnalyzer(resolutions, inputSize, overlap, specs.getAnalysisWindow());
        synthesizer = new PyramidSynthesizer(resolutions, inputSize * outMul, overlap / outMul,
                specs.getModifiedWindow(), specs.getSynthesisWindow(), specs.getPostFftProcessor(),
                specs.getSynthesisShrink(), specs.getEnergyCorrection(), specs.getTimeScale());

        synthesizer.setFourierLatency(specs.getFourierLatency());
    }

    @Override
    public int getFixedChunkLength() {
        return analyzer.getInputSize();
    }

    @Override
    public int getLatency() {
        int result = synthesizer.getLatency();

        // Time scaling adds half the base block size times (timeScale - 1), rounded. For example,
        // block 2048 with timeScale 1.5 adds 512.
        result += (int) (synthesizer.getBaseBlockSize() / 2f
                * (specs.getTimeScale() - 1f)
                + 0.5f);
        return result;
    }

    @Override
    public int getNbScales() {
        return specs.getNbLayers();
    }

    @Override
    public int getNbResolutions() {
        return specs.getNbPyramidResolutions();
    }

    @Override
    public int getNbBins(int layer) {
        return fftSizes[layer] / 2 + 1;
    }

    @Override
    public int getNbBins() {
        // The bin count differs per layer, so callers must use getNbBins(layer).
        return -1; // Not applicable
    }

    @Override
    public int getEffectiveResolution(int layer) {
        return specs.getPyramidResolutions()[layer];
    }

    @Override
    public int getNumHops(int scale) {
        return analyzer.getNumHops(scale);
    }

    @Override
    public int getInputHopSize() {
        // This returns the whole chunk size, not the per-hop size from the specs.
        return analyzer.getInputSize();
    }

    @Override
    public int getDistanceBetweenFrames(int res) {
        // The block size divided by the overlap is the hop of that resolution.
        return analyzer.getBlockSize(res) / analyzer.getOverlap();
    }

    @Override
    public void beginProcessing(IProcessingInfo info) {
        analyzer.init();
        synthesizer.init();

        // A separate output buffer exists only when time scaling changes the output length.
        // Otherwise synthesis writes back into the caller's input array.
        if (specs.getTimeScale() != 1f) {
            output = new float[synthesizer.getOutputSize()];
        }

        // These per-resolution, per-hop buffers are reused for every chunk, and splitFrequencies
        // overwrites every bin of them each time.
        filtereds = new Cmplx[getNbResolutions()][][];
        for (int r = 0; r < filtereds.length; r++) {
            final int numHops = analyzer.getNumHops(r);
            filtereds[r] = new Cmplx[numHops][];

            for (int k = 0; k < numHops; k++) {
                filtereds[r][k] = Cmplx.newArray(fftSizes[r] / 2 + 1);
            }
        }
    }

    @Override
    public float[] process(float[] input, ISpectrumProcessor processor) {
        // The clock is read before analysis and gives every frame a running index of clock *
        // numHops + k. For example, clock 10, 8 hops and k = 3 give 83.
        final long clock = analyzer.getClock();
        final Cmplx[][][] spectrums = analyzer.analyzeInEachRes(input);

        splitFrequencies(spectrums, filtereds);

        for (int step = 0; step < processor.getNumSteps(); step++) {
            for (int r = 0; r < spectrums.length; r++) {
                final Cmplx[][] srcFrames =
                        specs.getRequiresSource() ? spectrums[r] : filtereds[r];
                final Cmplx[][] dstFrames = filtereds[r];
                final int numHops = analyzer.getNumHops(r);

                assert dstFrames.length == numHops && srcFrames.length == numHops;
                for (int k = 0; k < dstFrames.length; k++) {

                    processor.process(r, r, srcFrames[k], dstFrames[k], k, (clock * numHops) + k,
                            step);
                }
            }

            // afterStep fires once per step, after all resolutions and hops have been processed.
            processor.afterStep(step, clock);
        }

        final float[] output = this.output == null ? input : this.output;
        synthesizer.synthesize(filtereds, output);
        if (specs.getPostLockedProcessor() != null) {
            // The post-locked processor sees the summed time-domain output.
            specs.getPostLockedProcessor().postProcess(output, null);
        }

        return output;
    }

    // Wipe out what doesn't belong to each res
    private void splitFrequencies(Cmplx[][][] spectrums, Cmplx[][][] filtereds) {
        // Resolution r keeps the band from splitFreqs[r-1] up to splitFreqs[r]. The first band
        // starts at 0 Hz, and any resolution past the end of the split list reaches Nyquist.
        final float[] splitFreqs = specs.getSplitFreqs();

        for (int r = 0; r < spectrums.length; r++) {
            final float lowFreq = r == 0 ? 0 : splitFreqs[r - 1];
            final float hihFreq = r >= splitFreqs.length ? sampleRate / 2f : splitFreqs[r];

            final float lowR = lowFreq / sampleRate;
            final float hihR = hihFreq / sampleRate;

            final int res = fftSizes[r];

            final int lowBin = cut2bin(res, lowR);
            int hihBin;

            if (r < fftSizes.length - 1) {
                // The upper edge is computed on the next resolution's bin grid and then scaled to
                // this size, so it matches the next band's lower bin exactly. For example, sizes
                // 4096 and 1024 at 48000 Hz with a 1000 Hz split give bin 21 on the 1024 grid,
                // which becomes 84 here.
                hihBin = cut2bin(fftSizes[r + 1], hihR);
                hihBin = hihBin * fftSizes[r] / fftSizes[r + 1];
            } else {
                // The last resolution keeps every bin up to and including Nyquist.
                hihBin = fftSizes[r] / 2 + 1;
            }

            for (int k = 0; k < spectrums[r].length; k++) {
                final Cmplx[] spectrum = spectrums[r][k];
                final Cmplx[] filtered = filtereds[r][k];

                for (int i = 0; i < spectrum.length; i++) {
                    if (i < lowBin || i >= hihBin) {
                        filtered[i].set(0f, 0f);
                    } else {
                        // The lowest kept bin of each band above DC is attenuated to 0.8 of its
                        // value.
                        if (i == lowBin && i != 0) {
                            filtered[i].set(spectrum[i].re * 0.8f, spectrum[i].im * 0.8f);
                        } else {
                            filtered[i].set(spectrum[i]);
                        }
                    }
                }
            }
        }
    }

    // Converts a relative frequency into the corresponding bin index
    // Brick-wall cut is applied, meaning the result will be constrained to the interval
    // [0,fftSize/2]
    private int cut2bin(int fftSize, float freq) {
        final int nbBins = fftSize / 2 + 1;
        // The value is rounded to the nearest bin and then clamped. For example, with fftSize
        // 1024, freq 0.6 gives 614, which is clamped to 512.
        int result = (int) (freq * fftSize + 0.5f);

        if (result < 0) {
            result = 0;
        } else if (result >= nbBins) {
            result = nbBins - 1;
        }

        return result;
    }

    @Override
    public void stopProcessing() {
        // specs is also cleared, so setSpecs must be called again before another startProcessing.
        analyzer = null;
        synthesizer = null;
        filtereds = null;
        output = null;
        specs = null;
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
