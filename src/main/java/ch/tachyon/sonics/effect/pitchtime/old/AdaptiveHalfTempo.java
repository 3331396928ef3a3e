/*
 * Slows audio to half tempo on top of an adaptive push STFT base. startProcessing sets rotation, a
 * 16x overlap and two parameterised Hann windows, then hands over to the base, which feeds
 * processSpectrum one spectrum at a time. Each inner bin keeps its magnitude and gets its phase
 * doubled. getLatency halves only the input-side figure to match the 2x stretch.
 */
package ch.tachyon.sonics.effect.pitchtime.old;

import ch.tachyon.sonics.effect.base.old.AdaptivePushEffectBase;
import ch.tachyon.sonics.effect.base.stft.WindowsFactory;
import ch.tachyon.tunnel.common.IoDirection;
import ch.tachyon.tunnel.plugin.IProcessingInfo;
import ch.tachyon.tunnel.plugin.opt.doc.Category;
import ch.tachyon.tunnel.plugin.opt.doc.Description;
import ch.tachyon.tunnel.plugin.opt.doc.Name;
import ch.tachyon.tunnel.plugin.opt.thread.MultiThreading;

import org.welrano.common.math.Cmplx;

@Category("Tempo")
@Name("Adaptive Half Tempo")
@Description("Slow down the tempo by 2 without affecting the pitch")
@MultiThreading
public class AdaptiveHalfTempo extends AdaptivePushEffectBase {

    /**
     * Both windows are sized from getBaseResolution, and every setter runs before
     * super.startProcessing, so the base starts with this configuration.
     */
    @Override
    public void startProcessing(IProcessingInfo info) {
        setRotate(true);
        setOverlap(16);
        int blockSize = getBaseResolution();
        float[] analysisWindow = WindowsFactory.getHannWindow(blockSize, 2f);
        float[] synthesisWindow = WindowsFactory.getHannWindow(blockSize, 4f);
        setAnalysisWindow(analysisWindow);
        setSynthesisWindow(synthesisWindow);
        super.startProcessing(info);
    }

    /**
     * At half tempo one input sample spans two output samples, so the reported input latency is
     * half the base value; output latency passes through.
     */
    @Override
    public int getLatency(IoDirection ioDirection) {
        if (ioDirection == IoDirection.INPUT) {
            return super.getLatency(ioDirection) / 2;
        }
        return super.getLatency(ioDirection);
    }

    @Override
    protected void processSpectrum(Cmplx[] spectrum) {
        // DC and Nyquist are only negated, never squared, because the loop below starts at 1 and
        // stops before the last bin.
        spectrum[0].mul(-1);
        spectrum[spectrum.length - 1].mul(-1);
        for (int i = 1; i < spectrum.length - 1; i++) {
            Cmplx value = spectrum[i];
            final float mag = value.magApprox();
            // 1.1754944e-38f is Float.MIN_NORMAL, so zero and subnormal bins are left untouched
            // and the division never hits zero. Otherwise z*z/|z| keeps |z| and doubles the phase:
            // 3+4i squares to -7+24i, and dividing by 5 gives -1.4+4.8i.
            if (mag > 1.1754944e-38f) {
                // Negating the even bins (as DC and Nyquist above) shifts the block by half its
                // length, which brings the doubled phases back to the middle of the block.
                value.mul(value);
                value.mul((i % 2 == 0 ? -1.0f : 1.0f) / mag);
            }
        }
    }

}
