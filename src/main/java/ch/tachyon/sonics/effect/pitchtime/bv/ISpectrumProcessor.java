/*
 * Callback through which an engine hands one scale's source spectrum and track spectra, with their
 * frame flag sets, to an effect.
 */
package ch.tachyon.sonics.effect.pitchtime.bv;

import java.util.BitSet;

import org.welrano.common.math.Cmplx;

public interface ISpectrumProcessor {

 void process(int scale, Cmplx[] source, Cmplx[][] spectrums, BitSet incoherent, BitSet noSkipFrames);
}
