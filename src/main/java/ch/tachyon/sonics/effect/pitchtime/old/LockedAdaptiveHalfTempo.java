/*
 * Slows audio to half tempo on a locked adaptive push base, which hands processSpectrum an array
 * of spectra. Each spectrum is processed on its own with the same phase-doubling rule, and no
 * state is kept between calls. Windows and overlap stay at the base defaults. getLatency halves
 * only the input-side figure to match the 2x stretch.
 */
package ch.tachyon.sonics.effect.pitchtime.old;

import ch.tachyon.sonics.effect.base.old.LockedAdaptivePushEffectBase;
import ch.tachyon.tunnel.common.IoDirection;
import ch.tachyon.tunnel.plugin.opt.doc.Category;
import ch.tachyon.tunnel.plugin.opt.doc.Description;
import ch.tachyon.tunnel.plugin.opt.doc.Name;
import ch.tachyon.tunnel.plugin.opt.thread.MultiThreading;

import org.welrano.common.math.Cmplx;

@Category("Tempo")
@Name("LockedAdaptive Half Tempo")
@Description("Slow down the tempo by 2 without affecting the pitch")
@MultiThreading
public class LockedAdaptiveHalfTempo extends LockedAdaptivePushEffectBase {

    @Override
    public int getLatency(IoDirection ioDirection) {
        // One input sample spans two output samples at half tempo, so the reported input latency
        // is half the base value.
        if (ioDirection == IoDirection.INPUT) {
            return super.getLatency(ioDirection) / 2;
        }
        return super.getLatency(ioDirection);
    }

    @Override
    protected void processSpectrum(Cmplx[][] spectrums) {
        for (int r = 0; r < spectrums.length; r++) {
            Cmplx[] spectrum = spectrums[r];
            spectrum[0].mul(-1);
            spectrum[spectrum.length - 1].mul(-1);
            for (int i = 1; i < spectrum.length - 1; i++) {
                Cmplx value = spectrum[i];
                final float mag = value.magApprox();
                // Float.MIN_NORMAL guard: zero and subnormal bins stay as they are. Otherwise
                // z*z/|z| keeps |z| and doubles the phase, e.g. 3+4i gives -1.4+4.8i.
                if (mag > 1.1754944e-38f) {
                    // Negating the even bins (as DC and Nyquist above) shifts the block by half its
                    // length, which brings the doubled phases back to the middle of the block.
                    value.mul(value);
                    value.mul((i % 2 == 0 ? -1.0f : 1.0f) / mag);
                }
            }
        }
    }

}
