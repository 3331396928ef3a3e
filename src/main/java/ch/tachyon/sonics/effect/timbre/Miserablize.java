/*
 * Live timbre effect that feeds the input, mixed with its own fed-back output, through a
 * PitchShiftRollersEngine in fixed 32-sample chunks. The result is blended with the dry signal.
 * startProcessing builds the engine and buffers, computes the dry and wet gains from strength, and
 * negotiates a host chunk length that is a multiple of 32. process then handles each 32-sample
 * slice in turn. The feedback buffer carries state from one chunk to the next. It starts at zero
 * on each start.
 */
package ch.tachyon.sonics.effect.timbre;

import ch.tachyon.sonics.effect.timbre.rollers.PitchShiftRollersEngine;
import ch.tachyon.tunnel.plugin.IProcessingInfo;
import ch.tachyon.tunnel.plugin.ISimpleEffect;
import ch.tachyon.tunnel.plugin.opt.callback.IStartStop;
import ch.tachyon.tunnel.plugin.opt.doc.Category;
import ch.tachyon.tunnel.plugin.opt.doc.Description;
import ch.tachyon.tunnel.plugin.opt.doc.Name;
import ch.tachyon.tunnel.plugin.opt.spec.IFixedChunkLength;
import ch.tachyon.tunnel.plugin.opt.spec.SampleRates;
import ch.tachyon.tunnel.plugin.opt.thread.Live;
import ch.tachyon.tunnel.plugin.param.Order;
import ch.tachyon.tunnel.plugin.param.Range;

import org.welrano.common.audio.AudioMath;

@Category("Timbre")
@Name("Miserablize")
@SampleRates(min = 44100, max = 48000)
@Live
public class Miserablize implements ISimpleEffect, IStartStop, IFixedChunkLength {
    /**
     * The engine always works on 32 samples, and every buffer and host chunk length is sized from
     * this.
     */
    private static final int CHUNK_SIZE = 32;
    /**
     * Input is lowered by 7 dB and the fed-back signal by 2 dB, which keeps the loop gain below
     * unity.
     */
    private final float INIT_GAIN = (float) AudioMath.dbToLevel(-7.0);
    private final float FEEDBACK_GAIN = (float) AudioMath.dbToLevel(-2.0);
    private float strength = 0.5f;
    private int inputSize = CHUNK_SIZE;
    private PitchShiftRollersEngine engine;
    private float[] processBuffer;
    private float[] feedbackBuffer;
    private float dryLevel;
    private float wetLevel;

    @Order(1)
    @Description("Dry (0.0) to Wet (1.0) balance")
    @Range(minValue = 0.0, maxValue = 1.0)
    public float getStrength() {
        return strength;
    }

    public void setStrength(float strength) {
        this.strength = strength;
    }

    @Override
    public void startProcessing(IProcessingInfo info) {
        engine = new PitchShiftRollersEngine(info.getSampleRate(), CHUNK_SIZE, 0.99f, 36, 4, 10);
        processBuffer = new float[CHUNK_SIZE];
        feedbackBuffer = new float[CHUNK_SIZE];
        
        // The exponent 0.75 curves the crossfade. At strength 0.5 both gains are 0.5^0.75 ≈ 0.59,
        // and at 0 or 1 one side is fully off. The gains are only computed here, so a strength
        // change takes effect on the next start.
        wetLevel = (float)Math.pow(strength, 0.75);
        dryLevel = (float)Math.pow(1.0f-strength, 0.75);
        
        // A negative preferred length falls back to 32. Otherwise the value is rounded down to a
        // multiple of 32 with a minimum of 32: 100 becomes 96 and 20 becomes 32.
        inputSize = info.getHostPreferredChunkLength();
        if (inputSize < 0) {
            inputSize = CHUNK_SIZE;
        } else {
            // note: processing is always in multiples of CHUNK_SIZE
            inputSize = Math.max(CHUNK_SIZE, (inputSize / CHUNK_SIZE) * CHUNK_SIZE);
        }
        info.negociateFixedChunkLength(inputSize);
    }

    @Override
    public int getFixedChunkLength() {
        return inputSize;
    }

    @Override
    public void process(float[] data) {
        assert data.length % CHUNK_SIZE == 0;
        // Each slice is mixed with the previous slice's feedbackBuffer before the engine call.
        // Afterwards processBuffer is read as the wet signal, and feedbackBuffer is carried into
        // the next slice.
        for (int offset = 0; offset < data.length; offset += CHUNK_SIZE) {
            for (int i = 0; i < CHUNK_SIZE; i++) {
                processBuffer[i] = data[i + offset] * INIT_GAIN + feedbackBuffer[i] * FEEDBACK_GAIN;
            }
            engine.process(processBuffer, feedbackBuffer);
            for (int i = 0; i < CHUNK_SIZE; i++) {
                data[i + offset] = data[i + offset] * dryLevel + processBuffer[i] * wetLevel;
            }
        }
    }

    @Override
    public void stopProcessing() {
        // Buffers are released here. The next startProcessing rebuilds the engine and a zeroed
        // feedback buffer.
        engine = null;
        processBuffer = null;
        feedbackBuffer = null;
    }

}
