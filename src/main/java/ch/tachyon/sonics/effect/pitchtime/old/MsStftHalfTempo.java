package ch.tachyon.sonics.effect.pitchtime.old;

import ch.tachyon.sonics.effect.base.old.MsStftPushEffectBase;
import ch.tachyon.tunnel.common.IoDirection;
import ch.tachyon.tunnel.plugin.IProcessingInfo;
import ch.tachyon.tunnel.plugin.opt.doc.Category;
import ch.tachyon.tunnel.plugin.opt.doc.Description;
import ch.tachyon.tunnel.plugin.opt.doc.Name;
import ch.tachyon.tunnel.plugin.opt.thread.MultiThreading;

import org.welrano.common.math.Cmplx;

@Category("Tempo")
@Name("MS-STFT Half Tempo")
@Description("Slow down the tempo by 2 without affecting the pitch")
@MultiThreading
public class MsStftHalfTempo extends MsStftPushEffectBase {

    /**
     * Doubled source phases, computed once per call and shared by all spectrums.
     */
    private float[] phases;

    @Override
    public void startProcessing(IProcessingInfo info) {
        // The base starts first because getNbBins() is read right after.
        super.startProcessing(info);
        phases = new float[super.getNbBins()];
    }

    @Override
    public int getLatency(IoDirection ioDirection) {
        if (ioDirection == IoDirection.INPUT) {
            // Input latency is half the base value because output runs twice as long.
            return super.getLatency(ioDirection) / 2;
        }
        return super.getLatency(ioDirection);
    }

    /**
     * Every spectrum keeps its own magnitude but takes the source phase times two. source must
     * cover every inner bin index of each spectrum.
     */
    @Override
    protected void processSpectrum(Cmplx[] source, Cmplx[][] spectrums) {
        // Avoid double phase cache misses and phase scaling
        for (int i = 0; i < source.length; i++) {
            final float phase = source[i].phi();
            phases[i] = phase * 2;
        }

        for (int r = 0; r < spectrums.length; r++) {
            Cmplx[] spectrum = spectrums[r];
            spectrum[0].mul(-1); // DC
            spectrum[spectrum.length - 1].mul(-1); // Nyquist
            for (int i = 1; i < spectrum.length - 1; i++) { // DC-Nyquist
                final float magnitude = spectrum[i].magApprox();
                // Negating the even bins (as DC and Nyquist above) shifts the block by half its
                // length, which brings the doubled phases back to the middle of the block.
                spectrum[i].set(i % 2 == 0 ? -magnitude : magnitude, phases[i]);
                spectrum[i].toCartesianApprox();
            }
        }
    }

    @Override
    public void stopProcessing() {
        super.stopProcessing();
        // Released after the base stops; a new start is needed before further processing.
        phases = null;
    }
}
