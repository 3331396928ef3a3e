/*
 * Splits multichannel audio into a short layer and a long layer in the frequency domain. Each call
 * runs a source signal and an input signal through per-channel STFT analyzers, lets the
 * TransientExtractor engine split each input spectrum using both, and resynthesizes the two
 * resulting spectra into separate output buffers. Analysis and synthesis each run in two phases
 * around a serial section: buffers are pushed with the section clock, the section is synced, then
 * frames are fetched or rendered. Serial sections must come from createSerialSections or
 * setSerialSections before either process method runs, since both read their clocks. An optional
 * noise-only pass moves non-noisy bins from the long spectra to the short ones.
 */
package ch.tachyon.sonics.effect.base.adaptive;

import ch.tachyon.sonics.effect.base.stft.StftAnalyzerMulti;
import ch.tachyon.sonics.effect.base.stft.StftSynthesizerMulti;
import ch.tachyon.sonics.effect.base.stft.WindowsFactory;
import ch.tachyon.sonics.effect.separation.NoiseExtractor;
import ch.tachyon.tunnel.plugin.opt.thread.IHasSerialSections;
import ch.tachyon.tunnel.plugin.opt.thread.ISerialSection;
import ch.tachyon.tunnel.plugin.opt.thread.ISerialSectionFactory;
import ch.tachyon.tunnel.plugin.opt.thread.ISerialSectionPool;

import java.util.BitSet;

import org.welrano.common.audio.AudioMath;
import org.welrano.common.math.Cmplx;

public class Knife implements IHasSerialSections {
    /**
     * Level ratio for 50 dB, computed once and handed to every engine unchanged.
     */
    private static final float MAX_JUMP = (float) AudioMath.dbToLevel(50);

    /**
     * Class-wide prefixes; createSerialSections and setSerialSections append the instance name to
     * them.
     */
    private static final String ANALYZER_SECTION_NAME = Knife.class.getName() + " analyzer";
    private static final String SYNTHESIZER_SECTION_NAME = Knife.class.getName() + " synthesizer";

    private final String name;

    private final int nbChans;
    private final int inputSize;
    private final int blockSize;
    private final int hopSize;
    /**
     * Number of whole hops per call, inputSize / hopSize; also the number of frames each analyzer
     * returns and each synthesizer consumes per call.
     */
    private final int numHops;
    /**
     * Gain applied to long-layer bins that the noise extractor flags as noisy; the short
     * constructor sets it to 1.85.
     */
    private final float noiseCorrection;

    private TransientExtractor engine;
    private NoiseExtractor noiseExtractor;
    private StftAnalyzerMulti[] sourceAnalyzers;
    private StftAnalyzerMulti[] signalAnalyzers;
    private StftSynthesizerMulti[] shortSynthesizers;
    private StftSynthesizerMulti[] longSynthesizers;

    /**
     * Per-channel handles returned by pushInput, kept from the push phase across the analyzer sync
     * to the analyze phase.
     */
    private int[] sourceIndexes;
    private int[] signalIndexes;

    private ISerialSection analyzerSection;
    private ISerialSection synthesizerSection;

    /**
     * Hop-major views [hop][channel] of the analyzer frames; the slots are refilled with the
     * arrays returned by analyzePushedInput on each call, so no new arrays are allocated per call.
     */
    private Cmplx[][][] inSpectrum;
    private Cmplx[][][] srcSpectrum;

    /**
     * Channel-major [channel][hop][bin] output spectra, allocated once, filled by processSplitted
     * and read by the synthesizers.
     */
    private Cmplx[][][] shortx;
    private Cmplx[][][] longx;

    public Knife(int nbChans, int inputSize, KnifeInfo info, String name) {
        // Defaults: no monitor mode, no noise pass, noise correction 1.85.
        this(nbChans, inputSize, info, name, false, false, 1.85f);
    }

    public Knife(int nbChans, int inputSize, KnifeInfo info, String name, boolean enableMonitorMode, boolean noiseOnly,
            float noiseCorrection) {
        // At least one full hop per call is required; otherwise numHops below would be zero.
        if (inputSize < info.hopSize) {
            throw new IllegalArgumentException();
        }

        this.name = name;

        this.nbChans = nbChans;
        this.inputSize = inputSize;

        this.blockSize = info.blockSize;
        this.hopSize = info.hopSize;

        // Bins of a real FFT of blockSize samples, e.g. 512 gives 257.
        int nbBins = blockSize / 2 + 1;

        // Truncating division: inputSize 1000 with hopSize 128 gives 7.
        this.numHops = inputSize / hopSize;
        this.noiseCorrection = noiseCorrection;

        // The engine gets the hop duration in seconds at a fixed 44100 Hz rate (hop 128 is about
        // 0.0029 s) and a flag that is true only for block sizes up to 256, where nbBins is at
        // most 129.
        engine = new TransientExtractor(name, numHops, nbChans, nbBins, info.minimizerLength, info.averagerLength, info.sensivityDb,
                info.attackSpeedDb, info.minSpan, info.spread, info.hard, true, MAX_JUMP, (float) info.hopSize / 44100.0f, nbBins <= 129);

        if (noiseOnly) {
            noiseExtractor = new NoiseExtractor(nbBins, (float) AudioMath.dbToLevel(10), 0.5f, 44100.0f, 20.0f);
        }

        sourceAnalyzers = new StftAnalyzerMulti[nbChans];
        signalAnalyzers = new StftAnalyzerMulti[nbChans];
        shortSynthesizers = new StftSynthesizerMulti[nbChans];
        longSynthesizers = new StftSynthesizerMulti[nbChans];

        // One Hann window serves as both analysis and synthesis window for every channel, so all
        // analyzers and synthesizers share the same sizes and window.
        float[] window = WindowsFactory.getHannWindow(blockSize);
        for (int i = 0; i < nbChans; ++i) {
            sourceAnalyzers[i] = new StftAnalyzerMulti(blockSize, hopSize, numHops, window, true);
            sourceAnalyzers[i].setName(name + ".sourceKnife" + i);
            signalAnalyzers[i] = new StftAnalyzerMulti(blockSize, hopSize, numHops, window, true);
            signalAnalyzers[i].setName(name + ".signalKnife" + i);

            shortSynthesizers[i] = new StftSynthesizerMulti(blockSize, hopSize, numHops, window, window);
            shortSynthesizers[i].setName(name + ".shortKnife" + i);
            longSynthesizers[i] = new StftSynthesizerMulti(blockSize, hopSize, numHops, window, window);
            longSynthesizers[i].setName(name + ".longKnife" + i);
        }

        sourceIndexes = new int[nbChans];
        signalIndexes = new int[nbChans];

        inSpectrum = new Cmplx[numHops][nbChans][];
        srcSpectrum = new Cmplx[numHops][nbChans][];

        shortx = Cmplx.newArray(nbChans, numHops, nbBins);
        longx = Cmplx.newArray(nbChans, numHops, nbBins);
    }

    /**
     * Calls init on every analyzer and synthesizer of every channel.
     */
    public void init() {
        for (int i = 0; i < nbChans; ++i) {
            sourceAnalyzers[i].init();
            signalAnalyzers[i].init();
            shortSynthesizers[i].init();
            longSynthesizers[i].init();
        }
    }

    public String getName() {
        return name;
    }

    public int getNbBins() {
        return blockSize / 2 + 1;
    }

    /**
     * Same pipeline as process, but it uses the engine's monitored analysis and has no noise pass;
     * both output arrays must be non-null and hold one buffer per channel.
     */
    public void processMonitored(float[][] source, float[][] input, float[][] outShort, float[][] outLong) {
        if (source.length != nbChans || input.length != nbChans) {
            throw new IllegalArgumentException("Wrong number of channels");
        }
        // Only the first channel's length is checked against inputSize.
        if (source[0].length != inputSize || input[0].length != inputSize) {
            throw new IllegalArgumentException("Wrong input size");
        }

        // Every channel is pushed with the same clock before the sync, and frames are requested
        // only after it; this order must be kept.
        long analyzerClock = analyzerSection.getClock();
        for (int i = 0; i < nbChans; ++i) {
            sourceIndexes[i] = sourceAnalyzers[i].pushInput(source[i], analyzerClock);
            signalIndexes[i] = signalAnalyzers[i].pushInput(input[i], analyzerClock);
        }
        analyzerSection.sync();
        for (int i = 0; i < nbChans; ++i) {
            Cmplx[][] frames = sourceAnalyzers[i].analyzePushedInput(sourceIndexes[i]);
            for (int j = 0; j < numHops; ++j) {
                srcSpectrum[j][i] = frames[j];
            }
            frames = signalAnalyzers[i].analyzePushedInput(signalIndexes[i]);
            for (int j = 0; j < numHops; ++j) {
                inSpectrum[j][i] = frames[j];
            }
        }

        // The analysis takes all channels at once, so every channel's frames must be gathered
        // first; the split then runs one channel at a time into shortx[i] and longx[i].
        engine.analyseMonitored(srcSpectrum, inSpectrum);
        for (int i = 0; i < nbChans; ++i) {
            engine.processSplitted(inSpectrum, i, shortx[i], longx[i]);
        }

        // Synthesis follows the same push, sync and render pattern, with one clock value shared by
        // preSynthesize and renderResult.
        long synthClock = synthesizerSection.getClock();
        for (int i = 0; i < nbChans; ++i) {
            shortSynthesizers[i].preSynthesize(shortx[i], synthClock);
            longSynthesizers[i].preSynthesize(longx[i], synthClock);
        }
        synthesizerSection.sync();
        for (int i = 0; i < nbChans; ++i) {
            shortSynthesizers[i].renderResult(outShort[i], synthClock);
            longSynthesizers[i].renderResult(outLong[i], synthClock);
        }
    }

    /**
     * Either output may be null; that layer is then neither pre-synthesized nor rendered, though
     * both spectra are still computed.
     */
    public void process(float[][] source, float[][] input, float[][] outShort, float[][] outLong) {
        if (source.length != nbChans || input.length != nbChans) {
            throw new IllegalArgumentException("Wrong number of channels");
        }
        if (source[0].length != inputSize || input[0].length != inputSize) {
            throw new IllegalArgumentException("Wrong input size");
        }

        long analyzerClock = analyzerSection.getClock();
        for (int i = 0; i < nbChans; ++i) {
            sourceIndexes[i] = sourceAnalyzers[i].pushInput(source[i], analyzerClock);
            signalIndexes[i] = signalAnalyzers[i].pushInput(input[i], analyzerClock);
        }
        analyzerSection.sync();

        for (int i = 0; i < nbChans; ++i) {
            Cmplx[][] frames = sourceAnalyzers[i].analyzePushedInput(sourceIndexes[i]);
            for (int j = 0; j < numHops; ++j) {
                srcSpectrum[j][i] = frames[j];
            }
            frames = signalAnalyzers[i].analyzePushedInput(signalIndexes[i]);
            for (int j = 0; j < numHops; ++j) {
                inSpectrum[j][i] = frames[j];
            }
        }

        engine.analyseSplitted(srcSpectrum, inSpectrum);

        for (int i = 0; i < nbChans; ++i) {
            engine.processSplitted(inSpectrum, i, shortx[i], longx[i]);
        }

        if (noiseExtractor != null) {
            // Keep only noisy bins in the long part; the other bins go to the short part
            for (int chan = 0; chan < nbChans; chan++) {
                for (int hop = 0; hop < longx[chan].length; ++hop) {
                    Cmplx[] sLong = longx[chan][hop];
                    Cmplx[] sShort = shortx[chan][hop];
                    // Bins are classified from the long spectrum only, one hop at a time. Example
                    // with real values: an unflagged bin with long 0.2 and short 0.5 ends with
                    // short 0.7 and long 0, while a flagged bin keeps its long value, multiplied
                    // by noiseCorrection.
                    BitSet noisy = noiseExtractor.analyze(sLong);
                    for (int bin = 0; bin < sLong.length; bin++) {
                        if (!noisy.get(bin)) {
                            sShort[bin].add(sLong[bin]);
                            sLong[bin].clear();
                        } else {
                            sLong[bin].mul(noiseCorrection);
                        }
                    }
                }
            }
        }

        long synthClock = synthesizerSection.getClock();
        for (int i = 0; i < nbChans; ++i) {
            // The preSynthesize and renderResult loops use the same null tests, so a synthesizer
            // is rendered only at a clock it was fed at.
            if (outShort != null) {
                shortSynthesizers[i].preSynthesize(shortx[i], synthClock);
            }
            if (outLong != null) {
                longSynthesizers[i].preSynthesize(longx[i], synthClock);
            }
        }
        synthesizerSection.sync();
        for (int i = 0; i < nbChans; ++i) {
            if (outShort != null) {
                shortSynthesizers[i].renderResult(outShort[i], synthClock);
            }
            if (outLong != null) {
                longSynthesizers[i].renderResult(outLong[i], synthClock);
            }
        }
    }

    public int getLatency() {
        // Channel 0's long synthesizer stands for all channels, since every synthesizer is built
        // with the same sizes and window; this needs at least one channel.
        return longSynthesizers[0].getLatency();
    }

    public void createSerialSections(ISerialSectionFactory factory) {
        // Joining the prefix with the instance name gives Knife instances with different names
        // separate sections; setSerialSections must look them up with the identical strings.
        analyzerSection = factory.createSerialSection(ANALYZER_SECTION_NAME + "." + name, null);
        synthesizerSection = factory.createSerialSection(SYNTHESIZER_SECTION_NAME + "." + name, null);

        for (int i = 0; i < nbChans; ++i) {
            sourceAnalyzers[i].createSerialSections(factory);
            signalAnalyzers[i].createSerialSections(factory);
            shortSynthesizers[i].createSerialSections(factory);
            longSynthesizers[i].createSerialSections(factory);
        }
        engine.createSerialSections(factory);
    }

    /**
     * Fetches already created sections by name from the pool, for this object, the engine and
     * every analyzer and synthesizer, instead of creating them.
     */
    public void setSerialSections(ISerialSectionPool pool) {
        analyzerSection = pool.getSerialSection(ANALYZER_SECTION_NAME + "." + name);
        synthesizerSection = pool.getSerialSection(SYNTHESIZER_SECTION_NAME + "." + name);

        engine.setSerialSections(pool);
        for (int i = 0; i < nbChans; ++i) {
            sourceAnalyzers[i].setSerialSections(pool);
            signalAnalyzers[i].setSerialSections(pool);
            shortSynthesizers[i].setSerialSections(pool);
            longSynthesizers[i].setSerialSections(pool);
        }
    }
}
