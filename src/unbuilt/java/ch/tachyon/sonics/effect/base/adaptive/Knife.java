/*
 * Splits multichannel audio into a short part and a long part in the STFT domain. For each
 * channel, one analyzer transforms a source signal and another transforms the signal to split.
 * Their frames are regrouped per hop and handed to a TransientExtractor, which fills the short and
 * long spectra that two synthesizers turn back into audio. Serial sections must be created or set,
 * and init called, before processing, because each of the analysis and synthesis steps takes a
 * clock, pushes work, syncs and then collects results. Optionally, a NoiseExtractor moves
 * non-noisy long bins into the short part.
 */
package ch.tachyon.sonics.effect.base.adaptive;

import ch.tachyon.sonics.effect.base.stft.StftAnalyzer;
import ch.tachyon.sonics.effect.base.stft.StftSynthesizer;
import ch.tachyon.sonics.effect.base.stft.WindowsFactory;
import ch.tachyon.sonics.effect.separation.NoiseExtractor;
import ch.tachyon.tunnel.plugin.opt.thread.IHasSerialSections;
import ch.tachyon.tunnel.plugin.opt.thread.ISerialSection;
import ch.tachyon.tunnel.plugin.opt.thread.ISerialSectionFactory;
import ch.tachyon.tunnel.plugin.opt.thread.ISerialSectionPool;

import java.util.BitSet;

import org.welrano.common.audio.AudioMath;
import org.welrano.common.math.Cmplx;
import org.welrano.common.utils.Out;

public class Knife implements IHasSerialSections
{
    /**
     * Level factor for 50 dB, passed to the extractor as its jump limit.
     */
    private static final float MAX_JUMP = (float) AudioMath.dbToLevel(50);
    private static final String ANALYZER_SECTION_NAME = Knife.class.getName() + " analyzer";
    private static final String SYNTHESIZER_SECTION_NAME = Knife.class.getName() + " synthesizer";

    private final String name;

    private final int nbChans;
    private final int inputSize;

    private final int blockSize;
    private final int hopSize;
    private final int numHops;
    private final float noiseCorrection;

    /**
     * Built once with this instance's hop, channel and bin counts; both process methods feed it
     * per-hop spectra for all channels.
     */
    private TransientExtractor engine;
    private NoiseExtractor noiseExtractor;

    private StftAnalyzer[] sourceAnalyzers;
    private StftAnalyzer[] signalAnalyzers;
    private StftSynthesizer[] shortSynthesizers;
    private StftSynthesizer[] longSynthesizers;

    /**
     * Per-channel positions returned by pushInput, kept from the push until the analysis that
     * follows the section sync.
     */
    private int[] sourceIndexes;
    private int[] signalIndexes;

    private ISerialSection analyzerSection;
    private ISerialSection synthesizerSection;

    /**
     * Indexed [hop][channel] and filled with references to the analyzers' frames, whereas shortx
     * and longx are arrays owned here and indexed [channel][hop][bin].
     */
    private Cmplx[][][] inSpectrum;
    private Cmplx[][][] srcSpectrum;
    private Cmplx[][][] shortx;
    private Cmplx[][][] longx;

    public Knife(int nbChans, int inputSize, KnifeInfo info, String name)
    {
        // Defaults: no noise extractor, and a noise correction of 1.85.
        this(nbChans, inputSize, info, name, false, false, 1.85f);
    }

    public Knife(int nbChans, int inputSize, KnifeInfo info, String name, boolean enableMonitorMode,
            boolean noiseOnly, float noiseCorrection)
    {
        // At least one full hop must fit into the input size, because numHops is inputSize /
        // hopSize with integer division: 1024 samples at hop 128 give 8 hops, and 1000 samples
        // give 7.
        if (inputSize < info.hopSize)
        {
            throw new IllegalArgumentException();
        }
        this.name = name;
        this.nbChans = nbChans;
        this.inputSize = inputSize;
        this.blockSize = info.blockSize;
        this.hopSize = info.hopSize;
        final int nbBins = (this.blockSize / 2) + 1;
        this.numHops = inputSize / this.hopSize;
        this.noiseCorrection = noiseCorrection;

        // The bin count is that of a real FFT, blockSize / 2 + 1, for instance 257 for a block of
        // 512. The last flag is true only for blocks up to 256, and the time step is the hop
        // length in seconds at 44100 Hz, whatever the actual sample rate.
        this.engine = new TransientExtractor(name, this.numHops, nbChans, nbBins, info.minimizerLength,
                info.averagerLength, info.sensivityDb, info.attackSpeedDb, info.minSpan, info.spread, info.hard,
                true, MAX_JUMP, info.hopSize / 44100f, nbBins <= 129);

        if (noiseOnly)
        {
            this.noiseExtractor = new NoiseExtractor(nbBins, (float) AudioMath.dbToLevel(10), 0.5f, 44100, 20);
        }

        this.sourceAnalyzers = new StftAnalyzer[nbChans];
        this.signalAnalyzers = new StftAnalyzer[nbChans];
        this.shortSynthesizers = new StftSynthesizer[nbChans];
        this.longSynthesizers = new StftSynthesizer[nbChans];

        // All four transforms of every channel share one Hann window of block length, used as both
        // analysis and synthesis window.
        float[] window = WindowsFactory.getHannWindow(this.blockSize);

        for (int chan = 0; chan < nbChans; ++chan)
        {
            this.sourceAnalyzers[chan] = new StftAnalyzer(this.blockSize, hopSize, numHops, window, true);
            this.sourceAnalyzers[chan].setName(name + ".sourceKnife" + chan);

            this.signalAnalyzers[chan] = new StftAnalyzer(this.blockSize, hopSize, numHops, window, true);
            this.signalAnalyzers[chan].setName(name + ".signalKnife" + chan);

            this.shortSynthesizers[chan] = new StftSynthesizer(this.blockSize, hopSize, numHops, window, window);
            this.shortSynthesizers[chan].setName(name + ".shortKnife" + chan);

            this.longSynthesizers[chan] = new StftSynthesizer(this.blockSize, hopSize, numHops, window, window);
            this.longSynthesizers[chan].setName(name + ".longKnife" + chan);
        }

        this.sourceIndexes = new int[nbChans];
        this.signalIndexes = new int[nbChans];
        this.inSpectrum = new Cmplx[numHops][nbChans][];
        this.srcSpectrum = new Cmplx[numHops][nbChans][];
        this.shortx = Cmplx.newArray(nbChans, numHops, nbBins);
        this.longx = Cmplx.newArray(nbChans, numHops, nbBins);
    }

    /**
     * Must run before processing. Each channel's source analyzer is initialized first and then
     * passed to the other analyzer and to both synthesizers of that channel.
     */
    public void init()
    {
        for (int chan = 0; chan < nbChans; ++chan)
        {
            sourceAnalyzers[chan].init();
            signalAnalyzers[chan].init(sourceAnalyzers[chan]);
            shortSynthesizers[chan].init(sourceAnalyzers[chan]);
            longSynthesizers[chan].init(sourceAnalyzers[chan]);
        }
    }

    public String getName()
    {
        return name;
    }

    public void processMonitored(float[][] source, float[][] input, float[][] outShort, float[][] outLong)
    {
        // Channel counts of both inputs must equal nbChans, and the length of channel 0 must equal
        // inputSize.
        if ((source.length != nbChans) || (input.length != nbChans))
        {
            throw new IllegalArgumentException("Wrong number of channels");
        }

        if ((source[0].length != inputSize) || (input[0].length != inputSize))
        {
            throw new IllegalArgumentException("Wrong input size");
        }

        long analyzerClock;
        long synthesizerClock;

        // Push, sync, then analyze: the inputs of all channels are pushed under one clock, and
        // frames are read only after the analyzer section syncs.
        analyzerClock = analyzerSection.getClock();
        for (int chan = 0; chan < nbChans; ++chan)
        {
            sourceIndexes[chan] = sourceAnalyzers[chan].pushInput(source[chan], analyzerClock);
            signalIndexes[chan] = signalAnalyzers[chan].pushInput(input[chan], analyzerClock);
        }
        analyzerSection.sync();
        for (int chan = 0; chan < nbChans; ++chan)
        {
            // Frames are transposed from per-channel order into the [hop][channel] layout that the
            // extractor reads.
            Cmplx[][] frames = sourceAnalyzers[chan].analyzePushedInput(sourceIndexes[chan]);
            for (int k = 0; k < numHops; ++k)
            {
                srcSpectrum[k][chan] = frames[k];
            }
            frames = signalAnalyzers[chan].analyzePushedInput(signalIndexes[chan]);
            for (int k = 0; k < numHops; ++k)
            {
                inSpectrum[k][chan] = frames[k];
            }
        }

        // Uses the monitoring analysis. Unlike process, this method has no noise step, and all
        // four arrays must be present.
        engine.analyseMonitored(srcSpectrum, inSpectrum);
        for (int chan = 0; chan < nbChans; ++chan)
        {
            engine.processSplitted(inSpectrum, chan, shortx[chan], longx[chan]);
        }

        // Synthesis follows the same clock pattern: spectra are handed over before the sync, and
        // audio is rendered after it.
        synthesizerClock = synthesizerSection.getClock();
        for (int chan = 0; chan < nbChans; ++chan)
        {
            shortSynthesizers[chan].preSynthesize(shortx[chan], synthesizerClock);
            longSynthesizers[chan].preSynthesize(longx[chan], synthesizerClock);
        }
        synthesizerSection.sync();
        for (int chan = 0; chan < nbChans; ++chan)
        {
            shortSynthesizers[chan].renderResult(outShort[chan], synthesizerClock);
            longSynthesizers[chan].renderResult(outLong[chan], synthesizerClock);
        }
    }

    public void process(float[][] source, float[][] input, float[][] outShort, float[][] outLong)
    {
        if ((source.length != nbChans) || (input.length != nbChans))
        {
            throw new IllegalArgumentException("Wrong number of channels");
        }

        if ((source[0].length != inputSize) || (input[0].length != inputSize))
        {
            throw new IllegalArgumentException("Wrong input size");
        }

        long analyzerClock;
        long synthesizerClock;

        analyzerClock = analyzerSection.getClock();
        for (int chan = 0; chan < nbChans; ++chan)
        {
            sourceIndexes[chan] = sourceAnalyzers[chan].pushInput(source[chan], analyzerClock);
            signalIndexes[chan] = signalAnalyzers[chan].pushInput(input[chan], analyzerClock);
        }
        analyzerSection.sync();
        for (int chan = 0; chan < nbChans; ++chan)
        {
            Cmplx[][] frames = sourceAnalyzers[chan].analyzePushedInput(sourceIndexes[chan]);
            for (int k = 0; k < numHops; ++k)
            {
                srcSpectrum[k][chan] = frames[k];
            }
            frames = signalAnalyzers[chan].analyzePushedInput(signalIndexes[chan]);
            for (int k = 0; k < numHops; ++k)
            {
                inSpectrum[k][chan] = frames[k];
            }
        }

        // The extractor analyses all channels together, then fills each channel's short and long
        // spectra separately.
        engine.analyseSplitted(srcSpectrum, inSpectrum);
        for (int chan = 0; chan < nbChans; ++chan)
        {
            engine.processSplitted(inSpectrum, chan, shortx[chan], longx[chan]);
        }
        if (noiseExtractor != null)
        {
            // Non-noisy bins of the long part are moved to the short part
            for (int chan = 0; chan < nbChans; ++chan)
            {
                for (int k = 0; k < numHops; ++k)
                {
                    Cmplx[] sLong = longx[chan][k];
                    Cmplx[] sShort = shortx[chan][k];
                    // The long spectrum of this hop is classified before any of its bins change.
                    // Noisy bins stay in the long part and are scaled by noiseCorrection, which is
                    // 1.85 by default.
                    BitSet noisy = noiseExtractor.analyze(sLong);
                    for (int i = 0; i < sLong.length; i++)
                    {
                        if (!noisy.get(i))
                        {
                            sShort[i].add(sLong[i]);
                            sLong[i].clear();
                        }
                        else
                        {
                            sLong[i].mul(noiseCorrection);
                        }
                    }
                }
            }
        }

        synthesizerClock = synthesizerSection.getClock();
        for (int chan = 0; chan < nbChans; ++chan)
        {
            // A null output array skips both handing spectra to and rendering from that part's
            // synthesizers, so one part can be requested alone.
            if (outShort != null)
            {
                shortSynthesizers[chan].preSynthesize(shortx[chan], synthesizerClock);
            }
            if (outLong != null)
            {
                longSynthesizers[chan].preSynthesize(longx[chan], synthesizerClock);
            }
        }
        synthesizerSection.sync();
        for (int chan = 0; chan < nbChans; ++chan)
        {
            if (outShort != null)
            {
                shortSynthesizers[chan].renderResult(outShort[chan], synthesizerClock);
            }
            if (outLong != null)
            {
                longSynthesizers[chan].renderResult(outLong[chan], synthesizerClock);
            }
        }
    }

    public int getLatency()
    {
        // Read from the first channel's long synthesizer, so at least one channel is needed.
        return longSynthesizers[0].getLatency();
    }

    public int getNumHops()
    {
        return numHops;
    }

    public int getNbBins()
    {
        return engine.getNbBins();
    }

    public float[] getEdgeRatios(int k, int chan)
    {
        return engine.getEdgeRatios(k, chan);
    }

    public void fillEdgeRatios(int chan, @Out float[][] edgeRatios)
    {
        engine.fillEdgeRatios(chan, edgeRatios);
    }

    @Override
    public void createSerialSections(ISerialSectionFactory factory)
    {
        // Section names join a fixed prefix built from the class name with the instance name.
        // setSerialSections looks them up under the same names, so both methods must build names
        // the same way.
        analyzerSection = factory.createSerialSection(ANALYZER_SECTION_NAME + "." + name, null);
        synthesizerSection = factory.createSerialSection(SYNTHESIZER_SECTION_NAME + "." + name, null);

        for (int chan = 0; chan < nbChans; ++chan)
        {
            sourceAnalyzers[chan].createSerialSections(factory);
            signalAnalyzers[chan].createSerialSections(factory);
            shortSynthesizers[chan].createSerialSections(factory);
            longSynthesizers[chan].createSerialSections(factory);
        }

        engine.createSerialSections(factory);
    }

    @Override
    public void setSerialSections(ISerialSectionPool pool)
    {
        analyzerSection = pool.getSerialSection(ANALYZER_SECTION_NAME + "." + name);
        synthesizerSection = pool.getSerialSection(SYNTHESIZER_SECTION_NAME + "." + name);

        engine.setSerialSections(pool);

        for (int chan = 0; chan < nbChans; ++chan)
        {
            sourceAnalyzers[chan].setSerialSections(pool);
            signalAnalyzers[chan].setSerialSections(pool);
            shortSynthesizers[chan].setSerialSections(pool);
            longSynthesizers[chan].setSerialSections(pool);
        }
    }
}
