package ch.tachyon.sonics.effect.base.fourier.skip;

import org.welrano.common.math.Cmplx;

/**
 * Callback of IFourierSkipEngine, invoked once per analysed hop.
 */
public interface ISpectrumSkipProcessor {

    /**
     * Receives the channel sum of one hop and the spectrums of each channel, and returns the
     * frames to synthesize for it, indexed [frame][channel][bin]. Returning no frame drops the hop,
     * returning several repeats it, so the output may be shorter or longer than the input.
     *
     * @param step the hop number within the current chunk
     * @param realIndex the hop number since the start of the stream
     */
    Cmplx[][][] process(int scale, int resolution, Cmplx[] source, Cmplx[][] spectrums, int step, long realIndex);
}
