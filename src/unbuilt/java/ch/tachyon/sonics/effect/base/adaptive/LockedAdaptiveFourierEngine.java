package ch.tachyon.sonics.effect.base.adaptive;

import ch.tachyon.sonics.effect.base.fourier.FourierSpec;
import ch.tachyon.sonics.effect.base.fourier.IFourierEngine;
import ch.tachyon.sonics.effect.base.fourier.ISpectrumProcessor;
import ch.tachyon.sonics.effect.base.pyramid.PyramidAnalyzer;
import ch.tachyon.sonics.effect.base.pyramid.PyramidSynthesizer;
import ch.tachyon.sonics.effect.utils.buffer.ConcurrentDelayBuffer;
import ch.tachyon.sonics.effect.utils.buffer.ConcurrentDivider;
import ch.tachyon.tunnel.plugin.IProcessingInfo;
import ch.tachyon.tunnel.plugin.opt.thread.IMtContext;
import ch.tachyon.tunnel.plugin.opt.thread.ISerialSection;
import ch.tachyon.tunnel.plugin.opt.thread.ISerialSectionFactory;
import ch.tachyon.tunnel.plugin.opt.thread.ISerialSectionPool;

import java.util.Arrays;

import org.welrano.common.audio.AudioMath;
import org.welrano.common.math.Cmplx;

/**
 * A Fourier engine with adaptive frequency resolution. The input is split into scales, the
 * locked scales are analyzed with Fourier transforms, handed to an {@link ISpectrumProcessor}
 * for spectral modifications, and optionally reconstructed to a time-domain signal.
 * <br />
 * In unlocked mode, the remaining scales form a residual band that is analyzed and synthesized
 * separately with a pyramid analyzer/synthesizer and added to the locked output.
 * Optional anti-leakage handling limits the spectrum magnitudes to those of the delayed
 * original signal and locks the phases of the locked scales to their average.
 */
public class LockedAdaptiveFourierEngine implements IFourierEngine {
    /** Noise amplification factor. */
    private static final float NOISE_AMPLIFICATION = 1.5f;
    /** Name for the serial section responsible for processing input spoons. */
    private static final String SPOON_SERIAL_SECTION_NAME = LockedAdaptiveFourierEngine.class.getName() + " spoon";
    /** Name for the serial section responsible for cup (output) processing. */
    private static final String CUP_SERIAL_SECTION_NAME = LockedAdaptiveFourierEngine.class.getName() + " cup";
    /** Name for the serial section responsible for delay operations. */
    private static final String DELAYER_SERIAL_SECTION_NAME = LockedAdaptiveFourierEngine.class.getName() + " delayer";
    /** Name for the serial section responsible for delaying the locked signal. */
    private static final String LOCK_SERIAL_SECTION_NAME = LockedAdaptiveFourierEngine.class.getName() + " lock";
    
    /** Configuration parameters for the Fourier engine. */
    private FourierSpec specs;
    /** Flag indicating whether anti-leakage processing is enabled. */
    private boolean antiLeakage = false;
    /** Flag indicating whether the engine requires a source signal. */
    private boolean requiresSource = false;
    /** Number of locked scales used in processing. */
    private int nbLockedScales;
    /** Number of bins in the frequency domain representation. */
    private int nbBins;
    /** Upper bin bound for anti-leakage handling on the last locked scale. */
    private int rlmaxBin;
    /** Channel array holding the current audio chunk. */
    private float[][] mChan;
    /** Fork object responsible for splitting the input into layers. */
    private Fork fork;
    /** Dish object responsible for turning the fork layers into scales. */
    private Dish dish;
    /** Flag indicating whether fork and dish are instantiated internally. */
    private boolean ownForkAndDish = true;
    /** Array of Spoon objects, one per scale, handling spectral analysis in the locked domain. */
    private Spoon[] spoons;
    /** Buffer for delaying the original audio input. */
    private ConcurrentDelayBuffer orgDelayer;
    /** Buffer for delaying the locked signal. */
    private ConcurrentDelayBuffer lockedDelayer;
    /** Array of Spoon objects for processing the source signal. */
    private Spoon[] orgSpoons;
    /** Array of Cup objects for handling output signal reconstruction. */
    private Cup[] cups;
    /** Analyzer for processing the unlocked residual band. */
    private PyramidAnalyzer noiseAnalyzer;
    /** Divider regrouping chunks into blocks for the unlocked residual band. */
    private ConcurrentDivider noiseDivider;
    /** Synthesizer for reconstructing the unlocked residual signal. */
    private PyramidSynthesizer noiseSynthesizer;
    /** Frequency domain representations of the input signal across scales. */
    private Cmplx[][] spectrums;
    /** Frequency domain representations of the original signal. */
    private Cmplx[][] orgSpectrums;
    /** Averaged phases of the locked scales. */
    private Cmplx[] sourcePhi;
    /** Delayed version of the original audio signal. */
    private float[] delayed;
    /** Output buffer for the locked signal. */
    private float[] output;
    /** Input blocks for noise analysis. */
    private float[][] noiseBlockIn;
    /** Synthesized noise output block. */
    private float[] noiseBlockOut;
    /** Output buffer for the unlocked residual signal. */
    private float[] noiseOutput;
    /** Analyzer for the original (source) signal in the unlocked residual band. */
    private PyramidAnalyzer orgNoiseAnalyzer;
    
    /** Serial section for processing spoon operations. */
    private ISerialSection spoonSerialSection;
    /** Serial section for processing cup operations. */
    private ISerialSection cupSerialSection;
    /** Serial section for processing delay operations. */
    private ISerialSection delayerSerialSection;
    /** Serial section for delaying the locked signal. */
    private ISerialSection lockedSerialSection;
    
    /** Flag indicating whether the noise processing is ready. */
    private transient boolean noiseReady;
    /** Temporary storage for processed scales. */
    private transient float[][] scales;
    /** Temporary storage for noise spectrums (multi-resolution). */
    private transient Cmplx[][][] noiseSpectrums;
    /** Clock value used for timing operations. */
    private transient long clock;
    
    /**
     * Sets the configuration parameters for the Fourier engine.
     *
     * @param specs The Fourier specifications.
     */
    @Override
    public void setSpecs(final FourierSpec specs) {
        this.specs = specs;
        antiLeakage = specs.getAntiLeakage();
        requiresSource = specs.getRequiresSource();
    }
    
    /**
     * Sets the Fork and Dish objects to use for signal processing.
     * <p>
     * Using this method prevents the engine from managing the objects' lifecycle.
     * </p>
     *
     * @param fork The Fork instance.
     * @param dish The Dish instance.
     */
    public void setForkAndDish(final Fork fork, final Dish dish) {
        this.fork = fork;
        this.dish = dish;
        // A supplied pair is not initialized, counted in analysis latency, or given serial
        // sections by this engine.
        ownForkAndDish = false;
    }
    
    /**
     * Initializes processing info before actual processing begins.
     * <p>
     * This includes creating Fork and Dish objects if not supplied, and setting up Spoon and Cup objects.
     * </p>
     *
     * @param info Processing info.
     */
    @Override
    public void startProcessing(final IProcessingInfo info) {
        final SharpInfo sharpInfoIn = specs.getLockedSharpInfo();
        final SharpInfo sharpInfoSplit = specs.getLockedSharpInfoSplit();
        final SharpInfo sharpInfoOut = specs.getLockedSharpInfoOut();
        nbLockedScales = specs.getNbLockedScales();
        
        // A fork and dish are created here only when none were supplied.
        if (fork == null) {
            fork = new Fork(1, sharpInfoSplit, false, specs.getNoiseMode(), NOISE_AMPLIFICATION);
        }
        
        if (dish == null) {
            dish = new Dish(specs.getAdaptiveResolutions(), specs.getSplitFreqs(), specs.getNoiseSplitFreqs(),
                fork.getInputSize(),
                AudioMath.adjustPowerOf2(specs.getDishFftSize(), 44100f, info.getSampleRate()),
                info.getSampleRate());
        }
        
        spoons = new Spoon[nbLockedScales];
        orgSpoons = new Spoon[nbLockedScales];
        
        // Cups exist only when synthesis is included, and the later loops over cups test for null.
        if (specs.isIncludeSynthesis()) {
            cups = new Cup[nbLockedScales];
        }
        
        for (int i = 0; i < nbLockedScales; i++) {
            spoons[i] = new Spoon(sharpInfoIn, i);
            // Anti-leakage needs a source spoon only from scale 1 up. requiresSource needs one on
            // every scale.
            if ((antiLeakage && i > 0) || requiresSource) {
                orgSpoons[i] = new Spoon("org", sharpInfoIn, i);
            }
            if (cups != null) {
                cups[i] = new Cup(sharpInfoOut, i, specs.getPostFftProcessor());
            }
        }
        
        if (specs.isUnlockedMode()) {
            final int inChunkSize = fork.getInputSize();
            // For example, a 256-sample chunk at time scale 1.5 gives 384 output samples.
            final int outChunkSize = (int)((inChunkSize) * specs.getTimeScale() + .5f);
            // The rounding happens before the doubling. For example, overlap 4 and time scale 2
            // give inOverlap (int)(4.5) * 2 = 8 and outOverlap (int)(2.5) * 2 = 4.
            final int inOverlap = (int)(specs.getOverlap() + .5f) * 2;
            final int outOverlap = (int)(specs.getOverlap() / specs.getTimeScale() + .5f) * 2;
            final int baseBlockSize = AudioMath.getCeilingPowerOf2(specs.getUnlockedResolutions()[0]);
            // These are integer divisions. For example, resolution 3000 rounds up to 4096, and an
            // overlap of 8 gives 512-sample noise chunks. With 256-sample input chunks, division
            // is 2, so a residual block completes every second call.
            final int noiseInChunkSize = baseBlockSize / inOverlap;
            final int noiseOutChunkSize = baseBlockSize / outOverlap;
            final int division = noiseInChunkSize / inChunkSize;
            final int nLayers = specs.getNbUnLockedScales();
            // Each divider channel is one unlocked scale, followed by one delayed source copy per
            // scale.
            noiseDivider = new ConcurrentDivider(inChunkSize, outChunkSize, division, nLayers * 2);
            noiseAnalyzer = new PyramidAnalyzer(specs.getUnlockedResolutions(),
                noiseInChunkSize, inOverlap, specs.getAnalysisWindow());
            noiseSynthesizer = new PyramidSynthesizer(specs.getUnlockedResolutions(),
                noiseOutChunkSize, outOverlap, specs.getModifiedWindow(), specs.getSynthesisWindow(),
                specs.getPostFftProcessor(), specs.getSynthesisShrink(), specs.getEnergyCorrection(), specs.getTimeScale());
            // The pyramid stages run once per division input chunks, so their clocks are divided
            // accordingly.
            noiseAnalyzer.setClockDiv(division);
            noiseSynthesizer.setClockDiv(division);
            noiseOutput = new float[outChunkSize];
            noiseBlockIn = new float[nLayers * 2][noiseInChunkSize];
            noiseBlockOut = new float[noiseOutChunkSize];
            if (antiLeakage || requiresSource) {
                orgNoiseAnalyzer = new PyramidAnalyzer("orgNoise",
                    specs.getUnlockedResolutions(), noiseInChunkSize, inOverlap,
                    specs.getAnalysisWindow());
                orgNoiseAnalyzer.setClockDiv(division);
            }
        }
    }
    
    /**
     * Sets up the delay buffer for the original (source) signal.
     *
     * @param mtContext The multithreading context.
     */
    private void setupOrgDelayer(final IMtContext mtContext) {
        // The original input is delayed by the fork and dish latency so that it lines up with the
        // scales coming out of the dish. The capacity adds one input chunk per allowed thread
        // skew.
        final int delayAmount = fork.getLatency() + dish.getLatency();
        final int inputSize = fork.getInputSize();
        orgDelayer = new ConcurrentDelayBuffer(delayAmount,
            delayAmount + inputSize * mtContext.getSerialRunningMaxSkew(),
            inputSize);
    }
    
    /**
     * Sets up the delay buffer for the locked signal.
     *
     * @param mtContext The multithreading context.
     */
    private void setupLockDelayer(final IMtContext mtContext) {
        // The locked output is delayed by the difference between the residual and the locked path
        // latencies, each with a time-scale term. For example, block size 4096 at time scale 1.5
        // adds 2048 * 0.5 = 1024 samples.
        final int outputSize = cups[0].getHopSize();
        int lockLatency = cups[0].getLatency();
        int unlockLatency = noiseDivider.getLatency() + noiseSynthesizer.getLatency();
        lockLatency +=
            (int)(cups[0].getBlockSize() / 2f * (specs.getTimeScale() - 1) + .5f);
        unlockLatency += (int)(noiseSynthesizer.getBaseBlockSize() / 2f
            * (specs.getTimeScale() - 1) + .5f);
        final int delayAmount = unlockLatency - lockLatency;
        // The capacity leaves room for getSerialRunningMaxSkew() extra hops beyond the delay
        // itself.
        lockedDelayer = new ConcurrentDelayBuffer(delayAmount,
            delayAmount + outputSize * mtContext.getSerialRunningMaxSkew(),
            outputSize);
    }
    
    /**
     * Returns the block size for processing at the input level.
     *
     * @return Processing block size.
     */
    @Override
    public int getFixedChunkLength() {
        return fork.getInputSize();
    }
    
    /**
     * Returns the overall latency in samples, including delays from sub-processing steps.
     *
     * @return Latency in samples.
     */
    @Override
    public int getLatency() {
        // Input-side latency is stretched by the time scale. For example, 1000 samples at time
        // scale 2 count as 2000. The synthesis latency and the locked delay are then added on the
        // output side.
        int result = (int)((fork.getLatency() + dish.getLatency()) * specs.getTimeScale() + .5f);
        result += cups[0].getLatency();
        result += (int)(cups[0].getBlockSize() / 2f * (specs.getTimeScale() - 1) + .5f);
        if (lockedDelayer != null) {
            result += lockedDelayer.getDelay();
        }
        return result;
    }
    
    /**
     * Returns the internal analysis latency in samples.
     *
     * @return Analysis latency in samples.
     */
    @Override
    public int getAnalysisLatency() {
        int result = 0;
        // Only an owned fork and dish count toward analysis latency. A pair supplied through
        // setForkAndDish is not included here.
        if (ownForkAndDish) {
            result += fork.getLatency();
            result += dish.getLatency();
        }
        result += spoons[0].getAnalysisLatency();
        return result;
    }
    
    /**
     * Returns the total number of scales used for analysis.
     *
     * @return Number of scales.
     */
    @Override
    public int getNbScales() {
        return specs.getNbScales();
    }
    
    /**
     * Returns the total number of resolutions used for analysis, per scale.
     *
     * @return Number of resolutions per scale.
     */
    @Override
    public int getNbResolutions() {
        return 1;
    }
    
    /**
     * Returns the number of frequency bins per scale for the specified layer.
     *
     * @param layer The layer index.
     * @return Number of frequency bins.
     */
    @Override
    public int getNbBins(final int layer) {
        return getNbBins();
    }
    
    /**
     * Returns the base number of frequency bins.
     *
     * @return Number of frequency bins.
     */
    @Override
    public int getNbBins() {
        // Bins of a real FFT of the base resolution. For example, 4096 gives 2049.
        return specs.getBaseResolution() / 2 + 1;
    }
    
    /**
     * Returns the effective analysis resolution for the specified layer.
     *
     * @param layer The layer index.
     * @return Analysis resolution.
     */
    @Override
    public int getEffectiveResolution(final int layer) {
        return (int)(specs.getSharpInfo().layerInfo[layer].getAnalysisResolution() + .5f);
    }
    
    /**
     * Returns the number of hops (chunks) available at a given scale.
     *
     * @param scale The scale index.
     * @return Number of hops.
     */
    @Override
    public int getNumHops(final int scale) {
        return 1;
    }
    
    /**
     * Returns the hop size of the input.
     *
     * @return Hop size.
     */
    @Override
    public int getInputHopSize() {
        return specs.getSharpInfo().hopSize;
    }
    
    /**
     * Returns the distance between frames for the given resolution.
     *
     * @param res The resolution index.
     * @return Hop size.
     */
    @Override
    public int getDistanceBetweenFrames(final int res) {
        return specs.getSharpInfo().hopSize;
    }
    
    /**
     * Prepares buffers and state variables for processing.
     *
     * @param info Processing information.
     */
    @Override
    public void beginProcessing(final IProcessingInfo info) {
        // This is a single-channel wrapper, refilled with each input chunk.
        mChan = new float[1][];
        final int blockSize = specs.getLockedSharpInfo().blockSize;
        // For example, a locked block size of 4096 gives 2049 bins. Without unlocked mode,
        // anti-leakage covers all of them.
        nbBins = blockSize / 2 + 1;
        rlmaxBin = nbBins;
        if (specs.isUnlockedMode()) {
            final int [][] aRes = specs.getAdaptiveResolutions();
            // rlmaxBin is derived from the last entry of the last adaptive-resolution row. The
            // loop counts the leading entries of the last locked row that are at least that
            // resolution, and the split frequency just before them sets the bound. For example,
            // blockSize 4096, split frequency 1000 Hz and 44100 Hz give (int)(92.88) + 1 = 93. A
            // count of zero gives frequency 0 and a bound of 1.
            final int minNoiseRes = aRes[aRes.length - 1][aRes[aRes.length - 1].length - 1];
            int maxLockedIndex = 0;
            while (aRes[aRes.length - specs.getNbUnLockedScales() - 1][maxLockedIndex]
                >= minNoiseRes) {
                maxLockedIndex++;
            }
            final float[] splitFreqs = specs.getSplitFreqs();
            final float splitFreq = maxLockedIndex == 0 ? 0f : splitFreqs[maxLockedIndex - 1];
            rlmaxBin = (int)(blockSize * splitFreq / info.getSampleRate()) + 1;
        }
        spectrums = new Cmplx[nbLockedScales][];
        if (antiLeakage || requiresSource) {
            orgSpectrums = new Cmplx[nbLockedScales][];
            delayed = new float[fork.getInputSize()];
            sourcePhi = Cmplx.newArray(nbBins);
        } else if (specs.isUnlockedMode()) {
            delayed = new float[fork.getInputSize()];
        }
        if (ownForkAndDish) {
            fork.init();
            dish.init();
        }
        for (final Spoon spoon : spoons) {
            spoon.init();
        }
        for (final Spoon spoon : orgSpoons) {
            if (spoon != null) {
                spoon.init();
            }
        }
        if (cups != null) {
            assert specs.isIncludeSynthesis();
            for (final Cup cup : cups) {
                cup.init();
            }
        }
        if (specs.isUnlockedMode()) {
            noiseAnalyzer.init();
            noiseSynthesizer.init();
            if (antiLeakage || requiresSource) {
                orgNoiseAnalyzer.init();
            }
        }
        // A separate output buffer is needed when time scaling changes the output hop from the
        // input length.
        if (specs.getTimeScale() != 1f && specs.isIncludeSynthesis()) {
            output = new float[cups[0].getHopSize()];
        }
    }
    
    /**
     * Processes a new chunk of audio through the pipeline, applying spectral modifications
     * and returning the processed audio.
     *
     * @param input The audio input chunk.
     * @param processor The spectrum processor handling frequency-domain modifications.
     * @return Processed audio chunk.
     */
    @Override
    public float[] process(final float[] input, final ISpectrumProcessor processor) {
        mChan[0] = input;
        fork.process(mChan);
        
        // Push, then sync, then pop with the same clock. Popping before all threads have pushed
        // would read an incomplete chunk.
        if (antiLeakage || requiresSource) {
            final long delayerClock = delayerSerialSection.getClock();
            orgDelayer.push(input, delayerClock);
            delayerSerialSection.sync();
            orgDelayer.pop(delayed, delayerClock);
        }

        // delayed carries no source when neither anti-leakage nor source is enabled. In that case no source
        // spoons exist to read it.
        analyze(0, delayed);
        process(processor, scales);
        return synthesize(input, noiseSpectrums, noiseReady);
    }
    
    /**
     * Analyzes an audio chunk and applies Fourier analysis using the specified {@link Dish}.
     *
     * @param chan Channel index.
     * @param delayedSource The delayed source signal for anti-leakage handling.
     * @return Frequency-domain representation of the input signal.
     */
    public Cmplx[][] analyze(final int chan, final float[] delayedSource) {
        final float[][] layers = fork.getOutputs(chan);
        final float[][] scales = dish.process(layers);
        return analyze(scales, delayedSource);
    }
    
    /**
     * Analyzes pre-processed scales using Spoon objects.
     * For more information, see {@link #analyze(int, float[])}.
     *
     * @param scales The scale representations to analyze.
     * @param delayedSource The delayed source signal.
     * @return Frequency-domain representation of the input signal.
     */
    public Cmplx[][] analyze(final float[][] scales, final float[] delayedSource) {
        // Kept to feed the unlocked residual band later on
        this.scales = scales;
        
        // Start analyzing with Spoon objects
        for (int scale = 0; scale < nbLockedScales; scale++) {
            spoons[scale].preProcess(scales[scale], spoonSerialSection.getClock());
        }
        if (antiLeakage || requiresSource) {
            for (int scale = 0; scale < nbLockedScales; scale++) {
                if (orgSpoons[scale] != null) {
                    orgSpoons[scale].preProcess(delayedSource, spoonSerialSection.getClock());
                }
            }
        }
        // Clock of this chunk, passed on to the spectrum processor
        clock = spoonSerialSection.getClock();
        // Wait for all audio threads to reach a common time location.
        spoonSerialSection.sync();
        // Results are collected only after the sync, once every spoon has finished its
        // pre-processing.
        if (antiLeakage || requiresSource) {
            for (int scale = 0; scale < nbLockedScales; scale++) {
                if (orgSpoons[scale] != null) {
                    orgSpectrums[scale] = orgSpoons[scale].postProcess();
                }
            }
        }
        for (int scale = 0; scale < nbLockedScales; scale++) {
            spectrums[scale] = spoons[scale].postProcess();
        }
        
        if (antiLeakage) {
            for (int r = 1; r < nbLockedScales; r++) {
                final Cmplx[] orgSpectrum = orgSpectrums[r];
                final Cmplx[] spectrum = spectrums[r];
                // Scale 0 is skipped: its source spoon exists only when requiresSource is set, so
                // orgSpectrums[0] can be null here. On the last locked scale only bins below
                // rlmaxBin are limited, and the others use the whole spectrum.
                final int maxBin = (r == nbLockedScales - 1) ? rlmaxBin : spectrum.length;
                for (int i = 0; i < maxBin; i++) {
                    final float sigMag = spectrum[i].magApprox();
                    final float srcMag = orgSpectrum[i].magApprox();
                    // The signal magnitude is only ever pulled down to the source, never raised.
                    // The division runs only when sigMag exceeds srcMag. For example, sigMag 2 and
                    // srcMag 0.5 give a factor of 0.25 and a resulting magnitude of 0.5.
                    if (srcMag < sigMag) {
                        spectrum[i].mul(srcMag / sigMag);
                    }
                }
            }
            // After limiting, every locked scale keeps its own magnitude but takes the phase of
            // the sum across all locked scales.
            fillAveragedPhases(spectrums);
            lockPhases(spectrums);
        }
        return spectrums;
    }
    
    /**
     * Processes the analyzed spectrums (and optionally the delayed source) using a {@link ISpectrumProcessor}.
     *
     * @param processor The processor to apply.
     * @param scales The time-domain scales, used for the unlocked residual band.
     */
    private void process(final ISpectrumProcessor processor, final float[][] scales) {
        // With requiresSource set, source spoons exist on every scale, so orgSpectrums is fully
        // populated.
        final Cmplx[][] sources = requiresSource ? orgSpectrums : spectrums;
        for (int layer = 0; layer < spectrums.length; layer++) {
            processor.process(0, layer, sources[layer], spectrums[layer], 0, clock);
        }
        
        noiseSpectrums = null;
        noiseReady = false;
        if (specs.isUnlockedMode()) {
            final int noiseScaleIndex = specs.getNbLockedScales();
            final int nbNoiseScales = specs.getNbUnLockedScales();
            final float[][] noise = new float[nbNoiseScales * 2][];
            for (int i = 0; i < nbNoiseScales; i++) {
                // The unlocked scales go into the first half in reverse order, so the last scale
                // lands at index 0. The second half holds the delayed source once per unlocked
                // scale, matching the nLayers * 2 channels of the divider.
                noise[nbNoiseScales - 1 - i] = scales[noiseScaleIndex + i];
            }
            // This scales the delayed buffer in place by the same factor given to the Fork. The
            // locked source spoons have already read it in analyze, and process() refills it from
            // orgDelayer on the next chunk.
            for (int i = 0; i < delayed.length; i++) {
                delayed[i] *= NOISE_AMPLIFICATION;
            }
            for (int i = 0; i < nbNoiseScales; i++) {
                noise[nbNoiseScales + i] = delayed;
            }
            // A full residual block is ready only on some chunks. On the others pass() is called
            // instead, so each analyzer is still invoked exactly once per chunk.
            noiseReady = noiseDivider.push(noise, noiseBlockIn);
            if (noiseReady) {
                float[][] noiseSignal = new float[nbNoiseScales][];
                float[][] noiseOrg = new float[nbNoiseScales][];
                for (int i = 0; i < nbNoiseScales; i++) {
                    noiseSignal[i] = noiseBlockIn[i];
                    noiseOrg[i] = noiseBlockIn[nbNoiseScales + i];
                }
                // The clock is taken before the analysis call, so it refers to this block.
                final long noiseClock = noiseAnalyzer.getClock();
                noiseSpectrums = noiseAnalyzer.analyze(noiseSignal);
                Cmplx[][][] orgNoiseSpectrums = null;
                if (antiLeakage || requiresSource) {
                    orgNoiseSpectrums = orgNoiseAnalyzer.analyze(noiseOrg);
                    assert noiseSpectrums.length == orgNoiseSpectrums.length;
                    for (int r = 0; r < noiseSpectrums.length; r++) {
                        assert noiseSpectrums[r].length == orgNoiseSpectrums[r].length;
                        for (int k = 0; k < noiseSpectrums[r].length; k++) {
                            final Cmplx[] orgSpectrum = orgNoiseSpectrums[r][k];
                            final Cmplx[] spectrum = noiseSpectrums[r][k];
                            for (int i = 0; i < spectrum.length; i++) {
                                final float sigMag = spectrum[i].magApprox();
                                final float srcMag = orgSpectrum[i].magApprox();
                                if (srcMag < sigMag) {
                                    spectrum[i].mul(srcMag / sigMag);
                                }
                            }
                        }
                    }
                }
                for (int r = 0; r < noiseSpectrums.length; r++) {
                    final Cmplx[][] frames = noiseSpectrums[r];
                    // orgNoiseSpectrums is non-null here whenever requiresSource is set, because
                    // the condition above also covers requiresSource.
                    final Cmplx[][] nsources = requiresSource ? orgNoiseSpectrums[r] : noiseSpectrums[r];
                    final int numHops = noiseAnalyzer.getNumHops(r);
                    assert frames.length == numHops && nsources.length == numHops;
                    for (int k = 0; k < frames.length; k++) {
                        // Residual frames are reported as scale r + 1, leaving scale 0 to the
                        // locked spectra. Each frame gets its own clock. For example, noiseClock
                        // 10 with 4 hops gives clocks 40 to 43.
                        processor.process(r + 1, 0, nsources[k], frames[k], 0, noiseClock * numHops + k);
                    }
                }
            } else {
                noiseAnalyzer.pass();
                if (antiLeakage || requiresSource) {
                    orgNoiseAnalyzer.pass();
                }
            }
        }
    }

    /**
     * Synthesizes deferred scale outputs into final audio.
     *
     * @param input Input chunk, reused as output buffer when the engine has no own output buffer.
     * @return Synthesized audio output.
     */
    private float[] synthesize(final float[] input, final Cmplx[][][] noiseSpectrums, final boolean noiseReady) {
        // When the engine has no output buffer of its own, the caller's input array is zeroed and
        // overwritten with the result.
        final float[] output = this.output == null ? input : this.output;
        // The cups add into the output, so it must start at zero.
        Arrays.fill(output, 0);
        final long cupClock = cupSerialSection.getClock();
        for (int scale = 0; scale < nbLockedScales; scale++) {
            cups[scale].preProcessAdd(spectrums[scale], cupClock);
        }
        cupSerialSection.sync();
        for (int scale = 0; scale < nbLockedScales; scale++) {
            cups[scale].postProcessAdd(output, cupClock);
        }
        if (specs.isUnlockedMode()) {
            final long lockedClock = lockedSerialSection.getClock();
            // Push, sync and pop use the same clock so that every thread sees the delayed chunk
            // matching this call.
            lockedDelayer.push(output, lockedClock);
            lockedSerialSection.sync();
            lockedDelayer.pop(output, lockedClock);
            // The synthesizer is called on every chunk, with pass() when no residual block was
            // analyzed.
            if (noiseReady) {
                noiseSynthesizer.synthesize(noiseSpectrums, noiseBlockOut);
            } else {
                noiseSynthesizer.pass();
            }
            noiseDivider.pop(noiseBlockOut, noiseOutput);
            assert output.length == noiseOutput.length;
            // The post-locked processor sees both signals before they are summed.
            if (specs.getPostLockedProcessor() != null) {
                specs.getPostLockedProcessor().postProcess(output, noiseOutput);
            }
            for (int i = 0; i < noiseOutput.length; i++) {
                output[i] += noiseOutput[i];
            }
            return output;
        }
        return output;
    }

    /**
     * Computes the summed and averaged phase information, to be later reimposed onto the spectrums output
     * by scales.
     */
    private void fillAveragedPhases(final Cmplx[][] spectrums) {
        final Cmplx[] spectrum = spectrums[0];
        // All spectra are assumed to hold at least nbBins entries, which come from the locked
        // block size.
        for (int i = 0; i < nbBins; i++) {
            sourcePhi[i].set(spectrum[i]);
        }
        for (int scale = 1; scale < nbLockedScales; scale++) {
            final Cmplx[] otherSpectrum = spectrums[scale];
            for (int i = 0; i < nbBins; i++) {
                sourcePhi[i].add(otherSpectrum[i]);
            }
        }
        for (int i = 0; i < nbBins; i++) {
            final float mag = sourcePhi[i].magApprox();
            // A bin whose summed phasors cancel out keeps its unnormalized sum rather than being
            // divided by a near-zero magnitude.
            if (mag > Float.MIN_NORMAL) {
                sourcePhi[i].mul(1f / mag);
            }
        }
    }

    /**
     * Reimposes the averaged phases onto the spectrums before they're sent out to
     * be modified.
     */
    private void lockPhases(final Cmplx[][] spectrums) {
        for (final Cmplx[] spectrum : spectrums) {
            for (int bin = 0; bin < nbBins; bin++) {
                // The magnitude must be read before set() overwrites the bin with the averaged
                // phase.
                final float mag = spectrum[bin].magApprox();
                spectrum[bin].set(sourcePhi[bin]);
                spectrum[bin].mul(mag);
            }
        }
    }
    
    /**
     * Releases the resources used for processing.
     */
    @Override
    public void stopProcessing() {
        noiseSpectrums = null;
        scales = null;
        mChan = null;
        // The fork and dish are released whether or not they are owned.
        fork = null;
        dish = null;
        spoons = null;
        orgSpoons = null;
        orgDelayer = null;
        lockedDelayer = null;
        noiseDivider = null;
        noiseAnalyzer = null;
        orgNoiseAnalyzer = null;
        noiseSynthesizer = null;
        noiseOutput = null;
        delayed = null;
        cups = null;
        mChan = null;
        spectrums = null;
        orgSpectrums = null;
        sourcePhi = null;
        specs = null;
        output = null;
    }
    
    /**
     * Creates the serial sections used by this engine and its parts.
     *
     * @param factory Factory for creating serial sections.
     */
    @Override
    public void createSerialSections(final ISerialSectionFactory factory) {
        if (ownForkAndDish) {
            fork.createSerialSections(factory);
            dish.createSerialSections(factory);
        }
        // These sections carry no user data, unlike the delayer sections below.
        spoonSerialSection = factory.createSerialSection(SPOON_SERIAL_SECTION_NAME, null);
        cupSerialSection = factory.createSerialSection(CUP_SERIAL_SECTION_NAME, null);
        for (final Spoon spoon : spoons) {
            spoon.createSerialSections(factory);
        }
        for (final Spoon spoon : orgSpoons) {
            if (spoon != null) {
                spoon.createSerialSections(factory);
            }
        }
        if (cups != null) {
            assert specs.isIncludeSynthesis();
            for (final Cup cup : cups) {
                cup.createSerialSections(factory);
            }
        }
        if (antiLeakage || requiresSource) {
            // The delay buffer must exist before its section is created, because it becomes the
            // section's user data.
            setupOrgDelayer(factory.getMtContext());
            delayerSerialSection = factory.createSerialSection(DELAYER_SERIAL_SECTION_NAME, orgDelayer);
        }
        if (specs.isUnlockedMode()) {
            // This reads cups[0], the divider and the synthesizer, so unlocked mode requires
            // synthesis and a prior startProcessing.
            setupLockDelayer(factory.getMtContext());
            noiseDivider.createSerialSections(factory);
            noiseAnalyzer.createSerialSections(factory);
            noiseSynthesizer.createSerialSections(factory);
            lockedSerialSection = factory.createSerialSection(LOCK_SERIAL_SECTION_NAME, lockedDelayer);
            if (antiLeakage || requiresSource) {
                orgNoiseAnalyzer.createSerialSections(factory);
            }
        }
    }
    
    /**
     * Sets the serial sections from a pool of already created ones.
     *
     * @param pool Pool of already created serial sections.
     */
    @Override
    public void setSerialSections(final ISerialSectionPool pool) {
        if (ownForkAndDish) {
            fork.setSerialSections(pool);
            dish.setSerialSections(pool);
        }
        spoonSerialSection = pool.getSerialSection(SPOON_SERIAL_SECTION_NAME);
        cupSerialSection = pool.getSerialSection(CUP_SERIAL_SECTION_NAME);
        for (final Spoon spoon : spoons) {
            spoon.setSerialSections(pool);
        }
        for (final Spoon spoon : orgSpoons) {
            if (spoon != null) {
                spoon.setSerialSections(pool);
            }
        }
        if (cups != null) {
            for (final Cup cup : cups) {
                cup.setSerialSections(pool);
            }
        }
        if (antiLeakage || requiresSource) {
            delayerSerialSection = pool.getSerialSection(DELAYER_SERIAL_SECTION_NAME);
            // The shared delay buffer is taken from the section's user data instead of being
            // created again.
            orgDelayer = (ConcurrentDelayBuffer)delayerSerialSection.getUserData();
        }
        if (specs.isUnlockedMode()) {
            noiseDivider.setSerialSections(pool);
            noiseAnalyzer.setSerialSections(pool);
            noiseSynthesizer.setSerialSections(pool);
            lockedSerialSection = pool.getSerialSection(LOCK_SERIAL_SECTION_NAME);
            // The shared locked delay buffer is taken from the section's user data in the same
            // way.
            lockedDelayer = (ConcurrentDelayBuffer)lockedSerialSection.getUserData();
            if (antiLeakage || requiresSource) {
                orgNoiseAnalyzer.setSerialSections(pool);
            }
        }
    }
}
