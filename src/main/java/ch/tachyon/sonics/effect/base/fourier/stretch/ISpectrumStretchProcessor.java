package ch.tachyon.sonics.effect.base.fourier.stretch;

import java.util.BitSet;

import org.welrano.common.math.Cmplx;

/**
 * Callback receiving each analysed frame of a time-stretch engine.
 */
public interface ISpectrumStretchProcessor {

    /**
     * Works on the channel spectrums in place, with the channel sum as reference. Sets in
     * incoherent the bins to synthesize as noise, and in noSkipFrames the bins that must never be
     * dropped by frame skipping.
     */
    void process(int scale, Cmplx[] source, Cmplx[][] spectrums, BitSet incoherent, BitSet noSkipFrames);
}
