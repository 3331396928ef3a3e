/*
 * Reshapes the spectral envelope of each STFT frame by scaling ten bands of its cepstrum with user
 * gains. The pipeline runs inside processSpectrum. It takes the log power of bins 1..1024 and
 * transforms them into a cepstrum. Each log-spaced cepstral band is multiplied by its level. The
 * result is transformed back and exponentiated to get a target power curve. Each bin is then
 * multiplied by the square root of target power over its actual power. beginProcessing must run
 * before processSpectrum, because it allocates the level buffers, the FFT and the cepstrum array.
 */
package ch.tachyon.sonics.effect.timbre;

import ch.tachyon.sonics.effect.base.stft.old.StftSimpleEffectBase;
import ch.tachyon.tunnel.plugin.IProcessingInfo;
import ch.tachyon.tunnel.plugin.opt.doc.Category;
import ch.tachyon.tunnel.plugin.opt.thread.MultiThreading;
import ch.tachyon.tunnel.plugin.param.Order;
import ch.tachyon.tunnel.plugin.param.Range;

import org.welrano.common.dsp.fft.BooFFT;
import org.welrano.common.math.Cmplx;

/** See also SpectralCompander which uses similar techniques. */
@MultiThreading
@Category("Timbre")
public class CepstrumEqualizer extends StftSimpleEffectBase {
    /**
     * 2^11 = 2048-sample blocks; beginProcessing derives 1024 log levels and 513 cepstral values
     * from this.
     */
    private static final int BLOCK_SIZE_LOG = 11;
    private static final int OVERLAP_LOG = 3; // 8
    /**
     * Gains for the ten cepstral bands, level0 being the lowest quefrency band. 1.0 leaves a band
     * unchanged, 0 removes it from the envelope and 2 doubles it.
     */
    private float level0;
    private float level1;
    private float level2;
    private float level3;
    private float level4;
    private float level5;
    private float level6;
    private float level7;
    private float level8;
    private float level9;
    private float[] inLevels;
    private float[] outLevels;
    private BooFFT fft;
    private Cmplx[] cepstrum;
    
    @Order(0)
    @Range(minValue=0.0, maxValue = 2.0, defaultValue=1.0)
    public float getLevel0() {
        return level0;
    }
    
    public void setLevel0(float level0) {
        this.level0 = level0;
    }

    @Order(1)
    @Range(minValue=0.0, maxValue = 2.0, defaultValue=1.0)
    public float getLevel1() {
        return level1;
    }
    
    public void setLevel1(float level1) {
        this.level1 = level1;
    }

    @Order(2)
    @Range(minValue=0.0, maxValue = 2.0, defaultValue=1.0)
    public float getLevel2() {
        return level2;
    }
    
    public void setLevel2(float level2) {
        this.level2 = level2;
    }

    @Order(3)
    @Range(minValue=0.0, maxValue = 2.0, defaultValue=1.0)
    public float getLevel3() {
        return level3;
    }
    
    public void setLevel3(float level3) {
        this.level3 = level3;
    }

    @Order(4)
    @Range(minValue=0.0, maxValue = 2.0, defaultValue=1.0)
    public float getLevel4() {
        return level4;
    }
    
    public void setLevel4(float level4) {
        this.level4 = level4;
    }

    @Order(5)
    @Range(minValue=0.0, maxValue = 2.0, defaultValue=1.0)
    public float getLevel5() {
        return level5;
    }
    
    public void setLevel5(float level5) {
        this.level5 = level5;
    }

    @Order(6)
    @Range(minValue=0.0, maxValue = 2.0, defaultValue=1.0)
    public float getLevel6() {
        return level6;
    }
    
    public void setLevel6(float level6) {
        this.level6 = level6;
    }

    @Order(7)
    @Range(minValue=0.0, maxValue = 2.0, defaultValue=1.0)
    public float getLevel7() {
        return level7;
    }
    
    public void setLevel7(float level7) {
        this.level7 = level7;
    }

    @Order(8)
    @Range(minValue=0.0, maxValue = 2.0, defaultValue=1.0)
    public float getLevel8() {
        return level8;
    }
    
    public void setLevel8(float level8) {
        this.level8 = level8;
    }

    @Order(9)
    @Range(minValue=0.0, maxValue = 2.0, defaultValue=1.0)
    public float getLevel9() {
        return level9;
    }
    
    public void setLevel9(float level9) {
        this.level9 = level9;
    }

    
    
    @Override
    public void startProcessing(IProcessingInfo info) {
        // Block size and overlap are set before the base's startProcessing runs, so the base
        // starts with 2048-sample blocks and 8x overlap.
        super.setBlockSizeLog(BLOCK_SIZE_LOG);
        super.setOverlapLog(OVERLAP_LOG);
        super.startProcessing(info);
    }
    
    @Override
    public void beginProcessing(IProcessingInfo info) {
        super.beginProcessing(info);
        // 2048 gives 1024 levels (one per bin 1..1024) and 2048/4 + 1 = 513 complex cepstral
        // values for their real transform.
        int blockSize = 1 << BLOCK_SIZE_LOG;
        inLevels = new float[blockSize/2]; 
        outLevels = new float[blockSize/2]; 
        fft = BooFFT.getInstance(blockSize/4);
        cepstrum = Cmplx.newArray(blockSize/4 +1);
    }

    @Override
    protected void processSpectrum(Cmplx[] spectrum) {
        double BASE = 200;
        // inLevels[i] belongs to bin i+1, so DC bin 0 is neither measured nor changed. The 1e-8
        // floor keeps the log finite for silent bins.
        for (int i = 0; i < inLevels.length; i++) {
            float pMag = spectrum[i+1].powerMag();
            inLevels[i] = (float) Math.log(pMag+1e-8f);
        }
        fft.forwR2C(inLevels, cepstrum);

        // The ten levels are read once per frame, so a parameter change applies from the next
        // frame on.
        float[] amplifications = {level0, level1, level2, level3, level4, level5, level6, level7, level8, level9};
        int nbLevels = amplifications.length;
        for (int k = 0; k< nbLevels; k++) {
            // Band edges grow geometrically with base 200 over the 512 scalable values. For k = 0,
            // start = 0 and stop = (200^0.1 - 1)/199 ≈ 0.0035, giving bins 0..2. For k = 1 the
            // range is 2..5. Each band's stop equals the next band's start, so the bands do not
            // overlap, and band 9 ends at 512.
            double start = (Math.pow(BASE, (double) k / nbLevels) -1) / (BASE-1);
            double stop = (Math.pow(BASE,(double) (k+1) / nbLevels) -1 )/ (BASE-1);
            int startBin = (int) (start * (cepstrum.length-1) + 0.5);
            int stopBin = (int) (stop* (cepstrum.length-1) + 0.5);
            for (int i = startBin; i < stopBin; i++) {
                // The offset of 1 means cepstrum[0], the mean log level, is never scaled. Overall
                // loudness is therefore kept while the envelope shape changes.
                cepstrum[i+1].mul(amplifications[k]);
            }
        }
        
        fft.backC2R(cepstrum, outLevels);
        // The exponent undoes the log and the 1e-8 floor is removed again. With all levels at 1.0,
        // outLevels comes back as the original power.
        for (int i = 0; i < outLevels.length; i++) {
            outLevels[i] = (float) Math.exp(outLevels[i]) - 1e-8f;
        }
        
        // inLevels is reused to hold raw power. The spectrum is still unmodified at this point, so
        // these are the same powers measured above.
        for (int i = 0; i < inLevels.length; i++) {
            float pMag = spectrum[i+1].powerMag();
            inLevels[i]=pMag;
        }

        for (int i = 0; i < outLevels.length; i++) {
            // The ratio is taken as a square root because it is a power ratio applied to
            // amplitudes. A 0/0 ratio or a slightly negative target gives NaN, which becomes 0.
            // The gain is capped at 10 (+20 dB).
            float correction = (float)Math.sqrt(outLevels[i] / inLevels[i]);
            if (Float.isNaN(correction)) correction = 0f;
            if (correction>10f) correction = 10f;
            spectrum[i+1].mul(correction);
        }
    }
    
    @Override
    public void stopProcessing() {
        super.stopProcessing();
        inLevels = null;
        fft=null;
        cepstrum = null;
    }
    
}
