/*
 * Splits each spectrum bin into a long-sound part and a short-sound part, based on how long the
 * bin's power stays within a tolerance, then rescales the bin by the two user levels.
 * startProcessing builds per-scale ProcessData. createSerialSections then builds the per-scale
 * SharedData tracking state, which needs the lengths computed earlier, and publishes it;
 * setSerialSections fetches that same array, so instances share one tracker. Each process call
 * pushes the new frame into the shared buffer, updates run lengths and hold counters, reads back a
 * frame delayed by the split length and weights it. getFourierLatency reports that delay.
 */
package ch.tachyon.sonics.effect.separation;

import ch.tachyon.sonics.effect.base.fourier.FourierProcessingType;
import ch.tachyon.sonics.effect.base.fourier.FourierSimpleEffectBase;
import ch.tachyon.sonics.effect.base.fourier.FourierSpec;
import ch.tachyon.sonics.effect.base.fourier.IFourierLatency;
import ch.tachyon.sonics.effect.utils.FloatMatrixBuffer;
import ch.tachyon.tunnel.plugin.IProcessingInfo;
import ch.tachyon.tunnel.plugin.opt.doc.Category;
import ch.tachyon.tunnel.plugin.opt.doc.Description;
import ch.tachyon.tunnel.plugin.opt.doc.Name;
import ch.tachyon.tunnel.plugin.opt.spec.OverTime;
import ch.tachyon.tunnel.plugin.opt.spec.SampleRates;
import ch.tachyon.tunnel.plugin.opt.thread.IMtContext;
import ch.tachyon.tunnel.plugin.opt.thread.ISerialSection;
import ch.tachyon.tunnel.plugin.opt.thread.ISerialSectionFactory;
import ch.tachyon.tunnel.plugin.opt.thread.ISerialSectionPool;
import ch.tachyon.tunnel.plugin.param.Order;
import ch.tachyon.tunnel.plugin.param.Range;
import ch.tachyon.tunnel.plugin.param.Scale;
import ch.tachyon.tunnel.plugin.param.ScaleType;
import ch.tachyon.tunnel.plugin.param.Unit;

import java.util.BitSet;

import org.welrano.common.audio.AudioMath;
import org.welrano.common.math.Cmplx;

@Category("Separation")
@Name("Length Splitter Single")
@Description("Split long and short sounds\n(experimental)")
@SampleRates(min = 8000.0f, max = 192000.0f)
@OverTime(parameterName = "quality", minValue = 4)
public class LengthSplitterSingle extends FourierSimpleEffectBase implements IFourierLatency {
    /**
     * Key under which the SharedData array is registered in createSerialSections and looked up in
     * setSerialSections.
     */
    private static final String TRACKING_SS_NAME = LengthSplitter.class.getName() + ".tracking";

    /**
     * Smoothing factor per 512-sample frame step; startProcessing raises it to the power step/512,
     * so a 1024-sample step gives 0.9 × 0.9 = 0.81 per frame and the decay per second stays the
     * same across scales.
     */
    private static final float MAG_DECAY_512 = 0.90f;
    /**
     * Per-frame decay of the short-to-long crossfade, scaled by step/512 in the same way as
     * MAG_DECAY_512.
     */
    private static final float SHORT_DECAY = 0.70f;

    private float variationTolerance;
    private double durationSplit;
    private float longSoundsLevel;
    private float shortSoundsLevel;
    private int quality;

    private ProcessData[] datas;
    private SharedData[] shareds;

    private ISerialSection ssTracking;

    /**
     * Per-scale constants and scratch: length is the split duration in frames, powerMags first
     * holds the incoming power and later the delayed frame's power, and longBins marks the bins
     * classified as long.
     */
    private static class ProcessData {
        int length;
        float magDecay;
        float shortDecay;
        float[] powerMags;
        BitSet longBins;
    };

    /**
     * Per-scale state kept across frames: the frame delay buffer, each bin's continuous run
     * length, hold counter, smoothed power, power floor and crossfade factor; all arrays start at
     * zero.
     */
    private static class SharedData {
        FloatMatrixBuffer buffer;
        int[] curLength;
        int[] curState;
        float[] curMag;
        float[] floorMags;
        float[] shortDecays;
    };

    @Order(1)
    @Range(minValue = 0, maxValue = 1, defaultValue = 1)
    public float getLongSoundsLevel() {
        return longSoundsLevel;
    }

    public void setLongSoundsLevel(float steadyLevel) {
        this.longSoundsLevel = steadyLevel;
    }

    @Order(2)
    @Range(minValue = 0, maxValue = 1, defaultValue = 0)
    public float getShortSoundsLevel() {
        return shortSoundsLevel;
    }

    public void setShortSoundsLevel(float otherLevel) {
        this.shortSoundsLevel = otherLevel;
    }

    @Order(3)
    @Unit("ms")
    @Range(minValue = 50, maxValue = 2000, defaultValue = 200)
    @Scale(ScaleType.LOGARITHMIC)
    @Description("Length split point.\nMinimum duration of a long sound\nMaximum duration of a short sound")
    public double getDurationSplit() {
        return durationSplit;
    }

    public void setDurationSplit(double duration) {
        this.durationSplit = duration;
    }

    @Order(4)
    @Unit("dB")
    @Range(minValue = 1, maxValue = 9, defaultValue = 5)
    @Scale(value = ScaleType.LINEAR, steps = 8)
    @Description("Maximum amplitude variation for a long sound\nAn amplitude variation greater than this value is considered as a new sound")
    public float getVariationTolerance() {
        return variationTolerance;
    }

    public void setVariationTolerance(float maxSkew) {
        this.variationTolerance = maxSkew;
    }

    @Order(5)
    @Description("Precision of the result\nHigher values mean less transient smearing but slower processing")
    @Range(minValue = 1, maxValue = 4, defaultValue = 2)
    public int getQuality() {
        return quality;
    }

    public void setQuality(int quality) {
        this.quality = quality;
    }

    /**
     * Chooses the transform layout from quality; any value outside 1 to 4 leaves fs with only its
     * sample rate and latency provider set.
     */
    @Override
    protected FourierSpec getSpecs(IProcessingInfo processingInfo) {
        FourierSpec fs = new FourierSpec(processingInfo.getSampleRate());
        fs.setFourierLatency(this);
        if (quality == 1) {
            fs.setProcessingType(FourierProcessingType.SIMPLE);
            fs.setBaseResolution(4096);
            fs.setOverlap(4);
        } else if (quality == 2) {
            fs.setProcessingType(FourierProcessingType.MULTI_SCALE);
            fs.setResolution(4096, 4, 2, 4, 1, true);
            fs.setMaxSynthesisSize(4096);
            fs.setRequiresSource(true);
            fs.setOverlap(4);
        } else if (quality == 3) {
            fs.setProcessingType(FourierProcessingType.MULTI_SCALE);
            fs.setResolution(4096, 4, 3, 4, 1, true);
            fs.setMaxSynthesisSize(4096);
            fs.setRequiresSource(true);
            fs.setOverlap(8);
        } else if (quality == 4) {
            fs.setProcessingType(FourierProcessingType.LOCKED_MULTI_SCALE);
            fs.setResolution(4096, 4, 3, 4, 1, true);
            fs.setMaxSynthesisSize(4096);
            fs.setRequiresSource(true);
            fs.setOverlap(4);
        }
        return fs;
    }

    @Override
    public void startProcessing(IProcessingInfo processingInfo) {
        // super.startProcessing runs first because the scale count, bin counts and frame distances
        // read below come from the base class.
        super.startProcessing(processingInfo);
        final int nbScales = super.getNbScales();
        datas = new ProcessData[nbScales];
        for (int resNum = 0; resNum < nbScales; resNum++) {
            ProcessData data = new ProcessData();
            this.datas[resNum] = data;
            final int nbBins = super.getNbBins(resNum);
            // Split duration converted to frames and rounded: 200 ms at 48000 Hz with a
            // 1024-sample step gives 9600 / 1024 = 9.375, so 9 frames.
            data.length = (int) ((durationSplit * processingInfo.getSampleRate() / 1000 / super.getDistanceBetweenFrames(resNum)) + 0.5);
            data.powerMags = new float[nbBins];
            data.longBins = new BitSet(nbBins);
            float ratio = super.getDistanceBetweenFrames(resNum) / 512f;
            data.magDecay = (float) Math.pow(MAG_DECAY_512, ratio);
            data.shortDecay = (float) Math.pow(SHORT_DECAY, ratio);
        }
    }

    private void initSharedData(IMtContext mtContext) {
        final int nbScales = super.getNbScales();
        shareds = new SharedData[nbScales];
        for (int resNum = 0; resNum < nbScales; resNum++) {
            SharedData shared = new SharedData();
            shareds[resNum] = shared;
            final int nbBins = super.getNbBins(resNum);
            // One row more than the delay in frames, so the frame pushed data.length calls earlier
            // can still be read back.
            shared.buffer = new FloatMatrixBuffer(nbBins, datas[resNum].length + 1);
            shared.curLength = new int[nbBins];
            shared.curState = new int[nbBins];
            shared.curMag = new float[nbBins];
            shared.floorMags = new float[nbBins];
            shared.shortDecays = new float[nbBins];
        }
    }

    /**
     * Delay in samples equals the hold length in frames times the step; it reads datas, so it is
     * only valid between startProcessing and stopProcessing.
     */
    @Override
    public int getFourierLatency(int step, int fftSize, int resolution) {
        return step * datas[resolution].length;
    }

    /**
     * The steps must run in this order: the new frame is stored and tracked before the delayed
     * frame is read and weighted, so a frame's classification can use the data.length frames that
     * follow it.
     */
    @Override
    public void process(int fftSize, int resolution, Cmplx[] source, Cmplx[] spectrum, int channelNum, long position, int step) {
        final int nbBins = spectrum.length;
        // Tolerance in dB converted to a power ratio, which results of ratio() are compared
        // against.
        final float maxRatio = (float) AudioMath.dbToPowerLevel(-variationTolerance);
        ProcessData data = datas[resolution];
        SharedData shared = shareds[resolution];

        pushMagnitudes(source, spectrum, nbBins, data, shared);
        trackLength(nbBins, maxRatio, data, shared);
        updateCurState(nbBins, data, shared);
        gatherResults(spectrum, nbBins, data, shared);
        applyResults(spectrum, nbBins, data, shared);
    }

    /**
     * Stores the power of the unmodified source bins, which drives tracking, together with the
     * spectrum that is output later.
     */
    private void pushMagnitudes(Cmplx[] source, Cmplx[] spectrum, final int nbBins, ProcessData data, SharedData shared) {
        for (int i = 0; i < nbBins; i++) {
            data.powerMags[i] = source[i].powerMag();
        }
        shared.buffer.push(data.powerMags, spectrum);
    }

    /**
     * A bin continues its run when its new power is within tolerance of its smoothed power, or
     * failing that when the better of its two neighbours is, so a sound drifting by one bin keeps
     * its run. A continuing run increments the length and blends the new power into curMag; a
     * broken run restarts at zero with curMag set to the new power. A bin whose smoothed and new
     * power are both zero gets ratio 0 and never builds a run.
     */
    private void trackLength(final int nbBins, final float maxRatio, ProcessData data, SharedData shared) {
        for (int i = 0; i < nbBins; i++) {
            float prevMag = shared.curMag[i];
            float nextMag = getPowerMag(data, i);
            boolean continuous = ratio(prevMag, nextMag) >= maxRatio;
            if (!continuous) {
                // Out-of-range neighbours read as 0 and give ratio 0, so an edge bin only compares
                // against its one real neighbour.
                float nextMagU = getPowerMag(data, i - 1);
                float nextMagD = getPowerMag(data, i + 1);
                float ratioU = ratio(prevMag, nextMagU);
                float ratioD = ratio(prevMag, nextMagD);
                if (ratioU > ratioD) {
                    if (ratioU >= maxRatio) {
                        continuous = true;
                    }
                } else {
                    if (ratioD >= maxRatio) {
                        continuous = true;
                    }
                }
            }

            if (continuous) {
                shared.curLength[i]++;
                shared.curMag[i] = shared.curMag[i] * data.magDecay + nextMag * (1 - data.magDecay);
            } else {
                shared.curLength[i] = 0;
                shared.curMag[i] = nextMag;
            }
        }
    }

    /**
     * Once a run reaches data.length frames, the hold counter is reset to data.length; after that
     * it counts down by one per frame, so a bin stays long for data.length frames after its run
     * falls below the split.
     */
    private void updateCurState(final int nbBins, ProcessData data, SharedData shared) {
        for (int i = 0; i < nbBins; i++) {
            if (shared.curLength[i] >= data.length) {
                shared.curState[i] = data.length;
            } else if (shared.curState[i] > 0) {
                shared.curState[i]--;
            }
        }
    }

    private void gatherResults(Cmplx[] spectrum, final int nbBins, ProcessData data, SharedData shared) {
        data.longBins.clear();
        // Reads back, at offset -data.length, the stored spectrum and source power into spectrum
        // and powerMags, replacing the current frame's values.
        shared.buffer.pop(-data.length, spectrum, data.powerMags);

        for (int i = 0; i < nbBins; i++) {
            data.longBins.set(i, shared.curState[i] > 0);
        }
    }

    /**
     * Long bins crossfade from the short level to the long level. shortDecays is set to 1 while a
     * bin is short and multiplied by shortDecay on each long frame, so at 0.7 the first long frame
     * weights short by 0.7 and long by 0.3, and the next by 0.49 and 0.51. A bin that is long from
     * the very first frame starts at 0 and takes the long level at once.
     */
    private void applyResults(Cmplx[] spectrum, final int nbBins, ProcessData data, SharedData shared) {
        for (int i = 0; i < nbBins; i++) {
            if (data.longBins.get(i)) {
                float shortRatio = shared.shortDecays[i] * data.shortDecay;
                shared.shortDecays[i] = shortRatio;
                spectrum[i].mul(longSoundsLevel * (1 - shortRatio) + shortSoundsLevel * shortRatio);
                shared.floorMags[i] = data.powerMags[i];
            } else {
                // For a short bin, the power up to the lowest value seen since the bin was last
                // long gets the long level, and the excess gets the short level; for example,
                // floor 2 and power 8 give ratio 0.25, so the gain is 0.25 × long + 0.75 × short.
                shared.floorMags[i] = Math.min(shared.floorMags[i], data.powerMags[i]);
                float ratio = 1;
                // Near-zero power skips the division and leaves ratio at 1, which gives the long
                // level alone.
                if (data.powerMags[i] > Float.MIN_NORMAL) {
                    ratio = shared.floorMags[i] / data.powerMags[i];
                }
                spectrum[i].mul(longSoundsLevel * ratio + shortSoundsLevel * (1 - ratio));
                shared.shortDecays[i] = 1;
            }
        }
    }

    private float getPowerMag(ProcessData data, int binIndex) {
        if (binIndex < 0 || binIndex >= data.powerMags.length) {
            return 0;
        }
        return data.powerMags[binIndex];
    }

    /**
     * Divides the smaller value by the larger, so the result lies in 0 to 1 whatever the argument
     * order, and is 0 when the larger value is not positive; 2 and 8 give 0.25 either way.
     */
    private static float ratio(float curMag, float otherMag) {
        if (curMag > otherMag) {
            return curMag <= 0 ? 0 : otherMag / curMag;
        } else {
            return otherMag <= 0 ? 0 : curMag / otherMag;
        }
    }

    @Override
    public void stopProcessing() {
        super.stopProcessing();
        datas = null;
    }

    /**
     * initSharedData reads datas[resNum].length, so startProcessing must have run before this.
     */
    @Override
    public void createSerialSections(ISerialSectionFactory factory) {
        super.createSerialSections(factory);
        initSharedData(factory.getMtContext());
        ssTracking = factory.createSerialSection(TRACKING_SS_NAME, shareds);
    }

    /**
     * Replaces any local shared state with the array registered under the key, so every instance
     * joined to the section tracks with the same data.
     */
    @Override
    public void setSerialSections(ISerialSectionPool pool) {
        super.setSerialSections(pool);
        ssTracking = pool.getSerialSection(TRACKING_SS_NAME);
        shareds = ssTracking.getUserData(SharedData[].class);
    }
}
