/*
 * Slows audio to half tempo on a push STFT base that passes processSpectrum a source spectrum plus
 * one or more derived spectra. With a single spectrum, each inner bin is squared and divided by
 * its magnitude, which doubles its phase. With several, the source phases are doubled once into
 * the shared phases buffer, and every spectrum keeps its own magnitudes but takes those phases.
 * startProcessing allocates the buffer and stopProcessing drops it, so processSpectrum works only
 * between the two calls.
 */
package ch.tachyon.sonics.effect.pitchtime.old;

import ch.tachyon.sonics.effect.base.old.KheopsPushEffectBase;
import ch.tachyon.sonics.effect.base.stft.WindowsFactory;
import ch.tachyon.tunnel.common.IoDirection;
import ch.tachyon.tunnel.plugin.IProcessingInfo;
import ch.tachyon.tunnel.plugin.opt.doc.Category;
import ch.tachyon.tunnel.plugin.opt.doc.Description;
import ch.tachyon.tunnel.plugin.opt.doc.Name;
import ch.tachyon.tunnel.plugin.opt.thread.MultiThreading;

import org.welrano.common.math.Cmplx;

@Category("Tempo")
@Name("Kheops Half Tempo")
@Description("Slow down the tempo by 2 without affecting the pitch")
@MultiThreading
public class KheopsHalfTempo extends KheopsPushEffectBase {

    /**
     * Doubled source phase per bin, sized to the base's bin count and rewritten on every
     * multi-spectrum call.
     */
    private float[] phases;

    @Override
    public void startProcessing(IProcessingInfo info) {
        setRotate(true);
        setEnergyCorrection(false);
        setOverlap(0x80);
        int blockSize = getBaseResolution();
        float[] analysisWindow = WindowsFactory.getHannWindow(blockSize, 2f);
        float[] synthesisWindow = WindowsFactory.getHannWindow(blockSize);
        setAnalysisWindow(analysisWindow);
        setSynthesisWindow(synthesisWindow);
        super.startProcessing(info);
        // getNbBins is read only after the base has started with the overlap and windows set
        // above.
        phases = new float[super.getNbBins()];
    }

    @Override
    public int getLatency(IoDirection ioDirection) {
        if (ioDirection == IoDirection.INPUT) {
            return super.getLatency(ioDirection) / 2;
        }
        return super.getLatency(ioDirection);
    }

    @Override
    protected void processSpectrum(Cmplx[] source, Cmplx[][] spectrums) {
        // A single spectrum takes the phase-doubling path without the even-bin negation: 3+4i
        // becomes (-7+24i)/5 = -1.4+4.8i, which keeps magnitude 5. Bins at or below
        // Float.MIN_NORMAL are skipped so the division cannot fail.
        if (spectrums.length == 1) {
            Cmplx[] spectrum = spectrums[0];
            spectrum[0].mul(-1);
            spectrum[spectrum.length - 1].mul(-1);
            for (int i = 1; i < spectrum.length - 1; i++) {
                Cmplx value = spectrum[i];
                final float mag = value.magApprox();
                if (mag > 1.1754944e-38f) {
                    value.mul(value);
                    value.mul(1.0f / mag);
                }
            }
            return;
        }

        // Avoid double phase cache misses and phase scaling
        for (int i = 0; i < source.length; i++) {
            final float phase = source[i].phi();
            phases[i] = phase * 2;
        }

        for (int r = 0; r < spectrums.length; r++) {
            Cmplx[] spectrum = spectrums[r];
            spectrum[0].mul(-1);
            spectrum[spectrum.length - 1].mul(-1);
            for (int i = 1; i < spectrum.length - 1; i++) {
                final float magnitude = spectrum[i].magApprox();
                // set writes the magnitude and phase pair, and toCartesianApprox converts it back,
                // so every spectrum ends up sharing the source's doubled phase.
                spectrum[i].set(magnitude, phases[i]);
                spectrum[i].toCartesianApprox();
            }
        }
    }

    @Override
    public void stopProcessing() {
        super.stopProcessing();
        // After this, processSpectrum needs another startProcessing before it can run again.
        phases = null;
    }
}
