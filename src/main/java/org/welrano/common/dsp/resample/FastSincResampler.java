package org.welrano.common.dsp.resample;

import org.welrano.common.audio.IAudioSource;

/**
 * Exposes a FastSincLiConvolvedAudioSource through the IResampler interface, setting up its sinc
 * from the rate ratio. The constructor rejects fewer than one zero crossing. It sets the amplitude
 * correction to min(ratio, 1), the sinc stretch to its inverse and the source step to 1/ratio. A
 * ratio of 0.5 gives correction 0.5, stretch 2 and step 2, while a ratio of 2 gives 1, 1 and 0.5.
 * resample asks the source to fill the whole output array and returns whatever count it reports.
 * reset passes straight through, and latency is reported as nbZeroCross.
 */
public class FastSincResampler implements IResampler {

    private final FastSincLiConvolvedAudioSource source;

    private final int latency;

    public FastSincResampler(IAudioSource source, double ratio, int nbSamplesPerZeroCross, int nbZeroCross, float kaiserAttenuationDb, float antiAliasing, int bufferSize) {
        if (nbZeroCross < 1) {
            throw new IllegalArgumentException();
        }

        //stretching the sinc in case of reducing sample rate
        float amplitudeCorrection = (float) Math.min(ratio, 1);
        float sincStretch = 1f / amplitudeCorrection;
        double srcStep = 1 / ratio;
        this.source = new FastSincLiConvolvedAudioSource(source, nbSamplesPerZeroCross, nbZeroCross, kaiserAttenuationDb, sincStretch, bufferSize, srcStep, amplitudeCorrection);

        latency = nbZeroCross;
    }

    /* (non-Javadoc)
     * @see org.welrano.common.dsp.resample.IResampler#reset()
     */
    @Override
    public void reset() {
        source.reset();
    }

    /* (non-Javadoc)
     * @see org.welrano.common.dsp.resample.IResampler#resample(float[])
     */
    @Override
    public int resample(float[] output) {
        return source.getSamples(output, 0, output.length);
    }

    /* (non-Javadoc)
     * @see org.welrano.common.dsp.resample.IResampler#getLatency()
     */
    @Override
    public int getLatency() {
        return latency;
    }

}
