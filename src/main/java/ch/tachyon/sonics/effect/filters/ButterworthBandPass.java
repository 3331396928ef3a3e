/*
 * Filters audio with a recursive Butterworth filter. The cut frequencies are held as fractions of
 * the sample rate, and at startProcessing they decide whether the FilterEngine is a low-pass,
 * high-pass or band-pass, or whether there is no engine at all. startProcessing also measures how
 * long the filter's impulse response lasts, or reuses a value already held in the processing
 * storage, and getRequiredFramesBefore reports that length. process clamps the input, filters it
 * in place, flushes tiny values to zero and clears engine denormals at intervals. startProcessing
 * must run before process, and stopProcessing drops the engine.
 */
package ch.tachyon.sonics.effect.filters;

import static java.lang.Math.abs;
import static java.lang.Math.max;
import static java.lang.Math.min;

import ch.tachyon.sonics.effect.timbre.rollers.FilterEngine;
import ch.tachyon.tunnel.plugin.IProcessingInfo;
import ch.tachyon.tunnel.plugin.ISimpleEffect;
import ch.tachyon.tunnel.plugin.IStorage;
import ch.tachyon.tunnel.plugin.opt.callback.ILoadUnload;
import ch.tachyon.tunnel.plugin.opt.callback.IStartStop;
import ch.tachyon.tunnel.plugin.opt.doc.Category;
import ch.tachyon.tunnel.plugin.opt.doc.Description;
import ch.tachyon.tunnel.plugin.opt.doc.Name;
import ch.tachyon.tunnel.plugin.opt.spec.ITimeLocal;
import ch.tachyon.tunnel.plugin.opt.thread.Live;
import ch.tachyon.tunnel.plugin.opt.thread.MultiThreading;
import ch.tachyon.tunnel.plugin.param.Order;
import ch.tachyon.tunnel.plugin.param.Range;
import ch.tachyon.tunnel.plugin.param.SampleRateTransform;
import ch.tachyon.tunnel.plugin.param.Scale;
import ch.tachyon.tunnel.plugin.param.ScaleType;
import ch.tachyon.tunnel.plugin.param.Transform;
import ch.tachyon.tunnel.plugin.param.Unit;

import org.welrano.common.audio.AudioMath;

@Category("Filters")
@Name("Butterworth Filter")
@Description("Band-pass filter\nImplemented using a recursive Butterworth filter")
@Live @MultiThreading
public class ButterworthBandPass implements ISimpleEffect, ILoadUnload, IStartStop, ITimeLocal {

    /**
     * A lowCut below this is treated as no low cut; at 44100 Hz it is about 0.97 Hz.
     */
    private static final float MIN_LOW_CUT = 22f / 1000000f;
    /**
     * A highCut above this, just under the 0.5 Nyquist fraction, is treated as no high cut.
     */
    private static final float MAX_HIGH_CUT = 0.499978f;

    /**
     * An impulse-response sample whose magnitude is below this -120 dB level counts as silent in
     * computeResponseSize.
     */
    private static final float THRESHOLD = (float) AudioMath.dbToLevel(-120);
    /**
     * Caps both the longest period and the measured response length, so the measuring loop ends.
     */
    private static final int MAX_RESPONSE_SIZE = 50000;

    /**
     * Number of processed samples between calls to engine.clearDenormal.
     */
    private static final int DENORMAL_PERIOD = 10000;

    private int strength;
    private float lowCut;
    private float highCut;

    /**
     * Null when both cuts are out of range, so process only clamps and flushes; also null outside
     * a processing run.
     */
    private FilterEngine engine;
    /**
     * Samples left before the next denormal clearing.
     */
    private int countDown;
    /**
     * Frames of preceding input needed to settle the filter; -1 when the response did not settle
     * within MAX_RESPONSE_SIZE.
     */
    private int responseSize;

    @Order(1) @Unit("Hz") @Scale(ScaleType.LOGARITHMIC) @Transform(SampleRateTransform.class) @Range(minValue=0, maxValue=0.5)
    @Name("Low Cut") @Description("Low cut frequency\nFrequencies below the given value will be removed\nIf set to 0, a low-pass filter is created")
    public float getLowCut() {
        return lowCut;
    }

    public void setLowCut(float lowCut) {
        this.lowCut = lowCut;
    }

    @Order(2) @Unit("Hz") @Scale(ScaleType.LOGARITHMIC) @Transform(SampleRateTransform.class) @Range(minValue=0, maxValue=0.5)
    @Name("High Cut") @Description("High cut frequency\nFrequencies above the given value will be removed\nIf set to maximum, a high-pass filter is created")
    public float getHighCut() {
        return highCut;
    }

    public void setHighCut(float highCut) {
        this.highCut = highCut;
    }

    @Order(3) @Range(minValue=1, maxValue=10, defaultValue=4)
    @Description("Roll-off in 12db/octave increments\nHigher values means sharper cutoff but slower processing and longer resonances")
    public int getStrength() {
        return strength;
    }

    public void setStrength(int strength) {
        this.strength = strength;
    }

    @Override
    public void load(IProcessingInfo info) {
        // Defaults are stored as fractions, e.g. 400 / 44100 ≈ 0.00907.
        lowCut = 400f / info.getSampleRate();
        highCut = 4000f / info.getSampleRate();
    }

    @Override
    public void startProcessing(IProcessingInfo info) {
        float sr = info.getSampleRate();
        // The swap rewrites the parameters themselves, so the branch tests below can assume lowCut
        // <= highCut.
        if (lowCut > highCut) {
            // reverse low and high cuts
            float temp = lowCut;
            lowCut = highCut;
            highCut = temp;
        }
        if (lowCut < MIN_LOW_CUT && highCut > MAX_HIGH_CUT) {
            // null filter
            engine = null;
        } else if (lowCut < MIN_LOW_CUT) {
            // low-pass filter
            engine = new FilterEngine(strength);
            engine.initButterworthLow(sr, sr * highCut);
        } else if (highCut > MAX_HIGH_CUT) {
            // high-pass filter
            engine = new FilterEngine(strength);
            engine.initButterworthHigh(sr, sr * lowCut);
        } else {
            // band-pass filter
            engine = new FilterEngine(strength * 2);
            engine.initButterworthBand(sr, sr * lowCut, sr * highCut);
        }
        // Each run starts a full period before the first denormal clearing.
        countDown = DENORMAL_PERIOD;

        // try to restore response size, or compute it
        IStorage storage = info.getStorage();
        // A response size already held in storage is reused, so it is measured only when none is
        // stored yet.
        Integer rs = (Integer) storage.getProcessData(Integer.class);
        if (rs == null) {
            responseSize = computeResponseSize();
            storage.setProcessData(responseSize);
        } else {
            responseSize = rs;
        }
    }

    /**
     * Needs the engine built first. It feeds an impulse of 2 followed by zeros, skips the leading
     * silence, then keeps running until the output has stayed below THRESHOLD for at least
     * maxPeriod samples. This stops a slow oscillation crossing zero from passing for decay. The
     * history is cleared afterwards so the test impulse does not leak into real audio.
     */
    private int computeResponseSize() {
        // a null filter has no response
        if (engine == null) {
            return 0;
        }

        int maxPeriod;

        // compute longest period
        {
            // Periods in samples are the reciprocal of each fractional frequency. With lowCut 0.01
            // and highCut 0.1 they come to 100, about 11 and 2.5, so maxPeriod is 100. A zero cut
            // gives infinity, which casts to Integer.MAX_VALUE and is clamped below.
            float period1 = 1 / min(lowCut, highCut);
            float period2 = 1 / abs(highCut - lowCut);
            float period3 = 1 / (0.5f - max(lowCut, highCut));
            maxPeriod = 0;
            if (!Float.isNaN(period1)) {
                maxPeriod = (int) period1;
            }
            if (!Float.isNaN(period2)) {
                maxPeriod = max(maxPeriod, (int) period2);
            }
            if (!Float.isNaN(period3)) {
                maxPeriod = max(maxPeriod, (int) period3);
            }

            if (maxPeriod > MAX_RESPONSE_SIZE) {
                maxPeriod = MAX_RESPONSE_SIZE;
            }
        }

        // compute response time
        int currentSize = 1;
        // Both counters include the leading silent samples, so the result measures from the
        // impulse, not from the first audible output.
        int responseSize = 1;
        float value = abs(engine.process(2));
        while (value < THRESHOLD) {
            currentSize++;
            responseSize++;
            value = abs(engine.process(0));
        }
        // responseSize follows the last sample above THRESHOLD, and the loop runs at least
        // maxPeriod samples past it.
        while (value > THRESHOLD || currentSize < responseSize + maxPeriod) {
            if (currentSize > MAX_RESPONSE_SIZE) {
                engine.clearHistory();
                return -1;
            }
            if (value > THRESHOLD) {
                responseSize = currentSize;
            }
            currentSize++;
            value = abs(engine.process(0));
        }
        engine.clearHistory();

        return responseSize;
    }

    @Override
    public int getRequiredFramesBefore(IProcessingInfo info) {
        // The host supplies this many earlier frames so the recursive state is warmed up when a
        // chunk is processed on its own.
        return responseSize;
    }

    @Override
    public void process(float[] data) {
        // hard-coded saturation
        for (int i = 0; i < data.length; i++) {
            // Input is clamped to [-2, 2] before filtering, e.g. 3.5 becomes 2.
            if (data[i] > +2) {
                data[i] = +2;
            } else if (data[i] < -2) {
                data[i] = -2;
            }
        }

        if (engine != null) {
            engine.processButter(data, data);
        }

        // hard-coded denormal prevention
        for (int i = 0; i < data.length; i++) {
            // Output values smaller in magnitude than Float.MIN_NORMAL are set to 0.
            if (data[i] < Float.MIN_NORMAL && data[i] > -Float.MIN_NORMAL) {
                data[i] = 0;
            }
        }

        // periodic denormal clearing
        if (data.length >= countDown) {
            countDown = DENORMAL_PERIOD;
            if (engine != null) {
                engine.clearDenormal();
            }
        } else {
            countDown -= data.length;
        }
    }

    @Override
    public void stopProcessing() {
        // After this, process only clamps and flushes until startProcessing builds a new engine.
        engine = null;
    }

    @Override
    public void unload() {
    }

}
