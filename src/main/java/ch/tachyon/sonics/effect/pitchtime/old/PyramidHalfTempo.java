/*
 * Slows audio to half tempo on a pyramid push STFT base. startProcessing sets rotation, a 16x
 * overlap and parameterised Hann windows sized from the base resolution before starting the base.
 * The base then passes each spectrum to processSpectrum, which keeps every inner bin's magnitude
 * and doubles its phase. getLatency reports half the base input latency to account for the 2x
 * stretch.
 */
package ch.tachyon.sonics.effect.pitchtime.old;

import ch.tachyon.sonics.effect.base.old.PyramidPushEffectBase;
import ch.tachyon.sonics.effect.base.stft.WindowsFactory;
import ch.tachyon.tunnel.common.IoDirection;
import ch.tachyon.tunnel.plugin.IProcessingInfo;
import ch.tachyon.tunnel.plugin.opt.doc.Category;
import ch.tachyon.tunnel.plugin.opt.doc.Description;
import ch.tachyon.tunnel.plugin.opt.doc.Name;
import ch.tachyon.tunnel.plugin.opt.thread.MultiThreading;

import org.welrano.common.math.Cmplx;

@Category("Tempo")
@Name("Pyramid Half Tempo")
@Description("Slow down the tempo by 2 without affecting the pitch")
@MultiThreading
public class PyramidHalfTempo extends PyramidPushEffectBase {

    /**
     * The setters must precede super.startProcessing, so the base starts with these windows and
     * this overlap; both windows share blockSize.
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

    @Override
    public int getLatency(IoDirection ioDirection) {
        // Input latency is halved because each input sample spans two output samples once the
        // tempo is halved.
        if (ioDirection == IoDirection.INPUT) {
            return super.getLatency(ioDirection) / 2;
        }
        return super.getLatency(ioDirection);
    }

    @Override
    protected void processSpectrum(Cmplx[] spectrum) {
        // DC and Nyquist are only flipped in sign, since the loop covers bins 1 to length-2.
        spectrum[0].mul(-1);
        spectrum[spectrum.length - 1].mul(-1);
        for (int i = 1; i < spectrum.length - 1; i++) {
            Cmplx value = spectrum[i];
            final float mag = value.magApprox();
            // Bins at or below Float.MIN_NORMAL are left alone to avoid dividing by zero. For
            // 3+4i, the square -7+24i divided by 5 gives -1.4+4.8i: same magnitude, twice the
            // phase.
            if (mag > 1.1754944e-38f) {
                // Negating the even bins (as DC and Nyquist above) shifts the block by half its
                // length, which brings the doubled phases back to the middle of the block.
                value.mul(value);
                value.mul((i % 2 == 0 ? -1.0f : 1.0f) / mag);
            }
        }
    }

}
