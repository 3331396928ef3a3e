/*
 * Runs a phase-locked, multi-scale spectral analysis and resynthesis of one audio channel, with an
 * optional unlocked noise branch. Each process call sends a fixed-size chunk through fork and dish
 * to get per-scale signals, and spoons turn the locked scales into spectra. These spectra can be
 * clamped against the delayed original and phase-locked to a shared average, then go to the
 * spectrum processor, and the cups' resynthesis is summed into the output. In unlocked mode the
 * remaining scales and the amplified delayed original are grouped into larger blocks, run through
 * pyramid analysis and synthesis, and mixed with the locked output once it is delayed to match.
 * startProcessing must come before serial-section setup and beginProcessing, and both must come
 * before process.
 */
package ch.tachyon.sonics.effect.base.adaptive;

import ch.tachyon.sonics.effect.base.fourier.FourierSpec;
import ch.tachyon.sonics.effect.base.fourier.IFourierEngine;
import ch.tachyon.sonics.effect.base.fourier.ISpectrumProcessor;
import ch.tachyon.sonics.effect.base.pyramid.PyramidAnalyzer;
import ch.tachyon.sonics.effect.base.pyramid.PyramidSynthesizer;
import ch.tachyon.sonics.effect.utils.ConcurrentDelayBuffer;
import ch.tachyon.sonics.effect.utils.ConcurrentDivider;
import ch.tachyon.tunnel.plugin.IProcessingInfo;
import ch.tachyon.tunnel.plugin.opt.thread.IMtContext;
import ch.tachyon.tunnel.plugin.opt.thread.ISerialSection;
import ch.tachyon.tunnel.plugin.opt.thread.ISerialSectionFactory;
import ch.tachyon.tunnel.plugin.opt.thread.ISerialSectionPool;

import java.util.Arrays;

import org.welrano.common.audio.AudioMath;
import org.welrano.common.math.Cmplx;

public class LockedAdaptiveFourierEngine implements IFourierEngine {
    /**
     * Gain applied in place to the delayed original before it feeds the noise branch; the same
     * value is also passed to the fork.
     */
    private final static float NOISE_AMPLIFICATION = 1.5f;
    private final static String SPOON_SERIAL_SECTION_NAME = LockedAdaptiveFourierEngine.class.getName() + " spoon"; //$NON-NLS-1$
    private final static String CUP_SERIAL_SECTION_NAME = LockedAdaptiveFourierEngine.class.getName() + " cup"; //$NON-NLS-1$
    private final static String DELAYER_SERIAL_SECTION_NAME = LockedAdaptiveFourierEngine.class.getName() + " delayer"; //$NON-NLS-1$
    private final static String LOCK_SERIAL_SECTION_NAME = LockedAdaptiveFourierEngine.class.getName() + " lock"; //$NON-NLS-1$
    private FourierSpec specs;
    private boolean antiLeakage = false;
    private boolean requiresSource = false;
    /**
     * Number of locked scales, each with its own spoon and cup, and optionally an original spoon;
     * set in startProcessing.
     */
    private int nbLockedScales;
    /**
     * Bins in one locked spectrum, blockSize / 2 + 1; fillAveragedPhases and lockPhases walk this
     * many bins in every scale, so each spectrum must have at least this length.
     */
    private int nbBins;
    /**
     * Upper bin bound for anti-leakage on the last locked scale; it equals nbBins unless unlocked
     * mode computes a lower split bin.
     */
    private int rlmaxBin;
    // work variables.
    private float[][] mChan;
    private Fork fork;
    private Dish dish;
    private Spoon[] spoons;
    private ConcurrentDelayBuffer orgDelayer;
    private ConcurrentDelayBuffer lockedDelayer;
    private Spoon[] orgSpoons;
    private Cup[] cups;
    private PyramidAnalyzer noiseAnalyzer;
    private ConcurrentDivider noiseDivider;
    private PyramidSynthesizer noiseSynthesizer;
    /**
     * Per-scale spectra returned by the spoons in the current process call, then modified in
     * place.
     */
    private Cmplx[][] spectrums;
    private Cmplx[][] orgSpectrums;
    /**
     * One unit phasor per bin, rebuilt on each anti-leakage frame from the sum over all locked
     * scales.
     */
    private Cmplx[] sourcePhi;
    /**
     * The original input delayed by the fork and dish latency; in unlocked mode it is also scaled
     * in place by the noise gain.
     */
    private float[] delayed;
    /**
     * Separate output buffer of cup hop size, allocated only when time scaling changes the chunk
     * length; otherwise process writes into the caller's input array.
     */
    private float[] output;
    /**
     * Divider output holding signal rows first and original rows second, each a full noise input
     * block.
     */
    private float[][] noiseBlockIn;
    private float[] noiseBlockOut;
    private float[] noiseOutput;
    private PyramidAnalyzer orgNoiseAnalyzer;
    // serial sections.
    private ISerialSection spoonSerialSection;
    private ISerialSection cupSerialSection;
    private ISerialSection delayerSerialSection;
    private ISerialSection lockedSerialSection;

    public LockedAdaptiveFourierEngine() {
    }

    public void setSpecs(FourierSpec specs) {
        this.specs = specs;
        this.antiLeakage = specs.getAntiLeakage();
        this.requiresSource = specs.getRequiresSource();
    }

    @Override
    public void startProcessing(IProcessingInfo info) {
        SharpInfo sharpInfoIn = specs.getLockedSharpInfo();
        SharpInfo sharpInfoSplit = specs.getLockedSharpInfoSplit();
        SharpInfo sharpInfoOut = specs.getLockedSharpInfoOut();
        nbLockedScales = specs.getNbLockedScales();
        // The fork's input size sets the fixed chunk length for the whole engine, and also sizes
        // the delayers and noise chunks below.
        fork = new Fork(1, sharpInfoSplit, false, specs.getNoiseMode(), NOISE_AMPLIFICATION);
        dish = new Dish(specs.getAdaptiveResolutions(), specs.getSplitFreqs(), specs.getNoiseSplitFreqs(), fork.getInputSize(), 512, info.getSampleRate());
        spoons = new Spoon[nbLockedScales];
        orgSpoons = new Spoon[nbLockedScales];
        cups = new Cup[nbLockedScales];
        for (int i = 0; i < nbLockedScales; i++) {
            spoons[i] = new Spoon(sharpInfoIn, i);
            // Precedence makes this (antiLeakage && i > 0) || requiresSource; anti-leakage clamps
            // only scales from 1 up, so scale 0 needs an original spoon only when the processor
            // asks for sources.
            if (antiLeakage && i > 0 || requiresSource) {
                orgSpoons[i] = new Spoon("org", sharpInfoIn, i); //$NON-NLS-1$
            }
            cups[i] = new Cup(sharpInfoOut, i, specs.getPostFftProcessor());
        }
        if (specs.isUnlockedMode()) {
            int inChunkSize = fork.getInputSize();
            // Output chunk length after time scaling, rounded to nearest; e.g. 256 input samples
            // at timeScale 1.5 give 384.
            int outChunkSize = (int) (inChunkSize * specs.getTimeScale() + 0.5f);
            // Noise overlap is twice the rounded spec overlap.
            int inOverlap = (int) (specs.getOverlap() + 0.5f) * 2;
            // With overlap 4 and timeScale 1.5, 4 / 1.5 + 0.5 truncates to 3, so outOverlap is 6,
            // while inOverlap is 8.
            int outOverlap = (int) (specs.getOverlap() / specs.getTimeScale() + 0.5f) * 2;
            int baseBlockSize = AudioMath.getCeilingPowerOf2(specs.getUnlockedResolutions()[0]);
            // Noise hop sizes come from the largest unlocked block size over each overlap; e.g.
            // 4096 / 8 = 512 in and 4096 / 6 = 682 out.
            int noiseInChunkSize = baseBlockSize / inOverlap;
            int noiseOutChunkSize = baseBlockSize / outOverlap;
            // How many engine chunks make one noise chunk; with 512 and 256 this is 2, so the
            // noise analyzer runs on every second process call.
            int division = noiseInChunkSize / inChunkSize;
            int nLayers = specs.getNbUnLockedScales();
            // The divider carries nLayers signal channels plus nLayers copies of the original,
            // matching the noise array assembled in process.
            noiseDivider = new ConcurrentDivider(inChunkSize, outChunkSize, division, nLayers * 2);
            noiseAnalyzer = new PyramidAnalyzer(specs.getUnlockedResolutions(), noiseInChunkSize, inOverlap, specs.getAnalysisWindow());
            noiseSynthesizer = new PyramidSynthesizer(specs.getUnlockedResolutions(), noiseOutChunkSize, outOverlap, specs.getModifiedWindow(), specs.getSynthesisWindow(), specs.getPostFftProcessor(),
                    specs.getSynthesisShrink(), specs.getEnergyCorrection(), specs.getTimeScale());
            noiseAnalyzer.setClockDiv(division);
            noiseSynthesizer.setClockDiv(division);
            noiseOutput = new float[outChunkSize];
            noiseBlockIn = new float[nLayers * 2][noiseInChunkSize];
            noiseBlockOut = new float[noiseOutChunkSize];
            if (antiLeakage || requiresSource) {
                orgNoiseAnalyzer = new PyramidAnalyzer("orgNoise", specs.getUnlockedResolutions(), noiseInChunkSize, inOverlap, specs.getAnalysisWindow()); //$NON-NLS-1$
                orgNoiseAnalyzer.setClockDiv(division);
            }
        }
    }

    private void setupOrgDelayer(IMtContext mtContext) {
        // The original must be delayed by the same latency the locked scales gain in fork and
        // dish, so spoon inputs and org spoon inputs line up in time.
        int delayAmount = fork.getLatency() + dish.getLatency();
        int inputSize = fork.getInputSize();
        // Capacity adds one chunk per step of the maximum serial running skew, so threads that run
        // ahead can push before slower ones pop.
        orgDelayer = new ConcurrentDelayBuffer(delayAmount, delayAmount + inputSize * mtContext.getSerialRunningMaxSkew(), inputSize);
    }

    private void setupLockDelayer(IMtContext mtContext) {
        int outputSize = cups[0].getHopSize(); // Takes into account time stretching.
        int lockLatency = cups[0].getLatency();
        // Latency of the noise path, compared with the locked path so that the shorter one can be
        // delayed.
        int unlockLatency = noiseDivider.getLatency() + noiseSynthesizer.getLatency();
        // Time stretching moves the block centre; e.g. blockSize 2048 at timeScale 2.0 adds 1024
        // samples, and timeScale 1.0 adds nothing.
        lockLatency += (int) (cups[0].getBlockSize() / 2.0f * (specs.getTimeScale() - 1.0f) + 0.5f);
        unlockLatency += (int) (noiseSynthesizer.getBaseBlockSize() / 2.0f * (specs.getTimeScale() - 1.0f) + 0.5f);
        // The locked output is delayed by the difference, so this assumes the noise path latency
        // is at least the locked one.
        int delayAmount = unlockLatency - lockLatency;
        lockedDelayer = new ConcurrentDelayBuffer(delayAmount, delayAmount + outputSize * mtContext.getSerialRunningMaxSkew(), outputSize);
    }

    @Override
    public int getFixedChunkLength() {
        return fork.getInputSize();
    }

    @Override
    public int getLatency() {
        // Input-side latency is scaled into output samples; e.g. 1000 samples at timeScale 2.0
        // become 2000, plus the cup latency.
        int result = (int) ((fork.getLatency() + dish.getLatency()) * specs.getTimeScale() + 0.5f) + cups[0].getLatency();
        result += (int) (cups[0].getBlockSize() / 2.0f * (specs.getTimeScale() - 1.0f) + 0.5f);
        // lockedDelayer exists only after serial-section setup in unlocked mode, so the reported
        // latency grows once that has run.
        if (lockedDelayer != null) {
            result += lockedDelayer.getDelay();
        }
        return result;
    }

    @Override
    public int getNbScales() {
        return specs.getNbScales();
    }

    @Override
    public int getNbResolutions() {
        return 1;
    }

    @Override
    public int getNbBins(int layer) {
        // Every layer shares the locked bin count, so the layer index is ignored.
        return getNbBins();
    }

    @Override
    public int getNbBins() {
        // The bin count of the locked block size, as the anti-leakage and phase code use.
        return specs.getLockedSharpInfo().blockSize / 2 + 1;
    }

    @Override
    public int getEffectiveResolution(int layer) {
        return (int) (specs.getSharpInfo().layerInfo[layer].getAnalysisResolution() + 0.5f);
    }

    @Override
    public int getNumHops(int scale) {
        // Each scale produces exactly one locked frame per process call.
        return 1;
    }

    @Override
    public int getInputHopSize() {
        return specs.getSharpInfo().hopSize;
    }

    @Override
    public int getDistanceBetweenFrames(int res) {
        return specs.getSharpInfo().hopSize;
    }

    @Override
    public void beginProcessing(IProcessingInfo info) {
        mChan = new float[1][];
        // Special case for bins couting of noisy, unlocked frequencies.
        int blockSize = specs.getLockedSharpInfo().blockSize;
        nbBins = blockSize / 2 + 1;
        rlmaxBin = nbBins;
        if (specs.isUnlockedMode()) {
            int[][] aRes = specs.getAdaptiveResolutions();
            // Smallest noise resolution, taken as the last entry of the last resolution row.
            int minNoiseRes = aRes[aRes.length - 1][aRes[aRes.length - 1].length - 1];
            int maxLockedIndex = 0;
            // Counts the leading entries of the row just before the unlocked rows that are at
            // least minNoiseRes; e.g. {4096, 2048, 1024, 512} with minNoiseRes 1024 stops at 3.
            // The loop has no bound check, so the row must contain a smaller entry.
            while (aRes[(aRes.length - specs.getNbUnLockedScales() - 1)][maxLockedIndex] >= minNoiseRes) {
                maxLockedIndex++;
            }
            float[] sf = specs.getSplitFreqs();
            float splitFreq = maxLockedIndex == 0 ? 0.0f : sf[maxLockedIndex - 1];
            // Converts the split frequency into a bin; e.g. blockSize 4096, split 3000 Hz at 48000
            // Hz gives 256, plus 1 is 257.
            rlmaxBin = (int) (blockSize * splitFreq / info.getSampleRate()) + 1;
        }
        spectrums = new Cmplx[nbLockedScales][];
        if (antiLeakage || requiresSource) {
            orgSpectrums = new Cmplx[nbLockedScales][];
            sourcePhi = Cmplx.newArray(nbBins);
        }
        if (antiLeakage || requiresSource || specs.isUnlockedMode()) {
            // Needed whenever an original or a noise input is built from the delayed signal.
            delayed = new float[fork.getInputSize()];
        }
        fork.init();
        dish.init();
        for (Spoon spoon : spoons) {
            spoon.init();
        }
        for (Spoon spoon : orgSpoons) {
            if (spoon != null) {
                spoon.init();
            }
        }
        for (Cup cup : cups) {
            cup.init();
        }
        if (specs.isUnlockedMode()) {
            noiseAnalyzer.init();
            noiseSynthesizer.init();
            if (antiLeakage || requiresSource) {
                orgNoiseAnalyzer.init();
            }
        }
        if (specs.getTimeScale() != 1.0f) {
            // At timeScale 1.0 output stays null and process reuses the input array as its output.
            output = new float[cups[0].getHopSize()];
        }
    }

    @Override
    public float[] process(float[] input, ISpectrumProcessor processor) {
        // Wraps the input as a single-channel array for the fork without allocating on each call.
        mChan[0] = input;
        fork.process(mChan);
        float[][] layers = fork.getOutputs(0);
        float[][] scales = dish.process(layers);
        // Delay the original signal.
        if (antiLeakage || requiresSource) {
            // Read the clock before sync so push and pop use this call's slot; sync orders the
            // pushes of all threads before any pop.
            long delayerClock = delayerSerialSection.getClock();
            orgDelayer.push(input, delayerClock);
            delayerSerialSection.sync();
            orgDelayer.pop(delayed, delayerClock);
        }
        for (int scale = 0; scale < nbLockedScales; scale++) {
            // All spoons get the same clock from one serial section, so the sync below covers
            // every scale and every original spoon together.
            spoons[scale].preProcess(scales[scale], spoonSerialSection.getClock());
        }
        if (antiLeakage || requiresSource) {
            // Spoon original signal.
            for (int scale = 0; scale < nbLockedScales; scale++) {
                // Org spoon is not instantiated if prev scale
                // spectrum is not needed.
                if (orgSpoons[scale] != null) {
                    orgSpoons[scale].preProcess(delayed, spoonSerialSection.getClock());
                }
            }
        }
        // This clock also tags the processor calls for the locked spectra.
        long clock = spoonSerialSection.getClock();
        spoonSerialSection.sync();
        if (antiLeakage || requiresSource) {
            for (int scale = 0; scale < nbLockedScales; scale++) {
                // Org spoon is not instantiated if prev scale
                // spectrum is not needed.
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
                Cmplx[] orgSpectrum = orgSpectrums[r];
                Cmplx[] spectrum = spectrums[r];
                // On the last locked scale only bins below the split bin are clamped, leaving the
                // higher bins to the noise branch.
                int maxBin = r == nbLockedScales - 1 ? rlmaxBin : spectrum.length;
                for (int i = 0; i < maxBin; i++) {
                    float sigMag = spectrum[i].magApprox();
                    float srcMag = orgSpectrum[i].magApprox();
                    if (srcMag < sigMag) {
                        // Scales the bin down so its magnitude approaches the original's; e.g.
                        // sigMag 2 and srcMag 0.5 multiply it by 0.25. Bins that are already
                        // quieter are left as they are.
                        spectrum[i].mul(srcMag / sigMag);
                    }
                }
            }
            // Averaging must come after clamping so that the shared phase is built from the
            // clamped spectra.
            fillAveragedPhases(spectrums);
            lockPhases(spectrums);
        }
        for (int step = 0; step < processor.getNumSteps(); step++) {
            // With requiresSource the processor reads the original spectra but writes into the
            // engine spectra; otherwise source and target are the same array.
            Cmplx[][] sources = requiresSource ? orgSpectrums : spectrums;
            for (int layer = 0; layer < spectrums.length; layer++) {
                // Processors source is always 0 for this engine.
                processor.process(0, layer, sources[layer], spectrums[layer], 0, clock, step);
            }
            processor.afterStep(step, clock);
        }
        Cmplx[][][] noiseSpectrums = null;
        boolean noiseReady = false;
        if (specs.isUnlockedMode()) {
            int noiseScaleIndex = specs.getNbLockedScales();
            int nbNoiseScales = specs.getNbUnLockedScales();
            {
                float[][] noise = new float[nbNoiseScales * 2][];
                // Noise scales in reverse order, followed by the amplified delayed original.
                for (int i = 0; i < nbNoiseScales; i++) {
                    // Noise scales are stored in reverse order, so the last unlocked scale goes in
                    // row 0.
                    noise[(nbNoiseScales - 1) - i] = scales[noiseScaleIndex + i];
                }
                for (int i = 0; i < delayed.length; i++) {
                    // Scaling in place is fine here because the original spoons have already
                    // consumed this chunk of delayed.
                    delayed[i] *= NOISE_AMPLIFICATION;
                }
                for (int i = 0; i < nbNoiseScales; i++) {
                    // Every original row refers to the same delayed array, not to a copy.
                    noise[(nbNoiseScales) + i] = delayed;
                }
                {
                    // Returns true only when enough chunks have accumulated for a whole noise
                    // block; otherwise nothing is analyzed this call.
                    noiseReady = noiseDivider.push(noise, noiseBlockIn);
                    if (noiseReady) {
                        float[][] noiseSignal = new float[nbNoiseScales][];
                        float[][] noiseOrg = new float[nbNoiseScales][];
                        for (int i = 0; i < nbNoiseScales; i++) {
                            noiseSignal[i] = noiseBlockIn[i];
                            noiseOrg[i] = noiseBlockIn[nbNoiseScales + i];
                        }
                        long noiseClock = noiseAnalyzer.getClock();
                        noiseSpectrums = noiseAnalyzer.analyze(noiseSignal);
                        Cmplx[][][] orgNoiseSpectrums = null;
                        if (antiLeakage || requiresSource) {
                            orgNoiseSpectrums = orgNoiseAnalyzer.analyze(noiseOrg);
                            assert noiseSpectrums.length == orgNoiseSpectrums.length;
                            for (int r = 0; r < noiseSpectrums.length; r++) {
                                assert noiseSpectrums[r].length == orgNoiseSpectrums[r].length;
                                for (int k = 0; k < noiseSpectrums[r].length; k++) {
                                    Cmplx orgSpectrum[] = orgNoiseSpectrums[r][k];
                                    Cmplx spectrum[] = noiseSpectrums[r][k];
                                    for (int i = 0; i < spectrum.length; i++) {
                                        float sigMag = spectrum[i].magApprox();
                                        float srcMag = orgSpectrum[i].magApprox();
                                        if (srcMag < sigMag) {
                                            // Same magnitude clamp as the locked scales, applied
                                            // to every bin of every noise frame and resolution.
                                            spectrum[i].mul(srcMag / sigMag);
                                        }
                                    }
                                }
                            }
                        }
                        for (int step = 0; step < processor.getNumSteps(); step++) {
                            // Noise resolutions use sources starting at 1.
                            for (int r = 0; r < noiseSpectrums.length; r++) {
                                Cmplx[][] frames = noiseSpectrums[r];
                                Cmplx[][] nsources = requiresSource ? orgNoiseSpectrums[r] : noiseSpectrums[r];
                                int numHops = noiseAnalyzer.getNumHops(r);
                                assert frames.length == numHops && nsources.length == numHops;
                                for (int k = 0; k < frames.length; k++) {
                                    // Noise resolution r is reported as source r + 1, and the
                                    // frame clock counts individual hops, so noiseClock 5 with 4
                                    // hops gives clocks 20 to 23.
                                    processor.process(r + 1, 0, nsources[k], frames[k], 0, (noiseClock * numHops) + k, step);
                                }
                            }
                            processor.afterStep(step, noiseClock);
                        }
                    } else {
                        // Passing with nothing more than buffering is faster.
                        noiseAnalyzer.pass();
                        if (antiLeakage || requiresSource) {
                            orgNoiseAnalyzer.pass();
                        }
                    }
                }
            }
        }
        float[] output = this.output == null ? input : this.output;
        // Cups add into the buffer, so it must start at zero; when it is the input array, the
        // input is overwritten here.
        Arrays.fill(output, 0.0f);
        long cupClock = cupSerialSection.getClock();
        for (int scale = 0; scale < nbLockedScales; scale++) {
            cups[scale].preProcessAdd(spectrums[scale], cupClock);
        }
        // Every cup's preProcessAdd must finish before any postProcessAdd reads the accumulated
        // result.
        cupSerialSection.sync();
        for (int scale = 0; scale < nbLockedScales; scale++) {
            cups[scale].postProcessAdd(output, cupClock);
        }
        if (specs.isUnlockedMode()) {
            long lockedClock = lockedSerialSection.getClock();
            // Delays the locked output by the latency gap so it lines up with the noise output.
            lockedDelayer.push(output, lockedClock);
            lockedSerialSection.sync();
            lockedDelayer.pop(output, lockedClock);
            if (noiseReady) {
                noiseSynthesizer.synthesize(noiseSpectrums, noiseBlockOut);
            } else {
                noiseSynthesizer.pass();
            }
            // The divider spreads the synthesized noise block back over engine-sized output
            // chunks, so it is also called on calls with no new block.
            noiseDivider.pop(noiseBlockOut, noiseOutput);
            assert output.length == noiseOutput.length;
            if (specs.getPostLockedProcessor() != null) {
                // An optional hook sees the locked and noise outputs separately before they are
                // summed.
                specs.getPostLockedProcessor().postProcess(output, noiseOutput);
            }
            for (int i = 0; i < noiseOutput.length; i++) {
                output[i] += noiseOutput[i];
            }
            return output;
        } else {
            return output;
        }
    }

    private void fillAveragedPhases(Cmplx[][] spectrums) {
        // Averaging available phases, by first creating a fusion source.
        // Add first scale.
        {
            Cmplx[] spectrum = spectrums[0];
            // Copies scale 0 first so the sum does not depend on values left over from the
            // previous frame.
            for (int i = 0; i < nbBins; i++) {
                sourcePhi[i].set(spectrum[i]);
            }
        }
        // Add remaining scales.
        for (int scale = 1; scale < nbLockedScales; scale++) {
            Cmplx[] spectrum = spectrums[scale];
            for (int i = 0; i < nbBins; i++) {
                sourcePhi[i].add(spectrum[i]);
            }
        }
        // Normalized phases.
        for (int i = 0; i < nbBins; i++) {
            float mag = sourcePhi[i].magApprox();
            // Normalizes only sums above a tiny threshold; a zero or near-zero sum is kept, and
            // those bins end up near zero after locking.
            if (mag > 1.1754944e-38f) {
                sourcePhi[i].mul(1.0f / mag);
            }
        }
    }

    private void lockPhases(Cmplx[][] spectrums) {
        // Free dofs are immediately filled with the best currently
        // available, averaged phases.
        for (Cmplx[] spectrum : spectrums) {
            for (int i = 0; i < nbBins; i++) {
                float mag = spectrum[i].magApprox();
                // Keeps each bin's magnitude but gives it the shared phase, so every locked scale,
                // scale 0 included, has the same phase per bin.
                spectrum[i].set(sourcePhi[i]);
                spectrum[i].mul(mag);
            }
        }
    }

    @Override
    public void stopProcessing() {
        mChan = null;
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
        // Clearing specs means setSpecs must be called again before the next startProcessing.
        specs = null;
        output = null;
    }

    @Override
    public void createSerialSections(ISerialSectionFactory factory) {
        // Relies on the objects built in startProcessing, which must therefore run first.
        fork.createSerialSections(factory);
        dish.createSerialSections(factory);
        spoonSerialSection = factory.createSerialSection(SPOON_SERIAL_SECTION_NAME, null);
        cupSerialSection = factory.createSerialSection(CUP_SERIAL_SECTION_NAME, null);
        for (Spoon spoon : spoons) {
            spoon.createSerialSections(factory);
        }
        for (Spoon spoon : orgSpoons) {
            if (spoon != null) {
                spoon.createSerialSections(factory);
            }
        }
        for (Cup cup : cups) {
            cup.createSerialSections(factory);
        }
        if (antiLeakage || requiresSource) {
            setupOrgDelayer(factory.getMtContext());
            // The delay buffer is attached as user data, so that setSerialSections can fetch the
            // same instance from the pool.
            delayerSerialSection = factory.createSerialSection(DELAYER_SERIAL_SECTION_NAME, orgDelayer);
        }
        if (specs.isUnlockedMode()) {
            // The lock delayer is sized from cup and noise latencies, so the noise objects must
            // already exist.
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

    @Override
    public void setSerialSections(ISerialSectionPool pool) {
        fork.setSerialSections(pool);
        dish.setSerialSections(pool);
        spoonSerialSection = pool.getSerialSection(SPOON_SERIAL_SECTION_NAME);
        cupSerialSection = pool.getSerialSection(CUP_SERIAL_SECTION_NAME);
        for (Spoon spoon : spoons) {
            spoon.setSerialSections(pool);
        }
        for (Spoon spoon : orgSpoons) {
            if (spoon != null) {
                spoon.setSerialSections(pool);
            }
        }
        for (Cup cup : cups) {
            cup.setSerialSections(pool);
        }
        if (antiLeakage || requiresSource) {
            delayerSerialSection = pool.getSerialSection(DELAYER_SERIAL_SECTION_NAME);
            // Uses the buffer shared through the pool rather than building a new one, so all users
            // of the section push into and pop from one delay buffer.
            orgDelayer = (ConcurrentDelayBuffer) delayerSerialSection.getUserData();
        }
        if (specs.isUnlockedMode()) {
            noiseDivider.setSerialSections(pool);
            noiseAnalyzer.setSerialSections(pool);
            noiseSynthesizer.setSerialSections(pool);
            lockedSerialSection = pool.getSerialSection(LOCK_SERIAL_SECTION_NAME);
            lockedDelayer = (ConcurrentDelayBuffer) lockedSerialSection.getUserData();
            if (antiLeakage || requiresSource) {
                orgNoiseAnalyzer.setSerialSections(pool);
            }
        }
    }
}
