/*
 * Defines the forward side of a short-time Fourier transform. It turns a chunk of samples into one
 * spectrum per hop, either in a single analyze call or by calling pushInput, which returns a
 * buffer index, and then analyzePushedInput with that index.
 */
package ch.tachyon.sonics.effect.base.stft;

import ch.tachyon.tunnel.plugin.opt.thread.ISerialSectionFactory;
import ch.tachyon.tunnel.plugin.opt.thread.ISerialSectionPool;

import org.welrano.common.math.Cmplx;

public interface IStftAnalyzer {
    void init();

    Cmplx[][] analyze(float[] input);

    int pushInput(float[] input, long clock);

    Cmplx[][] analyzePushedInput(int bufferIdx);

    int getBlockSize();

    int getHopSize();

    int getNumHops();

    int getInputSize();

    int getOverlap();

    int getNbBins();

    int getLatency();

    void setName(String name);

    void createSerialSections(ISerialSectionFactory ssf);

    void setSerialSections(ISerialSectionPool ssp);

    long getClock();
}
