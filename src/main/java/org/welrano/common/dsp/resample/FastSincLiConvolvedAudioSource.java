package org.welrano.common.dsp.resample;

import java.util.Arrays;

import org.welrano.common.audio.IAudioSource;

/**
 * Reads a source at a fractional step: output sample j is the source convolved with a
 * Kaiser-windowed sinc (a {@link SincLiBuffer}) at source position j * srcStep - nbZeroCross.
 * <p>
 * The kernel reaches nbZeroCross source samples on each side, so the output lags the source by
 * nbZeroCross source samples and output sample j reads the source up to sample j * srcStep
 * (rounded down), never further. Output sample j exists while that source sample does, so the
 * output ends with the source. The source is read in chunks of exactly bufferSize samples; a chunk
 * it fills only in part marks its end.
 */
public class FastSincLiConvolvedAudioSource implements IAudioSource, IResetable {

    private final IAudioSource source;

    private final SincLiBuffer sinc;

    private final int nbSamplesPerZeroCross;

    private final int nbZeroCross;

    private final int bufferSize;

    private final double srcStep;

    private final float amplitudeCorrection;

    /**
     * Source samples from the source position bufferStart on, bufferFill of them.
     */
    private final float[] buffer;

    private long bufferStart;

    private int bufferFill;

    /**
     * Source position where the source ended, or -1 while it has not.
     */
    private long sourceEnd;

    private long outPos;

    /**
     * @param sincStretch widening of the sinc lobes; above 1 it cuts below the source Nyquist
     * @param srcStep source samples advanced per output sample
     * @param amplitudeCorrection gain of the output
     */
    public FastSincLiConvolvedAudioSource(IAudioSource source, int nbSamplesPerZeroCross, int nbZeroCross, float kaiserAttenuationDb, float sincStretch, int bufferSize, double srcStep, float amplitudeCorrection) {
        this.source = source;
        this.sinc = new SincLiBuffer(nbSamplesPerZeroCross, nbZeroCross, kaiserAttenuationDb, sincStretch);
        this.nbSamplesPerZeroCross = nbSamplesPerZeroCross;
        this.nbZeroCross = nbZeroCross;
        this.bufferSize = bufferSize;
        this.srcStep = srcStep;
        this.amplitudeCorrection = amplitudeCorrection;
        this.buffer = new float[2 * nbZeroCross + bufferSize];
        rewind();
    }

    /**
     * Starts the output again, and the source too if it can be reset.
     */
    @Override
    public void reset() {
        if (source instanceof IResetable) {
            ((IResetable) source).reset();
        }
        rewind();
    }

    private void rewind() {
        // Before the source starts, the kernel reads zeros.
        Arrays.fill(buffer, 0f);
        bufferStart = -2 * nbZeroCross;
        bufferFill = 2 * nbZeroCross;
        sourceEnd = -1;
        outPos = 0;
    }

    @Override
    public int getSamples(float[] target, int offset, int count) {
        final int nbTaps = 2 * nbZeroCross;
        int produced = 0;
        while (produced < count) {
            double pos = outPos * srcStep;
            long last = (long) pos;
            if (!ensureAvailable(last)) {
                break;
            }
            // The taps are the source samples last - nbTaps + 1 .. last, at distance d from the
            // kernel centre pos - nbZeroCross.
            long first = last - nbTaps + 1;
            int index = (int) (first - bufferStart);
            double d = first - (pos - nbZeroCross);
            float sum = 0;
            for (int k = 0; k < nbTaps; k++) {
                sum += buffer[index + k] * sinc.getPreScaled((float) (Math.abs(d + k) * nbSamplesPerZeroCross));
            }
            target[offset + produced] = sum * amplitudeCorrection;
            produced++;
            outPos++;
        }
        return produced;
    }

    /**
     * Reads the source until the buffer holds the given position, dropping the samples no later
     * output needs.
     *
     * @return false if the source ended before that position
     */
    private boolean ensureAvailable(long last) {
        while (last >= bufferStart + bufferFill) {
            if (sourceEnd >= 0) {
                return false;
            }
            int drop = (int) Math.min(last - 2 * nbZeroCross + 1 - bufferStart, bufferFill);
            if (drop > 0) {
                System.arraycopy(buffer, drop, buffer, 0, bufferFill - drop);
                bufferStart += drop;
                bufferFill -= drop;
            }
            int amount = source.getSamples(buffer, bufferFill, bufferSize);
            if (amount < bufferSize) {
                amount = Math.max(amount, 0);
                Arrays.fill(buffer, bufferFill + amount, bufferFill + bufferSize, 0f);
                sourceEnd = bufferStart + bufferFill + amount;
            }
            bufferFill += bufferSize;
        }
        return sourceEnd < 0 || last < sourceEnd;
    }
}
