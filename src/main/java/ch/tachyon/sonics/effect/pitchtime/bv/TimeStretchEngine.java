/*
 * Stretches audio in time with a phase vocoder. Each frame's phases are rebuilt from peaks picked
 * in a shared source spectrum, and the same per-bin rotations are applied to every channel's
 * spectrum. Call startProcessing first to size the buffers and derive the band layout, locking
 * strength and noise settings. Then call process once per frame, in order, and stopProcessing to
 * release the buffers. State carried between frames (previous phases, previous output, peak
 * ownership, base delays and skipCounter) makes the result depend on the whole sequence of calls,
 * not only on the current frame.
 */
package ch.tachyon.sonics.effect.pitchtime.bv;

import ch.tachyon.sonics.effect.separation.NoiseExtractor;
import ch.tachyon.sonics.effect.utils.MultiresolutionPeakPicker;
import ch.tachyon.sonics.effect.utils.PeakPicker;
import ch.tachyon.tunnel.utils.Debug;

import java.util.BitSet;
import java.util.Random;

import org.welrano.common.audio.AudioMath;
import org.welrano.common.math.Cmplx;
import org.welrano.common.math.FastMath;

public class TimeStretchEngine {
    
    /**
     * Global switch read by the constructor, startProcessing and process. When set, the code uses
     * plain per-bin propagation: 500 bands, a cut at Nyquist, no noise extraction and an empty
     * incoherent set.
     */
    public static boolean PURE_VOCODER = false;
    
    private final double ratio;
    private final int blockSize;
    private final int overlap;
    private final int nbBins;
    /**
     * Blend control whose useful range is 0 to 1. It selects the number of locking bands, the cut
     * frequency and how strongly noise is randomized.
     */
    private final float crispSmooth;
    private final float sampleRate;
    private final boolean hardLock;
    private final boolean handleNoise;
    private final boolean multires;

    // ======= processing variables ======

    private int nbBands;
    /**
     * Frequency in Hz below which peak regions are phase-locked around their peak. Above it, bins
     * follow a per-band time delay.
     */
    private float cutFreq;
    private PeakPicker peakPicker;
    private float[] powerMags;
    private double[] peakFrequencies;
    private double[] peakLevels;
    /**
     * For each bin, the peak bin that owned it in the previous frame. It starts as the identity,
     * so on the first frame each peak compares with its own bin.
     */
    private int[] prevPeakBins;
    private NoiseExtractor noiseExtractor1;
    private NoiseExtractor noiseExtractor2;
    /**
     * Fixed seed, so the noise phase randomization repeats exactly from run to run.
     */
    private Random rnd = new Random(0);
    private float noiseStrength;
    /**
     * Band edges in bins. Band b covers [bounds[b], bounds[b+1]), and the last used entry is
     * nbBins.
     */
    private int[] bounds;
    /**
     * For each band, the index of its loudest peak, which sets the shared delay for that band's
     * upper bins.
     */
    private int[] lockPeaks;
    private float inHop;
    private float outHop;
    /**
     * Factor that scales each bin's phase offset from its peak inside a locked region; 1 keeps the
     * offsets as they are.
     */
    private double beta;
    private float[] phaseShifts;
    private float[] sourcePhases;
    private float[] prevSourcePhases;
    /**
     * Source spectrum after the last frame's rotation. Its phases seed the next frame's phase
     * propagation.
     */
    private Cmplx[] prevOutSource;
    /**
     * Instantaneous frequency per bin in radians per sample. Values that are not positive are
     * replaced by the bin's centre frequency.
     */
    private double[] frequencies;
    private double[] updatedPhases;
    private double[] unwrappedPhases;
    private Cmplx[] rotators;
    /**
     * Per-bin time offset in samples. It is set from the lock peak on peak-picking frames and
     * advanced by outHop - inHop on the others.
     */
    private double[] baseDelays;
    /**
     * Cycles through 0 to overlap/2 - 1. Peaks are picked again only when it is 0; the frames in
     * between reuse the last peak set.
     */
    private int skipCounter;
    
    public TimeStretchEngine(double ratio, int blockSize, int overlap,
            float crispSmooth, float sampleRate, boolean hardLock,
            boolean handleNoise, boolean multires) {
        this.ratio = ratio;
        this.blockSize = blockSize;
        this.overlap = overlap;
        this.crispSmooth = crispSmooth;
        // A block of 2048 gives 1025 bins, from DC to Nyquist inclusive.
        this.nbBins = blockSize / 2 + 1;
        this.sampleRate = sampleRate;
        this.hardLock = hardLock;
        // Noise randomization is always off in pure vocoder mode, whatever the caller asks for.
        this.handleNoise = handleNoise && !PURE_VOCODER;
        this.multires = multires;
    }

    public void startProcessing() {
        double middlePoint = 0.5;
        double smoothness;
        // Maps crispSmooth to a smoothness value that is also 0 to 1. For example, 0.25 gives
        // 0.25, or about 0.083 with multires ((0.25-0.2)/0.6), and 0.75 gives 0.75.
        if (crispSmooth < middlePoint) {
            float crisp = crispSmooth;
            if (multires) {
                crisp = Math.max(0, (crispSmooth - 0.2f) / 0.6f);
            }
            smoothness = middlePoint * crisp * 2;
        } else {
            smoothness = middlePoint + (1 - middlePoint) * (crispSmooth - middlePoint) * 2;
        }
        // Geometric interpolation: a smoothness of 0.5 gives sqrt(2*400) ≈ 28.3, so 28 bands, and
        // a cut of sqrt(500*4000) ≈ 1414 Hz.
        nbBands = (int) (pickLogBetween(2, 400, smoothness) + 0.5);
        cutFreq = (float) pickLogBetween(500, 4000, smoothness);
        if (PURE_VOCODER) {
            cutFreq = sampleRate / 2;
            nbBands = 500;
        }
        // Large blocks use the multiresolution picker; smaller blocks and pure vocoder mode use
        // the plain one.
        if (blockSize >= 4096 && !PURE_VOCODER) {
            peakPicker = new MultiresolutionPeakPicker(nbBins);
        } else {
            peakPicker = new PeakPicker(nbBins);
        }
        powerMags = new float[nbBins];
        peakFrequencies = new double[peakPicker.getMaxNbPeaks()];
        peakLevels = new double[peakPicker.getMaxNbPeaks()];
        prevPeakBins = new int[nbBins];
        for (int i = 0; i < nbBins; i++) {
            prevPeakBins[i] = i;
        }
        if (!PURE_VOCODER) {
            noiseExtractor1 = new NoiseExtractor(nbBins, (float) AudioMath
                    .dbToPowerLevel(20), 0.5f, sampleRate, 20);
        }
        if (handleNoise) {
            noiseExtractor2 = new NoiseExtractor(nbBins, (float) AudioMath
                    .dbToPowerLevel(10), 0.5f, sampleRate, 100);
        }
        phaseShifts = new float[nbBins];
        sourcePhases = new float[nbBins];
        prevSourcePhases = new float[nbBins];
        prevOutSource = Cmplx.newArray(nbBins);
        frequencies = new double[nbBins];
        updatedPhases = new double[nbBins];
        unwrappedPhases = new double[nbBins];
        rotators = Cmplx.newArray(nbBins);
        for (int i = 0; i < nbBins; i++) {
            rotators[i].set(1, 0);
        }
        // Band edges are spaced logarithmically. The band index is mapped to a value between 0 and
        // nbBands, and a value v is placed at bin v*nbBins/nbBands.
        bounds = new int[nbBands + 1];
        bounds[0] = 0;
        bounds[nbBands] = nbBins;
        // The smallest step between edges, equal to 4 bins after mapping. For 28 bands and 1025
        // bins it is about 0.109.
        double minInc = 4.0 * nbBands / nbBins;
        double logMin = Math.log(minInc);
        double logMax = Math.log(nbBands);
        double prevValue = 0.0f;
        for (int band = 1; band < nbBands; band++) {
            // Each step covers 1/(nbBands+1-band) of the remaining log distance to nbBands. With
            // 28 bands and 1025 bins, band 1 gives a value of about 0.133, which is bin 5.
            double logValue = logMin + (logMax - logMin) / (nbBands + 1 - band);
            double value = Math.exp(logValue);
            if (prevValue + minInc > value) {
                value = prevValue + minInc;
            }
            int binNum = (int) (value * nbBins / nbBands + 0.5);
            bounds[band] = binNum;
            // If rounding reaches the top bin, the band count is cut short here. The last edge
            // becomes nbBins, and the unused tail of bounds is ignored from then on.
            if (bounds[band] >= nbBins) {
                bounds[band] = nbBins;
                nbBands = band;
                Debug.warn("Using only {0} bands", nbBands);
                break;
            }
            logMin = Math.log(value);
            prevValue = value;
        }
        // Allocated after the loop so that its length matches any cut-short band count.
        lockPeaks = new int[nbBands];
        // Beta is continuous in ratio. For ratio 0.5 it is 0.833, at 1 it is 1, for 1.5 it is
        // 1.167*0.5+0.75 ≈ 1.33, and at 2 it reaches 2. It stays 1 when overlap is 2 or less.
        if (overlap <= 2) {
            beta = 1.0;
        } else if (ratio < 1) {
            beta = 2.0 / 3 + ratio / 3;
        } else if (ratio < 2) {
            double beta0 = 2.0 / 3 + ratio / 3;
            beta = beta0 * (2 - ratio) + ratio * (ratio - 1);
        } else {
            beta = ratio;
        }
        baseDelays = new double[nbBins];
        skipCounter = 0;
        // Noise strength rises linearly from 0 at ratio 1.1 to 1 at ratio 2; ratio 1.55 gives 0.5.
        if (ratio < 1.1) {
            noiseStrength = 0;
        } else if (ratio < 2) {
            noiseStrength = (float) ((ratio - 1.1) / 0.9);
        } else {
            noiseStrength = 1;
        }
        // It is then scaled by the square root of where crispSmooth sits in 0.3 to 1. For example,
        // 0.65 gives sqrt(0.5) ≈ 0.707, so 0.5 becomes about 0.354.
        if (crispSmooth < 0.3) {
            noiseStrength = 0;
        } else {
            float correction = (crispSmooth - 0.3f) / 0.7f;
            if (correction > 1) {
                correction = 1;
            }
            correction = (float) Math.sqrt(correction);
            noiseStrength *= correction;
        }
    }

    //==========================================================================
    
    private static double pickLogBetween(double min, double max, double value) {
        // Interpolates geometrically from min (value 0) to max (value 1), clamping the result for
        // values outside that range.
        double logResult = Math.log(min) + (Math.log(max) - Math.log(min))
                * value;
        double result = Math.exp(logResult);
        if (result < min) {
            result = min;
        } else if (result > max) {
            result = max;
        }
        return result;
    }
    
    //==========================================================================

    public void process(int inHop, Cmplx[] source, Cmplx[][] spectrums,
            BitSet incoherent, BitSet noSkipFrames) {
        // Moves the caller's spectra into this code's phase convention. The matching call at the
        // end of process applies the same self-inverse change, so the arrays come back in the
        // caller's convention with the rotations included.
        normalize(source, spectrums);
        {
            this.inHop = inHop;
            // Output hop in samples; for example, block 2048 with overlap 4 gives 512.
            outHop = (float) blockSize / overlap;

            // On peak-picking frames the power spectrum, peaks, peak frequencies and peak levels
            // are all refreshed. The other frames reuse them, and getNbPeaks still reports the
            // last pick.
            if (skipCounter == 0) {
                PeakPicker.fillPowerMags(source, powerMags);
                peakPicker.pickPeaks(powerMags);
                peakPicker.fillPeakFrequencies(peakFrequencies);
                peakPicker.fillPeakPowerLevels(peakFrequencies, peakLevels);
            }
            int nbPeaks = peakPicker.getNbPeaks();
            for (int i = 0; i < nbBins; i++) {
                sourcePhases[i] = source[i].phiApprox();
            }
            // On frames without picking, every bin gets a phase difference against its own bin.
            // Peaks are then overwritten with the difference against the bin that owned them
            // before.
            if (skipCounter != 0) {
                for (int i = 0; i < nbBins; i++) {
                    computePhaseShift(source, i, i);
                }
            }
            computePhaseShiftsAllPeaks(source);
            peakPicker.fillReverseArray();
            // Bins flagged by the first extractor are reported as incoherent. Later steps may add
            // peak regions whose phase jumps too far.
            BitSet noise1 = noiseExtractor1 != null ? noiseExtractor1
                    .analyze(source) : new BitSet();
            BitSet noise2 = null;
            if (noiseExtractor2 != null) {
                noise2 = noiseExtractor2.analyze(source);
            }
            for (int i = 0; i < nbBins; i++) {
                incoherent.set(i, noise1.get(i));
            }
            if (PURE_VOCODER) {
                incoherent.clear();
            }
            fillBandDominantPeaks();
            // Frequencies for all bins are needed only on frames without picking, where bins above
            // the cut follow their own frequency.
            if (skipCounter != 0) {
                for (int i = 0; i < nbBins; i++) {
                    calculateFrequency(i);
                }
            }
            // Standard phase propagation for each peak: the previous output phase of its former
            // owner, plus frequency times outHop.
            for (int peakNum = 0; peakNum < nbPeaks; peakNum++) {
                int curBinNum = peakPicker.getPeakBinIndex(peakNum);
                int prevBinNum = prevPeakBins[curBinNum];
                calculateUpdatedPhases(curBinNum, prevBinNum);
            }
            // Bin index of the cut frequency. For example, 1414 Hz with block 2048 at 44100 Hz
            // gives bin 66. Bins below it are marked in noSkipFrames.
            int middleBin = Math.min(nbBins, (int) ((double) cutFreq * blockSize / sampleRate + 0.5));
            noSkipFrames.set(0, middleBin, true);
            noSkipFrames.set(middleBin, nbBins, false);
            for (int band = 0; band < nbBands; band++) {
                int peakNum0 = lockPeaks[band];
                int binNum0 = peakPicker.getPeakBinIndex(peakNum0);
                double frequency0 = frequencies[binNum0];
                double period0 = frequency0 > 0 ? 2 * Math.PI / frequency0
                        : 1;
                double phaseShift0 = FastMath.wrap(updatedPhases[binNum0]
                        - sourcePhases[binNum0]);
                if (phaseShift0 < 0) {
                    phaseShift0 += 2 * Math.PI;
                }
                // The lock peak's phase advance in [0, 2π), turned into a delay in samples within
                // one period. A quarter-turn advance on a 100-sample period gives 25 samples.
                double baseDelay0 = phaseShift0 * period0 / (2 * Math.PI);
                for (int i = bounds[band]; i < bounds[band + 1]; i++) {
                    int peakNum = peakPicker.findNearestPeakNum(i);
                    int peakBin = peakPicker.getPeakBinIndex(peakNum);
                    boolean isPeak = i == peakBin;
                    // Above the cut, a bin is rotated directly if locking is hard, if the bin is a
                    // peak, or, on frames without picking, for every bin. Below the cut only peaks
                    // are rotated here, and their regions follow in the next loop.
                    if (hardLock || isPeak || i > middleBin && skipCounter != 0) {
                        if (i > middleBin) {
                            double baseDelay;
                            if (skipCounter == 0) {
                                baseDelay = baseDelay0;
                                baseDelays[i] = baseDelay0;
                            } else {
                                baseDelay = baseDelays[i];
                                // Between picks, each bin's delay drifts by the hop difference
                                // each frame instead of being re-derived from the lock peak.
                                baseDelay += outHop - inHop;
                                baseDelays[i] = baseDelay;
                            }
                            double frequency;
                            if (hardLock) {
                                frequency = 2 * Math.PI * i / blockSize;
                            } else {
                                frequency = frequencies[i];
                            }
                            double period = frequency > 0 ? 2 * Math.PI
                                    / frequency : 1;
                            // Converts the shared delay into this bin's phase shift by taking it
                            // modulo the bin's own period, so bins with different frequencies
                            // share one time offset.
                            double phaseDelay = baseDelay % period;
                            double phaseShift = phaseDelay * 2 * Math.PI
                                    / period;
                            double prevUpdatedPhase = updatedPhases[i];
                            updatedPhases[i] = sourcePhases[i] + phaseShift;
                            if (isPeak) {
                                double phaseSkew = updatedPhases[i]
                                        - prevUpdatedPhase;
                                if (phaseSkew > Math.PI) {
                                    phaseSkew -= 2 * Math.PI;
                                } else if (phaseSkew < -Math.PI) {
                                    phaseSkew += 2 * Math.PI;
                                }
                                // A peak whose new phase jumps more than π/4 from its previous
                                // updated phase has its whole region marked incoherent.
                                if (Math.abs(phaseSkew) > Math.PI / 4) {
                                    int startBin = peakPicker
                                            .getPeakLowerBin(peakNum);
                                    int stopBin = peakPicker
                                            .getPeakUpperBin(peakNum);
                                    if (stopBin > startBin) {
                                        incoherent
                                                .set(startBin, stopBin, true);
                                    }
                                }
                            }
                            rotators[i].set(1, (float) phaseShift);
                            rotators[i].toCartesianApprox();
                        } else {
                            // At or below the cut, a peak rotates by exactly the gap between its
                            // propagated phase and its source phase.
                            if (isPeak) {
                                double phaseRotation = updatedPhases[i]
                                        - sourcePhases[i];
                                rotators[i].set(1, (float) phaseRotation);
                                rotators[i].toCartesianApprox();
                            }
                        }
                    }
                }
            }

            for (int peakNum = 0; peakNum < nbPeaks; peakNum++) {
                int peakBin = peakPicker.getPeakBinIndex(peakNum);
                int startBin = peakPicker.getPeakLowerBin(peakNum);
                int stopBin = peakPicker.getPeakUpperBin(peakNum);
                // Phases inside a low peak's region are unwrapped outward from startBin, keeping
                // each step in [-π, π], so that offsets from the peak are continuous.
                if (peakBin < middleBin) {
                    double unwrappedPhase = sourcePhases[startBin];
                    unwrappedPhases[startBin] = unwrappedPhase;
                    double previousPhase = unwrappedPhase;
                    for (int i = startBin + 1; i < stopBin; i++) {
                        double currentPhase = sourcePhases[i];
                        double phaseDiff = currentPhase - previousPhase;
                        if (phaseDiff > Math.PI) {
                            phaseDiff -= 2 * Math.PI;
                        } else if (phaseDiff < -Math.PI) {
                            phaseDiff += 2 * Math.PI;
                        }
                        unwrappedPhase += phaseDiff;
                        unwrappedPhases[i] = unwrappedPhase;
                        previousPhase = currentPhase;
                    }
                    assert peakBin >= startBin && peakBin <= stopBin;
                    // Each bin keeps its offset from the peak multiplied by beta. With beta 1 the
                    // region turns rigidly with the peak; with beta 1.33 an offset of 0.3 rad
                    // becomes 0.4 rad. The region is also recorded as owned by this peak for the
                    // next frame.
                    for (int i = startBin; i < stopBin; i++) {
                        double updatedPhase = updatedPhases[peakBin] + beta
                                * (unwrappedPhases[i] - unwrappedPhases[peakBin]);
                        double phaseRotation = updatedPhase
                                - unwrappedPhases[i];
                        rotators[i].set(1, (float) phaseRotation);
                        rotators[i].toCartesianApprox();
                        prevPeakBins[i] = peakBin;
                        baseDelays[i] = baseDelays[peakBin];
                    }
                } else {
                    // Above the cut and without hard locking, bins in a region copy their peak's
                    // rotator, delay and ownership, but only on peak-picking frames.
                    if (skipCounter == 0) {
                        for (int i = startBin; i < stopBin; i++) {
                            if (!hardLock) {
                                rotators[i].set(rotators[peakBin]);
                                prevPeakBins[i] = peakBin;
                                baseDelays[i] = baseDelays[peakBin];
                            }
                        }
                    }
                }
            }
            // Must run after every rotator for this frame is set, because it also stores the
            // rotated source that the next frame's propagation reads.
            applyPhasePropagation(source, spectrums);

            // Per band, the share of energy judged noisy sets how much the noisy bins get a random
            // linear-phase delay.
            if (handleNoise && noiseStrength > 0) {
                for (int band = 0; band < nbBands; band++) {
                    float noiseEnergy = 0;
                    float totalEnergy = 0;
                    for (int i = bounds[band]; i < bounds[band + 1]; i++) {
                        noiseEnergy += powerMags[i]
                                * noiseExtractor2.getNoiseness(i);
                        totalEnergy += powerMags[i];
                    }
                    float noiseness = 0;
                    if (totalEnergy > Float.MIN_NORMAL) {
                        noiseness = (float) Math.sqrt(noiseEnergy
                                / totalEnergy);
                    }

                    // Only noisiness above the knee counts, stretched by 1/knee (at most 4).
                    // Strength 0.5 gives a knee of 0.75 and a multiplier of 1.33, so 0.9 becomes
                    // 0.2.
                    float knee = 1 - noiseStrength / 2;
                    float mult = Math.min(4.0f, 1 / knee);
                    if (noiseness < knee) {
                        noiseness = 0;
                    } else {
                        noiseness = (noiseness - knee) * mult;
                    }
                    int nbChans = spectrums.length;
                    if (noiseness > 0) {
                        int base = bounds[band];
                        // The random delay is divided by the band's first bin plus one. At that
                        // first bin the phase ramp therefore stays below 2π, and it grows linearly
                        // across the band.
                        float rndDelay = rnd.nextFloat() / (base + 1);
                        for (int i = bounds[band]; i < bounds[band + 1]; i++) {
                            if (noise2.get(i)) {
                                float phaseShift = rndDelay
                                        * (2 * (float) Math.PI) * i;
                                Cmplx rotate = new Cmplx();
                                rotate.set(1, phaseShift);
                                rotate.toCartesianApprox();
                                for (int chan = 0; chan < nbChans; chan++) {
                                    spectrums[chan][i].mul(rotate);
                                }
                            }
                        }
                    }
                }
            }
            // Saved for the next frame's phase differences; it must follow all uses of
            // prevSourcePhases in this frame.
            for (int i = 0; i < nbBins; i++) {
                prevSourcePhases[i] = sourcePhases[i];
            }
            // With overlap 8 the counter cycles 0,1,2,3, so peaks are picked every fourth frame.
            // Overlap 2 or 3 gives a period of 1, so peaks are picked every frame.
            skipCounter = (skipCounter + 1) % (overlap / 2);
        }
        // Undoes the opening conversion so the caller sees its own convention.
        normalize(source, spectrums);
    }

    /**
     * Conjugates every bin and negates the even ones. Conjugation and sign changes commute, so two
     * calls cancel out.
     */
    private void normalize(Cmplx[] source, Cmplx[][] spectrums) {
        for (int i = 0; i < nbBins; i++) {
            source[i].im *= -1;
        }
        for (int chan = 0; chan < spectrums.length; chan++) {
            for (int i = 0; i < nbBins; i++) {
                spectrums[chan][i].im *= -1;
            }
        }
        for (int i = 0; i < nbBins; i += 2) {
            source[i].mul(-1);
        }
        for (int chan = 0; chan < spectrums.length; chan++) {
            for (int i = 0; i < nbBins; i += 2) {
                spectrums[chan][i].mul(-1);
            }
        }
    }
    
    //==========================================================================

    private void computePhaseShiftsAllPeaks(Cmplx[] source) {
        int nbPeaks = peakPicker.getNbPeaks();
        for (int peakIndex = 0; peakIndex < nbPeaks; peakIndex++) {
            int curBinIndex = peakPicker.getPeakBinIndex(peakIndex);
            int prevBinIndex = prevPeakBins[curBinIndex];
            computePhaseShift(source, curBinIndex, prevBinIndex);
        }
    }

    /**
     * Phase change of a bin since the previous frame, measured against the previous phase of the
     * given bin and wrapped into [-π, π].
     */
    private void computePhaseShift(Cmplx[] source, int curBinNum, int prevBinNum) {
        float phase = sourcePhases[curBinNum];
        float prevPhase = prevSourcePhases[prevBinNum];
        float phaseShift = phase - prevPhase;
        if (phaseShift > Math.PI) {
            phaseShift = (float) (phaseShift - 2 * Math.PI);
        } else if (phaseShift < -Math.PI) {
            phaseShift = (float) (phaseShift + 2 * Math.PI);
        }
        phaseShifts[curBinNum] = phaseShift;
    }

    /**
     * Propagates phase from the rotated previous output of prevBinNum, so a peak that moved bins
     * keeps continuity with its earlier self.
     */
    private void calculateUpdatedPhases(int curBinNum, int prevBinNum) {
        double frequency = calculateFrequency(curBinNum);
        updatedPhases[curBinNum] = prevOutSource[prevBinNum].phiApprox()
                + frequency * outHop;
    }

    /**
     * Adds the wrapped deviation from the expected advance to the bin centre. For example, bin 10
     * of 1024 is 0.0614 rad/sample, and with inHop 256 the expected advance is 15.7 rad; a wrapped
     * excess of 0.256 rad adds 0.001 rad/sample.
     */
    private double calculateFrequency(int binNum) {
        double binFreq = (double) binNum * 2 * Math.PI / blockSize;
        double inPhaseShift = phaseShifts[binNum];
        double expectedShift = inHop * binFreq;
        double phi = FastMath.wrap(inPhaseShift - expectedShift);
        double frequency = binFreq + phi / inHop;
        // The stored value falls back to the bin centre when it is not positive, but the raw value
        // is returned.
        frequencies[binNum] = frequency > 0 ? frequency : binFreq;
        return frequency;
    }

    /**
     * Applies the same per-bin rotators to every channel, so inter-channel phase relations are
     * preserved.
     */
    private void applyPhasePropagation(Cmplx[] source, Cmplx[][] spectrums) {
        int nbChans = spectrums.length;
        for (int chan = 0; chan < nbChans; chan++) {
            Cmplx[] spectrum = spectrums[chan];
            for (int i = 0; i < nbBins; i++) {
                spectrum[i].mul(rotators[i]);
            }
        }
        for (int i = 0; i < nbBins; i++) {
            prevOutSource[i].set(source[i]);
            prevOutSource[i].mul(rotators[i]);
        }
    }

    /**
     * Chooses each band's loudest peak among the nearest peaks of its bins. Ties keep the first
     * one found, and it defaults to peak 0.
     */
    private void fillBandDominantPeaks() {
        peakPicker.fillReverseArray();
        for (int band = 0; band < nbBands; band++) {
            int peakNum = 0;
            double level = -1;
            for (int binNum = bounds[band]; binNum < bounds[band + 1]; binNum++) {
                int p = peakPicker.findNearestPeakNum(binNum);
                if (peakLevels[p] > level) {
                    peakNum = p;
                    level = peakLevels[p];
                }
            }
            lockPeaks[band] = peakNum;
        }
    }
    
    /**
     * Releases the per-run buffers; startProcessing must be called again before process is used.
     */
    public void stopProcessing() {
        phaseShifts = null;
        sourcePhases = null;
        prevSourcePhases = null;
        prevOutSource = null;
        frequencies = null;
        updatedPhases = null;
        rotators = null;
        powerMags = null;
        peakPicker = null;
        peakFrequencies = null;
        peakLevels = null;
        prevPeakBins = null;
        noiseExtractor1 = null;
        noiseExtractor2 = null;
    }
}
