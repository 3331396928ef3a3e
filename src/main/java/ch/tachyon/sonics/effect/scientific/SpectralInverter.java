/*
 * Multiplies the sample stream by the series 1, -1, 1, ..., negating every other sample; phase
 * holds the index of the first sample to negate in each array, so the alternation continues
 * unbroken across arrays of any length.
 */
package ch.tachyon.sonics.effect.scientific;

import ch.tachyon.sonics.effect.EffectBase;
import ch.tachyon.tunnel.plugin.IProcessingInfo;
import ch.tachyon.tunnel.plugin.ISimpleEffect;
import ch.tachyon.tunnel.plugin.opt.callback.IStartStop;
import ch.tachyon.tunnel.plugin.opt.doc.Category;
import ch.tachyon.tunnel.plugin.opt.doc.Description;
import ch.tachyon.tunnel.plugin.opt.doc.Name;
import ch.tachyon.tunnel.plugin.opt.thread.Live;
import ch.tachyon.tunnel.plugin.opt.thread.MultiThreading;

/**
 * Spectral Inverter.
 */
@Category("Scientific")
@Name("Spectral Inverter")
@Description("Invert the spectrum.\nMultiplies the samples by the [1, -1] serie")
@Live
@MultiThreading
public class SpectralInverter extends EffectBase implements ISimpleEffect,
	IStartStop {

    /** Phase tracker. */
    private int phase = 0;

    /**
     * {@inheritDoc}
     */
    @Override
    public void startProcessing(IProcessingInfo procInfo) {
	// Phase 1 keeps the first sample of a run and negates the second.
	phase = 1;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void process(float[] data) {
	for (int i = phase; i < data.length; i += 2) {
	    data[i] *= -1;
	}

	// Keep phase for next array
	if (data.length % 2 == 1) {
	    // An odd length shifts the pattern: with phase 1 and length 3, only index 1 is negated, so
	    // the next array must negate its index 0.
	    phase = 1 - phase;
	}
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void stopProcessing() {
    }
}
