/*
 * Defines the inverse side of the short-time Fourier transform. It turns one spectrum per hop back
 * into samples, either in a single synthesize call or by calling preSynthesize with its own clock
 * and then renderResult with the analyzer's clock.
 */
package ch.tachyon.sonics.effect.base.stft;

import ch.tachyon.tunnel.plugin.opt.thread.ISerialSectionFactory;
import ch.tachyon.tunnel.plugin.opt.thread.ISerialSectionPool;

import org.welrano.common.math.Cmplx;

public interface IStftSynthesizer {
    void init();

    void synthesize(Cmplx[][] spectrums, float[] output);

    void preSynthesize(Cmplx[][] spectrums, long ownClock);

    void renderResult(float[] output, long analyzerClock);

    int getBlockSize();

    int getHopSize();

    int getNumHops();

    int getOutputSize();

    int getLatency();

    void setName(String string);

    void createSerialSections(ISerialSectionFactory ssf);

    void setSerialSections(ISerialSectionPool ssp);
}
