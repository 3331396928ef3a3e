/*
 * Time-stretches multichannel audio with a short-time Fourier transform. Each call to process
 * reads one input hop of about outputHopSize / stretchRatio samples, lets an
 * ISpectrumStretchProcessor classify the bins of the channel-summed spectrum, and synthesizes one
 * output hop per channel. Bins are routed to three synthesizers per channel: a coherent full path,
 * a coherent tonal path and an incoherent noise path, whose outputs are summed. Optional
 * timbre-correction and amplitude-demodulation engines read their own copies of the input and then
 * reshape the summed output. The call order is setSpecs, startProcessing, beginProcessing, then
 * process; stopProcessing drops the per-run state.
 */
package ch.tachyon.sonics.effect.base.stft.stretch;

import ch.tachyon.sonics.effect.base.adaptive.Fork;
import ch.tachyon.sonics.effect.base.fourier.FourierSpec;
import ch.tachyon.sonics.effect.base.fourier.stretch.IFourierStretchEngine;
import ch.tachyon.sonics.effect.base.fourier.stretch.ISpectrumStretchProcessor;
import ch.tachyon.sonics.effect.base.fourier.stretch.StretchOptions;
import ch.tachyon.sonics.effect.base.stft.StftSynthesizer;
import ch.tachyon.sonics.effect.utils.buffer.DelayArrayBuffer;
import ch.tachyon.sonics.effect.utils.buffer.SmearArrayBuffer;
import ch.tachyon.tunnel.common.IMultiChanAudioSource;
import ch.tachyon.tunnel.plugin.IProcessingInfo;
import ch.tachyon.tunnel.plugin.opt.thread.ISerialSectionFactory;
import ch.tachyon.tunnel.plugin.opt.thread.ISerialSectionPool;

import java.util.BitSet;

import org.welrano.common.math.Cmplx;
import org.welrano.common.utils.MultiChanAudioSourceFork;

public class StftFourierStretchEngine implements IFourierStretchEngine {

    /**
     * Ratio of output length to input length; the input hop is outputHopSize / stretchRatio, so
     * 2.0 reads half as many samples as it writes.
     */
    private final double stretchRatio;
    private final StretchOptions options;
    private final Fork fork;
    private FourierSpec specs;
    private int nbChans;
    private StftStretchAnalyzer analyzer;
    /**
     * Not allocated here: process points it at the analyzer's own spectrum arrays, which analyze
     * refills on every call, so editing them in place is harmless.
     */
    private Cmplx[][] fullSpectrums; /* input and output spectrums */
    private Cmplx[][] tonalSpectrums; /* input and output of the tonal path */
    private Cmplx[][] noiseSpectrums; /* input and output of the noise path */
    private Cmplx[] source; /* combined inputs */
    private BitSet incoherentBins; /* bins to treat as noise */
    private BitSet noSkipBins; /* bins kept in the full path, never skipped */
    private StftSynthesizer[] fullSynthesizers;
    private StftSynthesizer[] tonalSynthesizers;
    private StftSynthesizer[] noiseSynthesizers;
    /**
     * Scratch hop used by the tonal and noise synthesizers before it is added into the caller's
     * output.
     */
    private float[] specialOutput;
    /**
     * Cycles from 0 to options.skipFrames - 1; only frames where it is 0 feed the tonal and noise
     * paths.
     */
    private int skipCounter;
    /**
     * Default to the whole spectrum in startProcessing; only the demodulation engines use them.
     */
    private int startBin, stopBin;
    /**
     * Built lazily on the first process call, so it can take the caller's source and know how many
     * demodulation engines exist.
     */
    private MultiChanAudioSourceFork sourceFork;

    private AmDemodEngine amDemodEngine;
    private AmDemodEngine ceDemodEngine;

    /**
     * Indexed [knife][channel]; only allocated when demodulation is on and options.nbLayers > 1.
     */
    private SmearArrayBuffer[][] edgeSmearers;
    private DelayArrayBuffer[][] edgeBuffers;

    /**
     * Only stores the settings; all sizing waits for startProcessing, because it needs the specs
     * and the channel count.
     */
    public StftFourierStretchEngine(final double _stretchRatio, final StretchOptions _options, final Fork _fork)
    {
        stretchRatio = _stretchRatio;
        options = _options;
        fork = _fork;
    }

    @Override
    public void setSpecs(final FourierSpec _specs)
    {
        specs = _specs;
    }

    @Override
    public void startProcessing(final IProcessingInfo info)
    {
        nbChans = info.getNumberOfChannels();
        final int nbBins = specs.getBaseResolution() / 2 + 1;

        startBin = 0;
        stopBin = nbBins;

        final int blockSize = specs.getBaseResolution();
        final int outputHopSize = specs.getOutputHopSize();
        // Usually fractional, e.g. 512 / 1.5 = 341.33; the analyzer turns it into alternating
        // integer hops.
        final double inputHopSize = outputHopSize / stretchRatio;

        analyzer = new StftStretchAnalyzer(nbChans, blockSize, inputHopSize,
                                           specs.getAnalysisWindow());
        incoherentBins = new BitSet(nbBins);
        noSkipBins = new BitSet(nbBins);
        fullSynthesizers = new StftSynthesizer[nbChans];
        tonalSynthesizers = new StftSynthesizer[nbChans];
        noiseSynthesizers = new StftSynthesizer[nbChans];

        for (int chan = 0; chan < nbChans; ++chan) {
            fullSynthesizers[chan] = //
                    new StftSynthesizer(blockSize, outputHopSize, 1, //
                                        specs.getAnalysisWindow(),
                                        specs.getSynthesisWindow());
            // The full path is never given skip frames, so bins left in it are synthesized on
            // every hop.
            fullSynthesizers[chan].setCoherent(true);
            fullSynthesizers[chan].setName("full" + chan);

            tonalSynthesizers[chan] = //
                    new StftSynthesizer(blockSize, outputHopSize, 1, //
                                        specs.getAnalysisWindow(),
                                        specs.getSynthesisWindow());
            tonalSynthesizers[chan].setSkipFrames(options.skipFrames);
            tonalSynthesizers[chan].setCoherent(true);
            tonalSynthesizers[chan].setName("tonal" + chan);

            noiseSynthesizers[chan] = //
                    new StftSynthesizer(blockSize, outputHopSize, 1, //
                                        specs.getAnalysisWindow(),
                                        specs.getSynthesisWindow());
            noiseSynthesizers[chan].setSkipFrames(options.skipFrames);
            // Noise bins go through an incoherent synthesizer, unlike the full and tonal paths.
            noiseSynthesizers[chan].setCoherent(false);
            noiseSynthesizers[chan].setName("noise" + chan);
        }

        noiseSpectrums = Cmplx.newArray(nbChans, nbBins);
        tonalSpectrums = Cmplx.newArray(nbChans, nbBins);
        source = Cmplx.newArray(getNbBins());
        specialOutput = new float[outputHopSize];

        // Adjusts the synthesizer latency for the stretched analysis offset, e.g. blockSize 2048
        // and hop 512 give an offset of 512; at ratio 1.5 it becomes 768, so 256 is added.
        int innerLatency = //
                fullSynthesizers[0].getLatency();
        innerLatency -= blockSize / 2 - outputHopSize;
        innerLatency += //
                (int) ((blockSize / 2 - outputHopSize) * stretchRatio + 0.5);

        final int ceBlockSize = 4096;
        // Timbre correction uses a fixed 4096-sample block, so it is only built when the main
        // block is smaller.
        final boolean timbreCorrection = options.timbreCorrection > 0f
                && blockSize < ceBlockSize;
        if (timbreCorrection) {
            final int ceOverlap = specs.getIntOverlap();
            ceDemodEngine = new AmDemodEngine(nbChans, //
                                              ceBlockSize, //
                                              ceOverlap, //
                                              outputHopSize, //
                                              inputHopSize, //
                                              innerLatency, //
                                              ceBlockSize / ((double) blockSize), //
                                              stretchRatio, //
                                              true, //
                                              options.timbreCorrection);
            // Added before the amplitude engine is built, so that engine is given a latency that
            // already includes the timbre stage.
            innerLatency += ceDemodEngine.getLatency();
        }

        if (options.demodulate > 0f) {
            // With several layers the demodulation block shrinks eightfold, e.g. 2048 becomes 256;
            // otherwise it matches the main block.
            final int shrink = options.nbLayers > 1 ? 8 : 1;
            final int cstBlockSize = blockSize / shrink;
            final int cstOverlap = specs.getIntOverlap();
            amDemodEngine = new AmDemodEngine(nbChans, //
                                              cstBlockSize, //
                                              cstOverlap, //
                                              outputHopSize, //
                                              inputHopSize, //
                                              innerLatency, //
                                              cstBlockSize / ((double) blockSize), //
                                              stretchRatio, //
                                              options.fullCorrection || timbreCorrection, //
                                              options.demodulate);

            if (options.nbLayers > 1) {
                final int nbKnife = fork.getNbKnifes();
                edgeSmearers = new SmearArrayBuffer[nbKnife][nbChans];
                edgeBuffers = new DelayArrayBuffer[nbKnife][nbChans];

                for (int k = 0; k < nbKnife; ++k) {
                    for (int chan = 0; chan < nbChans; ++chan) {
                        // One smearer and one 4-deep delay buffer per knife and channel, each as
                        // wide as that knife's bin count from the fork.
                        final int Smear = 38;
                        edgeSmearers[k][chan] = new SmearArrayBuffer(Smear, fork.getNbBins(k));
                        edgeBuffers[k][chan] = new DelayArrayBuffer(4, fork.getNbBins(k));
                    }
                }
            }
        }
    }

    @Override
    public int getFixedChunkLength()
    {
        return specs.getOutputHopSize();
    }

    @Override
    public int getNbScales()
    {
        return 1;
    }

    @Override
    public int getNbResolutions()
    {
        return 1;
    }

    @Override
    public int getNbBins()
    {
        return specs.getBaseResolution() / 2 + 1;
    }

    @Override
    public int getNbBins(final int res)
    {
        return getNbBins();
    }

    @Override
    public int getNumHops(final int scale)
    {
        return 1;
    }

    /**
     * Returns 1 when amplitude demodulation is off.
     */
    @Override
    public int getAmDemodHopSize(final int resolution)
    {
        if (amDemodEngine == null) {
            return 1;
        }
        return amDemodEngine.getHopSize();
    }

    /**
     * Synthesizer latency plus any Fourier latency plus half a block scaled by the stretch, e.g.
     * 2048 / 2 * (1.5 - 1) = 512 samples.
     */
    private int getLatencyWithoutDemods()
    {
        int result = fullSynthesizers[0].getLatency();
        if (specs.getFourierLatency() != null) {
            result += specs.getFourierLatency()
                    .getFourierLatency(fullSynthesizers[0].getHopSize(), 0, 0);
        }
        result += (int) (fullSynthesizers[0].getBlockSize() / 2f * //
                (stretchRatio - 1) + 0.5);
        return result;
    }

    @Override
    public int getLatency()
    {
        int result = getLatencyWithoutDemods();
        if (ceDemodEngine != null) {
            result += ceDemodEngine.getLatency();
        }
        if (amDemodEngine != null) {
            result += amDemodEngine.getLatency();
        }
        return result;
    }

    @Override
    public void beginProcessing(final IProcessingInfo info)
    {
        for (int chan = 0; chan < nbChans; ++chan) {
            fullSynthesizers[chan].init();
            tonalSynthesizers[chan].init();
            noiseSynthesizers[chan].init();
        }

        if (ceDemodEngine != null) {
            ceDemodEngine.init(info);
        }

        if (amDemodEngine != null) {
            amDemodEngine.init(info);
        }
    }

    @Override
    public void setProcessingRange(final int startBin, final int stopBin)
    {
        this.startBin = startBin;
        this.stopBin = stopBin;
    }

    @Override
    public int process(final IMultiChanAudioSource mcSource,
                       final float[][][][] edgeRatios,
                       final ISpectrumStretchProcessor processor,
                       final float[][] output)
    {
        final int nbBins = getNbBins();

        // The fork gives one source for the analyzer plus one per demodulation engine; the
        // getSource calls below must keep this order: analyzer, timbre, amplitude.
        if (sourceFork == null) {
            int nbSources = 1;
            if (ceDemodEngine != null) {
                ++nbSources;
            }
            if (amDemodEngine != null) {
                ++nbSources;
            }
            sourceFork = new MultiChanAudioSourceFork(mcSource, nbSources, nbChans);
        }

        int sourceNum = 0;

        fullSpectrums = analyzer.analyze(sourceFork.getSource(sourceNum++));

        if (ceDemodEngine != null) {
            ceDemodEngine.analyse(sourceFork.getSource(sourceNum++), null);
        }

        if (amDemodEngine != null) {
            amDemodEngine.analyse(sourceFork.getSource(sourceNum++), null);
        }

        // The processor classifies bins from the sum of all channels, so every channel gets the
        // same bin routing.
        for (int i = 0; i < nbBins; ++i) {
            source[i].set(fullSpectrums[0][i]);
        }
        for (int chan = 1; chan < nbChans; ++chan) {
            for (int i = 0; i < nbBins; ++i) {
                source[i].add(fullSpectrums[chan][i]);
            }
        }

        /* process the combined spectrum and classify the bins */
        processor.process(0, source, fullSpectrums, //
                          incoherentBins, noSkipBins);

        /* reassign bins and clear skipped frames */
        for (int chan = 0; chan < nbChans; ++chan) {
            // Each bin ends up in exactly one path: noSkip bins stay in full, incoherent ones
            // scaled by noiseBoost, while the other bins move to noise or tonal and are cleared
            // from full.
            final Cmplx[] fullSpectrum = fullSpectrums[chan];
            final Cmplx[] tonalSpectrum = tonalSpectrums[chan];
            final Cmplx[] noiseSpectrum = noiseSpectrums[chan];

            for (int i = 0; i < nbBins; ++i) {
                // Bins kept in the full path are synthesized on every hop, even on frames the
                // tonal and noise paths skip.
                if (noSkipBins.get(i)) {
                    /* reassign bins to full spectrum */
                    tonalSpectrum[i].set(0f, 0f);
                    noiseSpectrum[i].set(0f, 0f);
                    if (incoherentBins.get(i)) {
                        fullSpectrum[i].mul(options.noiseBoost);
                    }
                }
                else {
                    /* reassign bins to tonal or noise spectrums */
                    if (incoherentBins.get(i)) {
                        noiseSpectrum[i].set(fullSpectrum[i]);
                        tonalSpectrum[i].set(0f, 0f);
                        fullSpectrum[i].set(0f, 0f);
                    }
                    else {
                        tonalSpectrum[i].set(fullSpectrum[i]);
                        noiseSpectrum[i].set(0f, 0f);
                        fullSpectrum[i].set(0f, 0f);
                    }
                }
            }

            /* clear skipped frames */
            if (skipCounter != 0) {
                // E.g. with skipFrames 4, only every fourth frame reaches the tonal and noise
                // synthesizers, and the frames in between are zeroed.
                for (int i = 0; i < nbBins; ++i) {
                    tonalSpectrum[i].set(0f, 0f);
                    noiseSpectrum[i].set(0f, 0f);
                }
            }
        }

        /* synthesize the full, tonal and noise paths and sum them */
        for (int chan = 0; chan < nbChans; ++chan) {

            // The full path writes the output directly and must run first; the tonal and noise
            // hops are then added on top of it.
            fullSynthesizers[chan].synthesize(new Cmplx[][] { fullSpectrums[chan] }, //
                                              output[chan]);

            tonalSynthesizers[chan].synthesize(new Cmplx[][] { tonalSpectrums[chan] }, //
                                               specialOutput);
            for (int i = 0; i < specialOutput.length; ++i) {
                output[chan][i] += specialOutput[i];
            }

            noiseSynthesizers[chan].synthesize(new Cmplx[][] { noiseSpectrums[chan] }, //
                                               specialOutput);
            for (int i = 0; i < specialOutput.length; ++i) {
                output[chan][i] += specialOutput[i];
            }
        }

        skipCounter = (skipCounter + 1) % options.skipFrames;

        // Both demodulation engines act in place on the already summed time-domain output, the
        // timbre engine first.
        if (ceDemodEngine != null) {
            ceDemodEngine.demodulate(output, startBin, stopBin, noSkipBins, null);
        }

        if (amDemodEngine != null) {

            // Each knife's per-hop ratios are pushed into its smearer and delay buffer; these
            // exist only when several layers were set up.
            if (edgeRatios != null) {
                for (int knifeIndex = 0; knifeIndex < edgeRatios.length; ++knifeIndex) {
                    final float[][][] knife0Ratios = edgeRatios[knifeIndex];
                    for (int chan = 0; chan < nbChans; ++chan) {
                        final int numHops = knife0Ratios[chan].length;
                        for (int k = 0; k < numHops; ++k) {
                            edgeSmearers[knifeIndex][chan].push(knife0Ratios[chan][k]);
                            edgeBuffers[knifeIndex][chan].push(knife0Ratios[chan][k]);
                        }
                    }
                }
            }

            // Only the ratios at index 1 of edgeRatios go to the amplitude engine.
            amDemodEngine.demodulate(output, startBin, stopBin, noSkipBins,
                                     edgeRatios != null ? edgeRatios[1] : null);
        }

        // A full input hop yields the whole output chunk; a short final read is scaled by the
        // ratio, e.g. 100 samples at 1.5 give 150, capped at the output length.
        final int nbInputSamples = analyzer.getCurSamplesRead();
        final int curHopSize = analyzer.getCurrentHopSize();
        if (nbInputSamples == curHopSize) {
            return output[0].length;
        }
        return Math.min(output[0].length, //
                        (int) (nbInputSamples * stretchRatio + .5));
    }

    @Override
    public int getCurrentInputHopSize()
    {
        return analyzer.getCurrentHopSize();
    }

    @Override
    public void stopProcessing()
    {
        // Drops per-run arrays and engines; startProcessing must run again before the next process
        // call, and the source fork is rebuilt then.
        analyzer = null;
        fullSynthesizers = null;
        tonalSynthesizers = null;
        noiseSynthesizers = null;
        ceDemodEngine = null;
        amDemodEngine = null;
        specs = null;
        fullSpectrums = null;
        tonalSpectrums = null;
        noiseSpectrums = null;
        source = null;
        specialOutput = null;
        incoherentBins = null;
        noSkipBins = null;
        sourceFork = null;
    }

    @Override
    public void createSerialSections(final ISerialSectionFactory factory)
    {
        // Registers sections in the same order as setSerialSections: synthesizers per channel,
        // then the timbre engine, then the amplitude engine.
        for (int chan = 0; chan < nbChans; ++chan) {
            fullSynthesizers[chan].createSerialSections(factory);
            tonalSynthesizers[chan].createSerialSections(factory);
            noiseSynthesizers[chan].createSerialSections(factory);
        }

        if (ceDemodEngine != null) {
            ceDemodEngine.createSerialSections(factory);
        }

        if (amDemodEngine != null) {
            amDemodEngine.createSerialSections(factory);
        }
    }

    @Override
    public void setSerialSections(final ISerialSectionPool pool)
    {
        for (int chan = 0; chan < nbChans; ++chan) {
            fullSynthesizers[chan].setSerialSections(pool);
            tonalSynthesizers[chan].setSerialSections(pool);
            noiseSynthesizers[chan].setSerialSections(pool);
        }

        if (ceDemodEngine != null) {
            ceDemodEngine.setSerialSections(pool);
        }

        if (amDemodEngine != null) {
            amDemodEngine.setSerialSections(pool);
        }
    }

}
