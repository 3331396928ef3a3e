/*
 * Time-stretches audio in the frequency domain by turning each analysed frame's phases so that
 * partials keep advancing at their measured frequency across a fixed output hop. startProcessing
 * must run first: it fixes the padded block size, bin count, band bounds, beta and the per-bin
 * state arrays, and hands the stretch options to FourierStretchEffectBase. For each frame, process
 * flips the spectra into a working convention, reads the source phases, lets the selected Mode
 * build one unit rotator per bin, multiplies every channel by those rotators, then restores the
 * convention. The previous frame's phases and rotated source spectrum are carried in fields from
 * frame to frame, so frames must arrive in order; stopProcessing drops the arrays.
 */
package ch.tachyon.sonics.effect.pitchtime;

import ch.tachyon.sonics.effect.base.fourier.FourierSpec;
import ch.tachyon.sonics.effect.base.fourier.stretch.FourierStretchEffectBase;
import ch.tachyon.sonics.effect.base.fourier.stretch.StretchOptions;
import ch.tachyon.sonics.effect.harmonic.FrequencyPeak;
import ch.tachyon.sonics.effect.harmonic.HarmonicSound;
import ch.tachyon.sonics.effect.harmonic.HarmonicSoundsDetector;
import ch.tachyon.sonics.effect.utils.MultiresolutionPeakPicker;
import ch.tachyon.sonics.effect.utils.PeakPicker;
import ch.tachyon.tunnel.plugin.IProcessingInfo;
import ch.tachyon.tunnel.plugin.opt.doc.Category;
import ch.tachyon.tunnel.plugin.opt.doc.Description;
import ch.tachyon.tunnel.plugin.opt.doc.Name;
import ch.tachyon.tunnel.plugin.param.Order;
import ch.tachyon.tunnel.plugin.param.PowerOfTwoTransform;
import ch.tachyon.tunnel.plugin.param.Range;
import ch.tachyon.tunnel.plugin.param.Scale;
import ch.tachyon.tunnel.plugin.param.ScaleType;
import ch.tachyon.tunnel.plugin.param.Transform;
import ch.tachyon.tunnel.utils.Debug;

import java.util.BitSet;
import java.util.List;
import java.util.Random;

import org.welrano.common.audio.AudioMath;
import org.welrano.common.dsp.fft.Windows;
import org.welrano.common.math.Cmplx;
import org.welrano.common.math.FastMath;

/**
 * A class that changes the speed of audio without changing its pitch.
 */

@Category("Tempo")
@Name("Time Stretch Vocoder")
@Description("Change the speed without affecting the pitch")
public class TimeStretchVocoder extends FourierStretchEffectBase {
    /**
     * Single row handed unchanged to the HarmonicSoundsDetector, which is only built for modes
     * whose complexStuff flag is set.
     */
    private final static int[][] HSD_HIGHPASS_AND_COUNTS = {{0, 1}};

    /**
     * Each constant selects one branch of process, and its three flags decide what startProcessing
     * allocates: peakPicker builds the peak picker and peak arrays, complexStuff builds the delay
     * averager and the harmonic detector, and cycleCounter makes peaks be re-picked only once
     * every inputOverlap frames instead of every frame. ZERO matches no branch, so its spectra
     * leave process with only the frame silencing applied, the two normalize passes cancelling
     * out.
     */
    public static enum Mode {
        ZERO         (false, false, false),
        VOCODER      (false, false, false),
        LOOSE_LOCKING(false, false, false),
        LOOSE_ROTATOR_LOCKING(false, false, true),
        IDENTITY_LOCKING(true, false, false),
        FOLLOWING_LOCKING(true, false, false),
        SCALED_LOCKING(true, false, false),
        PHAVORIT     (true, false, true),
        N_PEAKS_LOCKING_SCALED(true, false, true),
        N_PEAKS_LOCKING_IDENTITY(true, false, true),
        N_PEAKS_AVG(true, true, true),
        PIECEWISE_SHIFT(true, false, true),
        HARMONICS(true, true, true);


        private final boolean peakPicker;
        private final boolean cycleCounter;
        private final boolean complexStuff;

        Mode(boolean peakPicker, boolean cycleCounter, boolean complexStuff){
            this.peakPicker = peakPicker;
            this.cycleCounter = cycleCounter;
            this.complexStuff = complexStuff;
        }

        public boolean isPeakPicker(){
            return peakPicker;
        }

        public boolean isCycleCounter(){
            return cycleCounter;
        }

        public boolean isComplexStuff(){
            return complexStuff;
        }
    }

    /**
     * Frequency in hertz below which peaks are not band-locked in the two N_PEAKS_LOCKING modes;
     * it becomes a bin with a fixed 44100 Hz rate, e.g. a padded block of 4096 gives 1000 * 4096 /
     * 44100 + 0.5 = 93.4, so bin 93.
     */
    private final double MIDDLE_FREQ_CUT = 1000.0;

    private double ratio;
    private int logBlockSize;
    /**
     * Transform size after zero padding, set in startProcessing; getSpecs and the phase formulas
     * read it.
     */
    private int blockSize;
    /**
     * Non-negative frequency bins of a real transform, blockSize / 2 + 1; every per-bin array is
     * sized with it.
     */
    private int nbBins;

    private Mode mode = Mode.SCALED_LOCKING;
    private int logInputOverlap, logOutputOverlap;
    /**
     * Bands actually in use; starts at nbBandsSetting but startProcessing lowers it when the band
     * bounds reach nbBins early.
     */
    private int nbBands;
    private int nbBandsSetting;
    private int logZeroPad;
    private boolean multiresolution;

    /**
     * Powers of two derived from the log settings in startProcessing; their quotient sets how many
     * frames are silenced.
     */
    private int inputOverlap, outputOverlap;

    private PeakPicker peakPicker;
    private float[] powerMags;
    private double[] peakFrequencies;
    private double[] peakLevels;
    /**
     * For each bin, the peak bin that owned its region in the last frame; the tracked locking
     * modes read the previous output phase at that bin, so a peak that moved a bin still continues
     * from its old partner.
     */
    private int[] prevPeakBins;
    /**
     * Band edges as bin indices, band b covering bounds[b] up to but not including bounds[b + 1].
     */
    private int[] bounds;
    /**
     * For each band, the peak number with the highest level, filled by fillBandDominantPeaks.
     */
    private int[] lockPeaks;
    private PhaseDelayAverager averager;
    private HarmonicSoundsDetector harmonicSoundsDetector;

    /**
     * Analysis hop read from the base class each frame; outHop is the fixed hop blockSize /
     * inputOverlap.
     */
    private float inHop;
    private float outHop;
    /**
     * Factor between a bin's phase offset from its peak and the offset written to the output in
     * the scaled locking models; 1 reduces them to plain identity locking.
     */
    private double beta;
    /**
     * Wrapped phase differences between this frame and the previous one, written only for the bins
     * a mode measures; phaseShifts is the copy the frequency estimate reads.
     */
    private float[] phaseShifts0;
    private float[] phaseShifts;
    /**
     * Phases of the current and previous source frames, both taken after normalize.
     */
    private float[] sourcePhases;
    private float[] prevSourcePhases;
    /**
     * Previous frame's source spectrum multiplied by its rotators; its phase is the starting point
     * for the next frame's output phase.
     */
    private Cmplx[] prevOutSource;
    /**
     * Estimated instantaneous frequency per bin in radians per sample.
     */
    private double[] frequencies;
    /**
     * Target output phases; unwrappedPhases is scratch for the locking regions.
     */
    private double[] updatedPhases;
    private double[] unwrappedPhases;
    /**
     * Peak bins that PHAVORIT currently treats as silent.
     */
    private BitSet silents;
    /**
     * One complex factor per bin, multiplied into every channel by applyPhasePropagation; built by
     * set(1, angle) then toCartesianApprox, which converts the magnitude and angle held in re and
     * im into cartesian form.
     */
    private Cmplx[] rotators;

    /**
     * Frame counter modulo inputOverlap for modes with the cycleCounter flag, staying 0 otherwise;
     * peaks and band leaders are recomputed only when it is 0.
     */
    private int cycleCounter;
    /**
     * Counts frames toward the rotator renormalization done every 500 frames.
     */
    private int resetCounter;
    /**
     * Position within skipCount; only frames where it is 0 keep their output.
     */
    private int outputOverlapCounter;
    /**
     * PIECEWISE_SHIFT's chosen delay per peak number, kept so the same candidate is favoured on
     * the next frame.
     */
    private double[] prevDelays;

    /**
     * Stretch ratio handed to the base through getStretchRatio and also used to derive beta;
     * logarithmic range 0.25 to 4.
     */
    @Order(1)
    @Scale(ScaleType.LOGARITHMIC)
    @Range(minValue = 0.25, maxValue = 4, defaultValue = 1)
    public double getRatio() {
        return ratio;
    }

    public void setRatio(double ratio) {
        this.ratio = ratio;
    }

    @Order(2)
    public Mode getMode() {
        return mode;
    }

    public void setMode(Mode mode) {
        this.mode = mode;
    }

    /**
     * Stored as a base-two exponent; startProcessing and getSpecs use 1 << value, so the range 1
     * to 6 means overlaps of 2 to 64.
     */
    @Name("Input Overlap")
    @Order(3)
    @Transform(PowerOfTwoTransform.class)
    @Range(minValue = 1, maxValue = 6, defaultValue = 2)
    public int getLogInputOverlap() {
        return logInputOverlap;
    }

    public void setLogInputOverlap(int logOverlap) {
        this.logInputOverlap = logOverlap;
    }

    /**
     * Same encoding as the input overlap; beta and the synthesis window of the N_PEAKS locking
     * modes depend on it, and skipCount is the input overlap divided by it.
     */
    @Name("Output Overlap")
    @Order(4)
    @Transform(PowerOfTwoTransform.class)
    @Range(minValue = 1, maxValue = 6, defaultValue = 2)
    public int getLogOutputOverlap() {
        return logOutputOverlap;
    }

    public void setLogOutputOverlap(int logOutputOverlap) {
        this.logOutputOverlap = logOutputOverlap;
    }

    /**
     * Copied into nbBands by startProcessing; also the number of candidate delays tried by
     * PIECEWISE_SHIFT.
     */
    @Order(5)
    @Range(minValue = 1, maxValue = 400, defaultValue = 25)
    @Scale(ScaleType.LOGARITHMIC)
    public int getNbBands() {
        return nbBandsSetting;
    }

    public void setNbBands(int nbPeaks) {
        this.nbBandsSetting = nbPeaks;
    }

    /**
     * Exponent of the analysis block length before zero padding: 8 to 17 gives 256 to 131072
     * samples.
     */
    @Order(6)
    @Transform(PowerOfTwoTransform.class)
    @Range(minValue = 8, maxValue = 17, defaultValue = 12)
    @Name("Block Size")
    public int getLogBlockSize() {
        return logBlockSize;
    }

    public void setLogBlockSize(int logBlockSize) {
        this.logBlockSize = logBlockSize;
    }

    /**
     * Exponent of the zero pad factor, 1 to 8, which multiplies the block size and switches on the
     * analysis window built in getSpecs.
     */
    @Transform(PowerOfTwoTransform.class)
    @Range(minValue = 0, maxValue = 3, defaultValue = 0)
    @Order(7)
    @Name("Zero pad")
    public int getLogZeroPad() {
        return logZeroPad;
    }

    public void setLogZeroPad(int logZeroPad) {
        this.logZeroPad = logZeroPad;
    }

    /**
     * Chooses MultiresolutionPeakPicker over PeakPicker; read only when the mode uses peaks.
     */
    @Order(8)
    public boolean isMultiresolution() {
        return multiresolution;
    }

    public void setMultiresolution(boolean multiresolution) {
        this.multiresolution = multiresolution;
    }

    /**
     * Reads the blockSize field, so it relies on startProcessing having set it, zero pad included.
     * When padding, the analysis window is a Hann window built by Windows.fillShrunkWindow with
     * the pad factor; the two N_PEAKS locking modes with an output overlap above 2 also get a
     * synthesis window shrunk by outputOverlap / 2, e.g. 4 for an overlap of 8.
     */
    @Override
    protected FourierSpec getSpecs(IProcessingInfo info) {
        int inputOverlap = 1 << logInputOverlap;
        int outputOverlap = 1 << logOutputOverlap;
        int zeroPad = 1 << logZeroPad;

        FourierSpec specs = new FourierSpec(blockSize, inputOverlap);
        if (zeroPad > 1){
            float[] window = new float[blockSize];
            Windows.fillShrunkWindow(window, Windows.HannCoefs, zeroPad);
            specs.setAnalysisWindow(window);
        }
        if ((mode == Mode.N_PEAKS_LOCKING_IDENTITY || mode == Mode.N_PEAKS_LOCKING_SCALED) && outputOverlap > 2){
            float[] window = new float[blockSize];
            Windows.fillShrunkWindow(window, Windows.HannCoefs, outputOverlap / 2f);
            specs.setSynthesisWindow(window);
        }

        return specs;
    }

    @Override
    protected double getStretchRatio(IProcessingInfo info) {
        return ratio;
    }


    /**
     * Sets all sizes and state around the base class start, and must run before process.
     */
    @Override
    public void startProcessing(IProcessingInfo info) {
        // e.g. logBlockSize 12 with logZeroPad 1 gives blockSize 4096 * 2 = 8192 and nbBins 4097.
        blockSize = 1 << logBlockSize;
        int zeroPad = 1 << logZeroPad;
        blockSize *= zeroPad;
        nbBins = blockSize / 2 + 1;

        outputOverlap = 1 << logOutputOverlap;
        inputOverlap = 1 << logInputOverlap;

        // Integer division, e.g. input overlap 8 over output overlap 2 gives 4; when the output
        // overlap is larger the quotient is 0 and is raised to 1, so no frame is silenced.
        int skipCount = inputOverlap / outputOverlap;
        if (skipCount < 1) skipCount = 1;

        // The options are set before super.startProcessing is called, with skipCount as the first
        // value.
        super.setOptions(new StretchOptions(skipCount, 1, 1, false, 0, 0, false));

        super.startProcessing(info);

        if (mode.isPeakPicker()){
            if (multiresolution){
                peakPicker = new MultiresolutionPeakPicker(nbBins);
            } else {
                peakPicker = new PeakPicker(nbBins);
            }
            // Arrays of per-peak values are sized by the picker's maximum peak count, per-bin
            // arrays by nbBins.
            powerMags = new float[nbBins];
            peakFrequencies = new double[peakPicker.getMaxNbPeaks()];
            peakLevels = new double[peakPicker.getMaxNbPeaks()];
            prevPeakBins = new int[nbBins];
            // Identity map, so on the first frame every peak continues from its own bin.
            for (int i = 0; i < nbBins; i++) {
                prevPeakBins[i] = i;
            }
        }

        phaseShifts0 = new float[nbBins];
        phaseShifts = new float[nbBins];
        sourcePhases = new float[nbBins];
        prevSourcePhases = new float[nbBins];
        prevOutSource = Cmplx.newArray(nbBins);

        frequencies = new double[nbBins];
        updatedPhases = new double[nbBins];
        unwrappedPhases = new double[nbBins];
        silents = new BitSet(nbBins);
        rotators = Cmplx.newArray(nbBins);
        // Unit rotators leave spectra unchanged until a mode sets them.
        for (int i = 0; i < nbBins; i++) {
            rotators[i].set(1, 0);
        }
        cycleCounter = 0;
        resetCounter = 0;
        outputOverlapCounter = 0;

        // Only PIECEWISE_SHIFT reads prevDelays, and it is a peak-picking mode, so the array
        // exists whenever it is used.
        if (peakPicker != null) {
            prevDelays = new double[peakPicker.getMaxNbPeaks()];
        }
        // VOCODER seeds every bin with unit magnitude and a random phase in [0, 2π), so its first
        // output phases start from these rather than from the array's initial values.
        if (mode == Mode.VOCODER){
            Random rnd = new Random();
            for (int i = 0; i < nbBins; i++) {
                Cmplx pos = prevOutSource[i];
                pos.set(1, rnd.nextFloat() * (float)Math.PI * 2);
                pos.toCartesianApprox();
            }
        }

        // Band edges grow roughly geometrically from bin 0 to nbBins. Values live on a scale where
        // one unit is nbBins / nbBands bins, so minInc = 4 * nbBands / nbBins is a step of exactly
        // 4 bins, the smallest width a band may have.
        nbBands = nbBandsSetting;
        bounds = new int[nbBands + 1];
        bounds[0] = 0;
        bounds[nbBands] = nbBins;

        double minInc = 4.0 * nbBands / nbBins;
        double logMin = Math.log(minInc);
        double logMax = Math.log(nbBands);
        double prevValue = 0;

        // Each band moves logMin toward logMax by 1 / (nbBands + 1 - band) of the remaining log
        // distance, so the last inner band lands halfway. Example with nbBands 25 and nbBins 2049:
        // minInc 0.0488, logMin -3.020, logMax 3.219; band 1 gives exp(-3.020 + 6.239 / 25) =
        // 0.0627, above minInc, so bin (int) (0.0627 * 2049 / 25 + 0.5) = 5.
        for (int band = 1; band < nbBands; band++) {
            double logValue = logMin + (logMax - logMin) / (nbBands + 1 - band);
            double value = Math.exp(logValue);

            if (prevValue + minInc > value){
                value = prevValue + minInc;
            }
            int binNum = (int) (value * nbBins / nbBands + 0.5);
            bounds[band] = binNum;
            // When rounding reaches nbBins before the last band, that band closes at nbBins and
            // nbBands is cut to it, leaving the rest of bounds unused; e.g. with only 129 bins the
            // 4-bin minimum leaves room for about 32 bands however many were asked for.
            if (bounds[band] >= nbBins){
                bounds[band] = nbBins;
                nbBands = band;
                Debug.warn("Using only {0} bands", nbBands);
                break;
            }

            logMin = Math.log(value);
            prevValue = value;
        }

        // Sized after any cut, so it matches the bands actually used.
        lockPeaks = new int[nbBands];

        // N_PEAKS_AVG reads the averager (HARMONICS only resets it), and HARMONICS reads the
        // detector.
        if (mode.isComplexStuff()){
            averager = new PhaseDelayAverager(blockSize, blockSize / 4, nbBins);
            harmonicSoundsDetector = new HarmonicSoundsDetector(blockSize, HSD_HIGHPASS_AND_COUNTS);
        }
        // beta rises with the ratio without jumps: ratio 0.5 gives 2/3 + 0.5/3 = 0.833; ratio 1.5
        // gives beta0 = 1.167 and 1.167 * 0.5 + 1.5 * 0.5 = 1.333; at ratio 1 it is 1 and at 2 it
        // meets beta = ratio. With an output overlap of 2 or less it stays 1.
        if (outputOverlap <= 2) {
            beta = 1;
        } else if (ratio < 1.0) {
            beta = 2.0 / 3.0 + 1.0 / 3.0 * ratio;
        } else if (ratio < 2) {
            double beta0 = 2.0 / 3.0 + 1.0 / 3.0 * ratio;
            beta = beta0 * (2.0 - ratio) + ratio * (ratio - 1.0);
        } else {
            beta = ratio;
        }
    }


    /**
     * Rotates the phases of the spectrums according to the selected locking mode.
     *
     * @param source - the analysed source spectrum
     * @param spectrums - spectrums[channel][bin], rotated in place
     * @param incoherent - bins that should not use phase info
     * @param noSkipFrames - frames that should not be dropped
     */
    @Override
    public void process(int scale, Cmplx[] source, Cmplx[][] spectrums, BitSet incoherent, BitSet noSkipFrames) {
        // Called once per analysed frame, in order; scale is not read here. skipCount is
        // recomputed from the overlap fields exactly as in startProcessing. Between the two
        // normalize calls, the mode branch fills rotators and applyPhasePropagation applies them.
        int skipCount = inputOverlap / outputOverlap;
        if (skipCount < 1) skipCount = 1;

        int nbChans = spectrums.length;

        // Sets the working convention for all phase arithmetic below; the matching call at the end
        // undoes it.
        normalize(source, spectrums);

        // Every bin is marked incoherent only for the two N_PEAKS locking modes at an output
        // overlap of exactly 2; all other cases clear the whole range.
        if (!((mode == Mode.N_PEAKS_LOCKING_IDENTITY || mode == Mode.N_PEAKS_LOCKING_SCALED) && outputOverlap == 2)){
            incoherent.clear(0, nbBins);
        } else {
            // do not apply phase stuff
            incoherent.set(0, nbBins);
        }

        inHop = super.getCurrentInputHopSize();
        // e.g. blockSize 4096 with inputOverlap 4 gives 1024, so each frame advances a bin's
        // output phase by its frequency times 1024.
        outHop = (float) blockSize / inputOverlap;

        int nbPeaks = 0;

        // Peaks are picked only on frames where cycleCounter is 0; in between, the modes reuse the
        // previous peaks, levels and powerMags, which HARMONICS also reads.
        if (mode.isPeakPicker()){
            if (cycleCounter == 0){
                PeakPicker.fillPowerMags(source, powerMags);
                peakPicker.pickPeaks(powerMags);
                peakPicker.fillPeakFrequencies(peakFrequencies);
                peakPicker.fillPeakPowerLevels(peakFrequencies, peakLevels);
            }
            nbPeaks = peakPicker.getNbPeaks();
        }

        for (int i = 0; i < nbBins; i++) {
            sourcePhases[i] = source[i].phiApprox();
        }

        // Plain phase vocoder: each bin is propagated on its own from its own previous output
        // phase.
        if (mode == Mode.VOCODER){
            computePhaseShiftsAllBins(source);
            for (int i = 0; i < nbBins; i++) {
                calculatePhasePropagation(sourcePhases, i);
            }
            // Without zero padding the spectra are scaled by about √2 before rotation.
            if (logZeroPad == 0) {
                for (int chan = 0; chan < nbChans; chan++) {
                    Cmplx[] spectrum = spectrums[chan];
                    for (int i = 0; i < nbBins; i++) {
                        spectrum[i].mul(1.414f);
                    }
                }
            }
            applyPhasePropagation(source, spectrums);

        } else if (mode == Mode.LOOSE_LOCKING || mode == Mode.LOOSE_ROTATOR_LOCKING){
            // Both loose modes start from per-bin propagation and then smooth across neighbours,
            // differing in what they smooth.
            computePhaseShiftsAllBins(source);
            for (int i = 0; i < nbBins; i++) {
                calculatePhasePropagation(sourcePhases, i);
            }
            if (mode == Mode.LOOSE_ROTATOR_LOCKING){
                Cmplx previous = new Cmplx();
                Cmplx locked = new Cmplx();
                // average each rotator with its neighbours
                previous.set(rotators[0]);
                // previous holds the bin's unsmoothed rotator before it is overwritten, so each
                // sum uses the original left neighbour, not the smoothed one; the first and last
                // bins keep their own rotators.
                for (int i = 1; i < nbBins - 1; i++) {
                    locked.set(0, 0);
                    locked.add(previous);
                    locked.add(rotators[i + 1]);
                    locked.add(rotators[i]);
                    previous.set(rotators[i]);
                    rotators[i].set(locked);
                    float mag = rotators[i].magApprox();
                    // A near-zero sum, e.g. neighbours pointing in opposite directions, falls back
                    // to the bin's own unsmoothed rotator, which previous now holds.
                    if (mag > Float.MIN_NORMAL) {
                        rotators[i].mul(1 / mag);
                    } else {
                        rotators[i].set(previous);
                    }
                }
            }
            applyPhasePropagation(source, spectrums);
            // Smooths after applying: prevOutSource now holds this frame's rotated source, and
            // each inner bin takes the angle of its three-bin sum while keeping its own magnitude,
            // in prevOutSource and in every channel; re receives the magnitude and im the angle
            // before toCartesianApprox converts them.
            if (mode == Mode.LOOSE_LOCKING) {
                Cmplx sum = new Cmplx();
                Cmplx previous = new Cmplx();

                previous.set(prevOutSource[0]);
                for (int i = 1; i < nbBins - 1; i++) {
                    sum.set(prevOutSource[i]);
                    sum.add(previous);
                    sum.add(prevOutSource[i + 1]);
                    previous.set(prevOutSource[i]);
                    float phi = sum.phiApprox();

                    // lock the phase of previous output samples spectrum
                    prevOutSource[i].re = prevOutSource[i].magApprox();
                    prevOutSource[i].im = phi;
                    prevOutSource[i].toCartesianApprox();

                    // lock the phase of new output samples spectrum
                    for (int chan = 0; chan < nbChans; chan++) {
                        spectrums[chan][i].re = spectrums[chan][i].magApprox();
                        spectrums[chan][i].im = phi;
                        spectrums[chan][i].toCartesianApprox();
                    }
                }
            }

        } else if (mode == Mode.IDENTITY_LOCKING){
            // Each peak is propagated from its own bin, and the peak's rotator is copied to every
            // bin of its region, from getPeakLowerBin up to getPeakUpperBin exclusive.
            computePhaseShiftsAllPeaks(source);
            for (int peakNum = 0; peakNum < nbPeaks; peakNum++) {
                int peakBin = peakPicker.getPeakBinIndex(peakNum);
                calculatePhasePropagation(sourcePhases, peakBin);
                int startBin = peakPicker.getPeakLowerBin(peakNum);
                int stopBin = peakPicker.getPeakUpperBin(peakNum);
                for (int i = startBin; i < stopBin; i++) {
                    rotators[i].set(rotators[peakBin]);
                }
            }
            applyPhasePropagation(source, spectrums);

        } else if (mode == Mode.FOLLOWING_LOCKING || mode == Mode.SCALED_LOCKING || mode == Mode.PHAVORIT){ // locking modes
            // The phase shift is measured against the previous frame's phase at the bin that owned
            // this peak's bin, so a peak that moved is tracked across bins.
            for (int peakIndex = 0; peakIndex < nbPeaks; peakIndex++) {
                int curBinIndex = peakPicker.getPeakBinIndex(peakIndex);
                int prevBinIndex = prevPeakBins[curBinIndex];
                computePhaseShift(source, curBinIndex, prevBinIndex);
            }
            populatePhaseShiftsIfWorth();
            int startBin, stopBin;
            // Two thresholds give 2 dB of hysteresis for PHAVORIT: a peak turns silent below -21
            // dB and only comes back above -19 dB, so a level hovering near one value does not
            // flip every frame.
            double threshold1 = AudioMath.dbToPowerLevel(-19);
            double threshold2 = AudioMath.dbToPowerLevel(-21);
            double phaseRotation;
            for (int peakNum = 0; peakNum < nbPeaks; peakNum++) {
                int peakBin = peakPicker.getPeakBinIndex(peakNum);
                // Continues from the previous output phase at the tracked owner bin.
                calculateUpdatedPhases(peakBin, prevPeakBins[peakBin]);
                if (mode == Mode.PHAVORIT){
                    double powerMag = source[peakBin].powerMag();
                    if (silents.get(peakBin)) {
                        if (powerMag > threshold1) {
                            // the peak comes back after silence: restart from the source phase
                            updatedPhases[peakBin] = sourcePhases[peakBin];
                            prevSourcePhases[peakBin] = 0;
                            silents.clear(peakBin);
                        }
                    } else {
                        if (powerMag < threshold2) {
                            silents.set(peakBin);
                        }
                    }
                }
                startBin = peakPicker.getPeakLowerBin(peakNum);
                stopBin = peakPicker.getPeakUpperBin(peakNum);
                // FOLLOWING_LOCKING gives the whole region the peak's rotator and makes the peak
                // the owner of every bin in it for the next frame.
                if (mode == Mode.FOLLOWING_LOCKING){
                    phaseRotation = updatedPhases[peakBin] - sourcePhases[peakBin];
                    rotators[peakBin].set(1, (float) phaseRotation);
                    rotators[peakBin].toCartesianApprox();
                    for (int i = startBin; i < stopBin; i++) {
                        rotators[i].set(rotators[peakBin]);
                        prevPeakBins[i] = peakBin;
                    }
                } else {
                    // Unwraps the source phases from startBin upward so each neighbour step stays
                    // within ±π; e.g. 3.0 followed by -3.0 is a step of -6.0, corrected to 0.283,
                    // so the second bin becomes 3.283.
                    double unwrappedPhase = sourcePhases[startBin];
                    unwrappedPhases[startBin] = unwrappedPhase;
                    double previousPhase = unwrappedPhase;
                    for (int i = startBin + 1; i < stopBin; i++) {
                        double currentPhase = sourcePhases[i];
                        double phaseDiff = currentPhase - previousPhase;
                        if (phaseDiff > Math.PI){
                            phaseDiff -= Math.PI * 2;
                        } else if (phaseDiff < -Math.PI){
                            phaseDiff += Math.PI * 2;
                        }
                        unwrappedPhase += phaseDiff;
                        unwrappedPhases[i] = unwrappedPhase;
                        previousPhase = currentPhase;
                    }
                    assert (peakBin >= startBin && peakBin <= stopBin);
                    for (int i = startBin; i < stopBin; i++) {
                        // Each bin's output phase keeps beta times its offset from the peak; with
                        // beta 1 every bin's rotation equals the peak's, updatedPhases[peakBin] -
                        // unwrappedPhases[peakBin], which is identity locking.
                        double updatedPhase = updatedPhases[peakBin] + beta * (unwrappedPhases[i] - unwrappedPhases[peakBin]);
                        phaseRotation = updatedPhase - unwrappedPhases[i];
                        rotators[i].set(1, (float) phaseRotation);
                        rotators[i].toCartesianApprox();
                        prevPeakBins[i] = peakBin;
                    }
                }
            }
            applyPhasePropagation(source, spectrums);

        } else if (mode == Mode.N_PEAKS_LOCKING_SCALED){
            // Peaks are propagated with tracking, then within each band the peaks above middleBin
            // are tied to the band's loudest peak by a common time delay, and finally scaled
            // locking spreads each peak's phase over its region; the band step must come first
            // because the region step reads the peak's updatedPhases.
            computePhaseShiftsAllPeaks(source);
            peakPicker.fillReverseArray();
            fillBandDominantPeaks();

            for (int peakNum = 0; peakNum < nbPeaks; peakNum++) {
                int curBinNum = peakPicker.getPeakBinIndex(peakNum);
                int prevBinNum = prevPeakBins[curBinNum];
                calculatePhasePropagation(sourcePhases, curBinNum, prevBinNum);
            }

            int middleBin = (int) (MIDDLE_FREQ_CUT * blockSize / 44100  + 0.5);
            for (int band = 0; band < nbBands; band++) {
                int peakNum0 = lockPeaks[band];
                int binNum0 = peakPicker.getPeakBinIndex(peakNum0);
                double frequency0 = frequencies[binNum0];
                double period0;
                // Bin 0 has frequency 0, because calculateUpdatedPhases falls back to binFreq,
                // which is 0 there; a period of 1 avoids dividing by zero.
                if (frequency0 > 0) {
                    period0 = (Math.PI * 2) / (frequency0);
                } else {
                    period0 = 1;
                }
                // The leader's phase advance becomes a delay in samples: negative shifts are
                // raised by 2π so the delay is never negative, then shift * period / 2π, which
                // equals shift / frequency. Example: frequency 0.1 rad per sample, period 62.83,
                // shift π gives a delay of 31.4 samples.
                double phaseShift0 = FastMath.wrap(updatedPhases[binNum0] - sourcePhases[binNum0]);
                if (phaseShift0 < 0){
                    phaseShift0 += Math.PI * 2;
                }
                double baseDelay0 = phaseShift0 * period0 / (Math.PI * 2);
                int i = bounds[band];
                while (i < bounds[band + 1]) {
                    int peakNum = peakPicker.findNearestPeakNum(i);
                    int peakBin = peakPicker.getPeakBinIndex(peakNum);
                    // A nearest peak whose bin equals i marks i as a peak bin; only those above
                    // middleBin take the leader's delay. Example: a delay of 31.4 on a peak of 0.3
                    // rad per sample (period 20.94) leaves 10.47 samples, a shift of π, which is
                    // 0.3 * 31.4 modulo 2π.
                    if (i == peakBin && i > middleBin) {
                        // identity phase locking
                        double frequency = frequencies[i];
                        double period;
                        if (frequency > 0) {
                            period = (Math.PI * 2) / (frequency);
                        } else {
                            period = 1;
                        }
                        double phaseDelay = baseDelay0 % period;
                        double phaseShift = phaseDelay * (Math.PI * 2) / period;
                        updatedPhases[i] = sourcePhases[i] + phaseShift;
                        rotators[i].set(1, (float) phaseShift);
                        rotators[i].toCartesianApprox();
                    }
                    i++;
                }
            }
            // Scaled locking spreads each peak's phase over its region, as in SCALED_LOCKING.
            for (int peakNum = 0; peakNum < nbPeaks; peakNum++) {
                int peakBin = peakPicker.getPeakBinIndex(peakNum);
                // scaled identity phase locking model
                int startBin = peakPicker.getPeakLowerBin(peakNum);
                int stopBin = peakPicker.getPeakUpperBin(peakNum);
                double unwrappedPhase = sourcePhases[startBin];
                unwrappedPhases[startBin] = unwrappedPhase;
                double previousPhase = unwrappedPhase;
                for (int i = startBin + 1; i < stopBin; i++) {
                    double currentPhase = sourcePhases[i];
                    double phaseDiff = currentPhase - previousPhase;
                    if (phaseDiff > Math.PI){
                        phaseDiff -= Math.PI * 2;
                    } else if (phaseDiff < -Math.PI){
                        phaseDiff += Math.PI * 2;
                    }
                    unwrappedPhase += phaseDiff;
                    unwrappedPhases[i] = unwrappedPhase;
                    previousPhase = currentPhase;
                }
                assert (peakBin >= startBin && peakBin <= stopBin);
                for (int i = startBin; i < stopBin; i++) {
                    double updatedPhase = updatedPhases[peakBin] + beta * (unwrappedPhases[i] - unwrappedPhases[peakBin]);
                    double phaseRotation = updatedPhase - unwrappedPhases[i];
                    rotators[i].set(1, (float) phaseRotation);
                    rotators[i].toCartesianApprox();
                    prevPeakBins[i] = peakBin;
                }
            }
            applyPhasePropagation(source, spectrums);

        } else if (mode == Mode.N_PEAKS_LOCKING_IDENTITY){
            // Same band step as N_PEAKS_LOCKING_SCALED, but the regions then copy the peak rotator
            // unchanged instead of scaling offsets by beta.
            computePhaseShiftsAllPeaks(source);
            peakPicker.fillReverseArray();
            fillBandDominantPeaks();

            for (int peakNum = 0; peakNum < nbPeaks; peakNum++) {
                int curBinNum = peakPicker.getPeakBinIndex(peakNum);
                int prevBinNum = prevPeakBins[curBinNum];
                calculatePhasePropagation(sourcePhases, curBinNum, prevBinNum);
            }

            int middleBin = (int) (MIDDLE_FREQ_CUT * blockSize / 44100 + 0.5);
            
            for (int band = 0; band < nbBands; band++) {
                int peakNum0 = lockPeaks[band];
                int binNum0 = peakPicker.getPeakBinIndex(peakNum0);
                double frequency0 = frequencies[binNum0];
                double period0;
                if (frequency0 > 0) {
                    period0 = (Math.PI * 2) / (frequency0);
                } else {
                    period0 = 1;
                }
                double phaseShift0 = FastMath.wrap(updatedPhases[binNum0] - sourcePhases[binNum0]);
                if (phaseShift0 < 0){
                    phaseShift0 += Math.PI * 2;
                }
                double baseDelay0 = phaseShift0 * period0 / (Math.PI * 2);
                int i = bounds[band];
                while (i < bounds[band + 1]) {
                    int peakNum = peakPicker.findNearestPeakNum(i);
                    int peakBin = peakPicker.getPeakBinIndex(peakNum);
                    if (i == peakBin && i > middleBin) {
                        // identity phase locking
                        double frequency = frequencies[i];
                        double period;
                        if (frequency > 0) {
                            period = (Math.PI * 2) / (frequency);
                        } else {
                            period = 1;
                        }
                        double phaseDelay = baseDelay0 % period;
                        double phaseShift = phaseDelay * (Math.PI * 2) / period;
                        updatedPhases[i] = sourcePhases[i] + phaseShift;
                        rotators[i].set(1, (float) phaseShift);
                        rotators[i].toCartesianApprox();
                    }
                    i++;
                }
            }
            for (int peakNum = 0; peakNum < nbPeaks; peakNum++) {
                int peakBin = peakPicker.getPeakBinIndex(peakNum);
                // identity phase locking model
                int startBin = peakPicker.getPeakLowerBin(peakNum);
                int stopBin = peakPicker.getPeakUpperBin(peakNum);
                for (int i = startBin; i < stopBin; i++) {
                    rotators[i].set(rotators[peakBin]);
                }
            }
            applyPhasePropagation(source, spectrums);

        } else if (mode == Mode.N_PEAKS_AVG){
            // Untracked estimate for every peak, then each band replaces its peak phases with one
            // weighted average delay, with no middleBin limit.
            computePhaseShiftsAllPeaks(source);
            peakPicker.fillReverseArray();

            for (int peakNum = 0; peakNum < nbPeaks; peakNum++) {
                int binNum = peakPicker.getPeakBinIndex(peakNum);
                calculateUpdatedPhases(binNum, binNum);
            }
            for (int band = 0; band < nbBands; band++) {
                averager.reset();
                int i = bounds[band];
                while (i < bounds[band + 1]) {
                    int peakNum = peakPicker.findNearestPeakNum(i);
                    int peakBin = peakPicker.getPeakBinIndex(peakNum);
                    if (i == peakBin) {
                        double frequency = frequencies[i];
                        double period;
                        if (frequency > 0) {
                            period = (Math.PI * 2) / (frequency);
                        } else {
                            period = 1;
                        }
                        double phaseShift = FastMath.wrap(updatedPhases[i] - sourcePhases[i]);
                        if (phaseShift < 0) {
                            phaseShift += Math.PI * 2;
                        }
                        double baseDelay = phaseShift * period / (Math.PI * 2);
                        // Each peak contributes its delay and period weighted by its magnitude, so
                        // louder peaks pull the average more.
                        double weight = source[i].magApprox();
                        averager.add(baseDelay, period, weight);
                    }
                    i++;
                }
                // A band without peak bins adds nothing, and the second pass then changes no bin
                // either.
                double averagePhaseDelay = averager.computeAverage();
                i = bounds[band];
                while (i < bounds[band + 1]) {
                    int peakNum = peakPicker.findNearestPeakNum(i);
                    int peakBin = peakPicker.getPeakBinIndex(peakNum);
                    if (i == peakBin) {
                        double frequency = frequencies[i];
                        double period;
                        if (frequency > 0) {
                            period = (Math.PI * 2) / (frequency);
                        } else {
                            period = 1;
                        }
                        double phaseDelay = averagePhaseDelay % period;
                        double phaseShift = phaseDelay * (Math.PI * 2) / period;
                        updatedPhases[i] = sourcePhases[i] + phaseShift;
                        rotators[i].set(1, (float) phaseShift);
                        rotators[i].toCartesianApprox();
                    }
                    i++;
                }
            }
            for (int peakNum = 0; peakNum < nbPeaks; peakNum++) {
                int peakBin = peakPicker.getPeakBinIndex(peakNum);
                // identity phase locking model
                int startBin = peakPicker.getPeakLowerBin(peakNum);
                int stopBin = peakPicker.getPeakUpperBin(peakNum);
                for (int i = startBin; i < stopBin; i++) {
                    rotators[i].set(rotators[peakBin]);
                }
            }
            applyPhasePropagation(source, spectrums);

        } else if (mode == Mode.PIECEWISE_SHIFT) {
            // Each peak's measured delay is snapped to the nearest of nbBands fixed candidate
            // delays, compared modulo the peak's period.
            computePhaseShiftsAllPeaks(source);
            peakPicker.fillReverseArray();

            for (int peakNum = 0; peakNum < nbPeaks; peakNum++) {
                int binNum = peakPicker.getPeakBinIndex(peakNum);
                calculatePhasePropagation(sourcePhases, binNum);
            }

            for (int peakNum = 0; peakNum < nbPeaks; peakNum++) {
                int peakBin = peakPicker.getPeakBinIndex(peakNum);
                double frequency = frequencies[peakBin];
                double period;
                if (frequency > 0) {
                    period = (Math.PI * 2) / (frequency);
                } else {
                    period = 1;
                }
                double phaseShift = FastMath.wrap(updatedPhases[peakBin] - sourcePhases[peakBin]);
                if (phaseShift < 0) {
                    phaseShift += Math.PI * 2;
                }
                double phaseDelay = phaseShift * period / (Math.PI * 2);

                double bestPhaseDelay = 0;
                double bestDelay = 0;
                double bestDiff = Double.POSITIVE_INFINITY;
                // Candidates are (k / nbBands)^1.1 * blockSize, denser toward 0; e.g. nbBands 25,
                // blockSize 4096, k 5 gives 0.2^1.1 = 0.170, about 697 samples. k 0 gives delay 0
                // and so a rotation of 0.
                for (int k = 0; k < nbBands; k++) {
                    double curDelay0 = (double) k / nbBands;
                    curDelay0 = Math.pow(curDelay0, 1.1);
                    double curDelay = curDelay0 * blockSize;
                    double curPhaseDelay = curDelay % period;
                    double diff = Math.abs(curPhaseDelay - phaseDelay);
                    // The candidate chosen for this peak number last frame has its distance
                    // halved, so the choice changes only when another candidate's distance is
                    // below half of it; on equal distances the smaller k wins because the test is
                    // strict.
                    if (curDelay == prevDelays[peakNum]){
                        diff /= 2;
                    }
                    if (diff < bestDiff){
                        bestDiff = diff;
                        bestDelay = curDelay;
                        bestPhaseDelay = curPhaseDelay;
                    }
                }
                prevDelays[peakNum] = bestDelay;
                phaseShift = bestPhaseDelay * (Math.PI * 2) / period;
                updatedPhases[peakBin] = sourcePhases[peakBin] + phaseShift;
                rotators[peakBin].set(1, (float) phaseShift);
                rotators[peakBin].toCartesianApprox();
            }
            for (int peakNum = 0; peakNum < nbPeaks; peakNum++) {
                int peakBin = peakPicker.getPeakBinIndex(peakNum);
                // identity phase locking model
                int startBin = peakPicker.getPeakLowerBin(peakNum);
                int stopBin = peakPicker.getPeakUpperBin(peakNum);
                for (int i = startBin; i < stopBin; i++) {
                    rotators[i].set(rotators[peakBin]);
                }
            }
            applyPhasePropagation(source, spectrums);

        } else if (mode == Mode.HARMONICS){
            // Uses powerMags from the last frame on which peaks were picked.
            List<HarmonicSound> sounds = harmonicSoundsDetector.detectHarmonicSounds(powerMags);

            computePhaseShiftsAllPeaks(source);
            averager.reset();
            BitSet harmonicPeaks = new BitSet();
            int firstK = 0;
            int peakNum = 0;

            while (peakNum < nbPeaks){
                int peakBin = peakPicker.getPeakBinIndex(peakNum);

                // Every peak is first propagated on its own from its own bin.
                calculatePhasePropagation(sourcePhases, peakBin);

                double frequency = frequencies[peakBin];
                boolean isHarmonic = false;
                for (HarmonicSound sound : sounds) {
                    int k = 0;
                    for (FrequencyPeak freqPeak : sound.getHarmonics()) {
                        if (freqPeak != null){
                            // Harmonic frequencies are multiplied by 2π for comparison with the
                            // radian-per-sample estimates; distance returns the larger over the
                            // smaller, so 1.02 means within 2 percent.
                            double hFreq = freqPeak.getFrequency() * Math.PI * 2;
                            if (distance(hFreq, frequency) < 1.02){
                                isHarmonic = true;
                                // firstK stays open while it is 0, so a match at harmonic index 0
                                // does not fix it and a later match at a higher index does.
                                if (firstK <= 0){
                                    firstK = k;
                                }
                            }
                        }
                        k++;
                    }
                }

                if (isHarmonic) harmonicPeaks.set(peakNum);
                peakNum++;
            }
            // The first harmonic peak in peak order sets the shared delay, its own delay times
            // firstK (0 when no match above index 0 was found), and keeps its propagated rotator.
            double lockPeaksPhaseDelay = 0;
            boolean fillLockPhasePeaks = true;

            for (int peakNum1 = 0; peakNum1 < nbPeaks; peakNum1++) {
                int peakBin = peakPicker.getPeakBinIndex(peakNum1);
                if (harmonicPeaks.get(peakNum1)){
                    if (fillLockPhasePeaks){
                        double frequency0 = frequencies[peakBin];
                        double period0;
                        if (frequency0 > 0) {
                            period0 = (Math.PI * 2) / (frequency0);
                        } else {
                            period0 = 1;
                        }
                        double phaseShift0 = FastMath.wrap(updatedPhases[peakBin] - sourcePhases[peakBin]);
                        if (phaseShift0 < 0){
                            phaseShift0 += Math.PI * 2;
                        }
                        lockPeaksPhaseDelay = phaseShift0 * period0 / (Math.PI * 2);
                        lockPeaksPhaseDelay *= firstK;
                        fillLockPhasePeaks = false;
                    } else {
                        double frequency = frequencies[peakBin];
                        double period;
                        if (frequency > 0) {
                            period = (Math.PI * 2) / (frequency);
                        } else {
                            period = 1;
                        }
                        // Later harmonic peaks move only 70 percent of the wrapped gap toward the
                        // phase implied by the shared delay; e.g. an old phase of 0.0 and a target
                        // of 1.0 give 0.7.
                        double phaseDelay = lockPeaksPhaseDelay % period;
                        double phaseShift = phaseDelay * (Math.PI * 2) / period;
                        double newUpdatedPhase = FastMath.wrap(sourcePhases[peakBin] + phaseShift);
                        double oldUpdatedPhase = FastMath.wrap(updatedPhases[peakBin]);

                        double deltaPhase = newUpdatedPhase - oldUpdatedPhase;
                        if (deltaPhase > Math.PI){
                            deltaPhase -= Math.PI * 2;
                        } else if (deltaPhase < -Math.PI){
                            deltaPhase += Math.PI * 2;
                        }
                        updatedPhases[peakBin] += deltaPhase * 0.7;
                        double phaseRotation = updatedPhases[peakBin] - sourcePhases[peakBin];
                        rotators[peakBin].set(1, (float) phaseRotation);
                        rotators[peakBin].toCartesianApprox();
                    }
                }
            }

            // Spreads each peak's rotator over its region, as in identity locking.
            for (int peakNum1 = 0; peakNum1 < nbPeaks; peakNum1++) {
                int peakBin = peakPicker.getPeakBinIndex(peakNum1);
                // identity phase locking model
                int startBin = peakPicker.getPeakLowerBin(peakNum1);
                int stopBin = peakPicker.getPeakUpperBin(peakNum1);
                for (int i = startBin; i < stopBin; i++) {
                    rotators[i].set(rotators[peakBin]);
                }
            }
            applyPhasePropagation(source, spectrums);
        }

        // only one frame out of skipCount is output, the others are silenced
        if (outputOverlapCounter != 0) {
            for (int chan = 0; chan < nbChans; chan++){
                Cmplx[] spectrum = spectrums[chan];
                for (int i = 0; i < nbBins; i++) {
                    spectrum[i].set(0,0);
                }
            }
        }
        outputOverlapCounter = (outputOverlapCounter + 1) % skipCount;

        // Stored after the mode step, which needed the previous values.
        for (int i = 0; i < nbBins; i++) {
            prevSourcePhases[i] = sourcePhases[i];
        }

        // Restores both source and spectrums; source is the caller's array and was flipped in
        // place, so this restores it too.
        normalize(source, spectrums);

        // Every 500 frames each rotator is divided by its exact magnitude, bringing it back to
        // unit length.
        resetCounter++;
        if (resetCounter >= 500){
            resetCounter = 0;
            for (int i = 0; i < nbBins; i++) {
                Cmplx pr = rotators[i];
                pr.mul(1 / pr.mag());
            }
        }
        // Only cycleCounter modes advance it, so for the others peaks are picked on every frame.
        if (mode.isCycleCounter()){
            cycleCounter = (cycleCounter + 1) % inputOverlap;
        }
    }

    /**
     * Conjugates every bin and negates the even ones, in the source and in each channel. Both
     * steps are their own inverse and commute, so a second call undoes the first; negating even
     * bins is, up to an overall sign, multiplying bin k by (-1)^k, which for a DFT matches a
     * circular shift by half the block.
     */
    private void normalize(Cmplx[] inputs, Cmplx[][] spectrums) {
        for (int i = 0; i < nbBins; i++) {
            inputs[i].im *= -1;
        }
        for (int chan = 0; chan < spectrums.length; chan++){
            for (int i = 0; i < nbBins; i++) {
                spectrums[chan][i].im *= -1;
            }
        }
        for (int i = 0; i < nbBins; i+=2) {
            inputs[i].mul(-1);
        }
        for (int chan = 0; chan < spectrums.length; chan++){
            for (int i = 0; i < nbBins; i+=2) {
                spectrums[chan][i].mul(-1);
            }
        }
    }

    /**
     * Ratio of the larger to the smaller frequency, at least 1; a zero frequency gives infinity or
     * NaN, which fails the 1.02 test.
     */
    private double distance(double freq1, double freq2) {
        return freq1 > freq2 ? freq1 / freq2 : freq2 / freq1;
    }

    /**
     * Untracked variant: every bin is compared with itself in the previous frame.
     */
    private void computePhaseShiftsAllBins(Cmplx[] source){
        for (int i = 0; i < nbBins; i++) {
            computePhaseShift(source, i, i);
        }
        populatePhaseShiftsIfWorth();
    }

    /**
     * Peak bins only, each compared with the same bin in the previous frame; other entries of
     * phaseShifts0 keep values from earlier frames.
     */
    private void computePhaseShiftsAllPeaks(Cmplx[] source) {
        int nbPeaks = peakPicker.getNbPeaks();
        for (int peakIndex = 0; peakIndex < nbPeaks; peakIndex++) {
            int binIndex = peakPicker.getPeakBinIndex(peakIndex);
            computePhaseShift(source, binIndex, binIndex);
        }
        populatePhaseShiftsIfWorth();
    }

    /**
     * One ±2π correction keeps the difference within [-π, π] as long as both phases lie within one
     * 2π span; e.g. 3.0 minus -3.0 gives 6.0, corrected to -0.283.
     */
    private void computePhaseShift(Cmplx[] source, int curBinNum, int prevBinNum) {
        float phase = sourcePhases[curBinNum];
        float prevPhase = prevSourcePhases[prevBinNum];
        float phaseShift = phase - prevPhase;
        if (phaseShift > Math.PI){
            phaseShift = (float) (phaseShift - Math.PI * 2);
        } else if (phaseShift < -Math.PI){
            phaseShift = (float) (phaseShift + Math.PI * 2);
        }
        phaseShifts0[curBinNum] = phaseShift;
    }

    /**
     * Copies all bins, so phaseShifts also carries entries measured in earlier frames for bins not
     * updated now.
     */
    private void populatePhaseShiftsIfWorth(){
        System.arraycopy(phaseShifts0, 0, phaseShifts, 0, nbBins);
    }

    /**
     * binFreq = 2πk / blockSize; the measured shift minus the expected advance inHop * binFreq,
     * wrapped, is the deviation, and frequency = binFreq + deviation / inHop. Example: blockSize
     * 4096, bin 100, inHop 1024 give binFreq 0.15340 and an expected 50π, so a measured shift of
     * 0.5 gives deviation 0.5 and frequency 0.15389. The output phase adds frequency * outHop to
     * the previous output phase at prevBinNum; a non-positive estimate is stored as binFreq, but
     * the phase still uses the raw estimate.
     */
    private void calculateUpdatedPhases(int curBinNum, int prevBinNum) {
        double binFreq = 2 * Math.PI * curBinNum / blockSize;
        double inPhaseShift = phaseShifts[curBinNum];
        double expectedShift = inHop * binFreq;
        double phi = FastMath.wrap(inPhaseShift - expectedShift);
        double frequency = binFreq + phi / inHop;
        frequencies[curBinNum] = frequency > 0 ? frequency : binFreq;
        updatedPhases[curBinNum] = prevOutSource[prevBinNum].phiApprox() + frequency * outHop;
    }

    private void calculatePhasePropagation(float[] sourcePhases, int binNum) {
        calculatePhasePropagation(sourcePhases, binNum, binNum);
    }

    /**
     * The rotation is the gap between the target phase and the current source phase, so
     * multiplying the source bin by it gives the target angle.
     */
    private void calculatePhasePropagation(float[] sourcePhases, int curBinNum, int prevBinNum) {
        calculateUpdatedPhases(curBinNum, prevBinNum);
        double phaseRotation = updatedPhases[curBinNum] - sourcePhases[curBinNum];
        rotators[curBinNum].set(1, (float) phaseRotation);
        rotators[curBinNum].toCartesianApprox();
    }

    /**
     * Every channel is rotated by the same per-bin factor, and the rotated analysed source, not
     * any channel, is saved as next frame's phase reference.
     */
    private void applyPhasePropagation(Cmplx[]inputs, Cmplx[][] spectrums) {
        int nbChans = spectrums.length;
        for (int chan = 0; chan < nbChans; chan++){
            Cmplx[] spectrum = spectrums[chan];
            for (int i = 0; i < nbBins; i++) {
                spectrum[i].mul(rotators[i]);
            }
        }
        for (int i = 0; i < nbBins; i++) {
            prevOutSource[i].set(inputs[i]);
            prevOutSource[i].mul(rotators[i]);
        }
    }

    /**
     * Recomputed only when cycleCounter is 0; for each band, every bin's nearest peak is checked
     * and the one with the highest level wins, the first on ties. A band whose levels never exceed
     * -1 keeps peak 0.
     */
    private void fillBandDominantPeaks() {
        if (cycleCounter == 0) {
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
    }

    /**
     * Drops the per-run arrays; startProcessing must run again before process.
     */
    @Override
    public void stopProcessing() {
        super.stopProcessing();
        phaseShifts0 = null;
        phaseShifts = null;
        sourcePhases = null;
        prevSourcePhases = null;
        prevOutSource = null;
        frequencies = null;
        updatedPhases = null;
        unwrappedPhases = null;
        rotators = null;
        powerMags = null;
        peakPicker = null;
        peakFrequencies = null;
        peakLevels = null;
        prevPeakBins = null;
        prevDelays = null;
    }
}
