/*
 * Keeps a sliding block of blockSize samples per channel in a circular buffer. Each analyze call
 * reads one hop of input, windows the latest block and transforms it into blockSize / 2 + 1
 * complex bins. A fractional hop size is followed by carrying the rounding remainder from call to
 * call.
 */
package ch.tachyon.sonics.effect.base.stft.stretch;

import ch.tachyon.sonics.effect.base.stft.old.StftBuffer;
import ch.tachyon.tunnel.common.IMultiChanAudioSource;

import org.welrano.common.dsp.fft.BooFFT;
import org.welrano.common.math.Cmplx;

public class StftStretchAnalyzer {

    private final int nbChans;
    private final int blockSize;
    private final double hopSize;

    private final StftBuffer[] inBuffers;
    private final float[] analysisWindow;

    private final BooFFT fft;
    private final Cmplx[][] spectrums;
    private final float[] processBuffer;

    /**
     * Starting at 0.5 makes the truncation round; e.g. hop 341.33 gives 341, 342, 341, summing to
     * 1024 over three calls.
     */
    private double curSkew = 0.5;
    private int curHopSize, curSamplesRead;

    public StftStretchAnalyzer(final int _nbChans, final int _blockSize,
                               final double _hopSize,
                               final float[] _analysisWindow)
    {
        nbChans = _nbChans;
        blockSize = _blockSize;
        hopSize = _hopSize;

        final int nbBins = blockSize / 2 + 1;

        analysisWindow = _analysisWindow;

        inBuffers = new StftBuffer[nbChans];
        for (int chan = 0; chan < nbChans; ++chan) {
            inBuffers[chan] = new StftBuffer(blockSize);
        }

        fft = new BooFFT(blockSize / 2);
        spectrums = Cmplx.newArray(nbChans, nbBins);
        processBuffer = new float[blockSize];
    }

    public Cmplx[][] analyze(final IMultiChanAudioSource source)
    {
        curHopSize = (int) (hopSize + curSkew);
        curSkew += (hopSize - curHopSize);

        // allocated on every call, not realtime safe
        float[][] hopBuffers = new float[nbChans][curHopSize];

        curSamplesRead = source.readSamples(hopBuffers);

        for (int chan = 0; chan < nbChans; ++chan) {

            final StftBuffer inBuffer = inBuffers[chan];
            final float[] hopBuffer = hopBuffers[chan];

            for (int i = 0; i < curHopSize; i++) {
                // Index marks the oldest sample; the new hop overwrites it, and index then
                // advances past the hop.
                inBuffer.buffer[(i + inBuffer.index) % blockSize] = hopBuffer[i];
            }
            inBuffer.index = (inBuffer.index + curHopSize) % blockSize;
        }

        for (int chan = 0; chan < nbChans; ++chan) {

            final StftBuffer inBuffer = inBuffers[chan];

            for (int i = 0; i < blockSize; ++i) {
                // Reading from index unrolls the ring oldest-first, so the window lines up with
                // time order.
                processBuffer[i] = inBuffer.buffer[(i + inBuffer.index) % blockSize]
                        * analysisWindow[i];
            }

            fft.forwR2C(processBuffer, spectrums[chan]);
        }

        // The same arrays are returned on every call and overwritten by the next one.
        return spectrums;
    }

    public int getNbChans()
    {
        return nbChans;
    }

    public int getBlockSize()
    {
        return blockSize;
    }

    public double getHopSize()
    {
        return hopSize;
    }

    public int getCurrentHopSize()
    {
        return curHopSize;
    }

    public int getCurSamplesRead()
    {
        return curSamplesRead;
    }

    public int getNbBins()
    {
        return spectrums[0].length;
    }

    public int getSrcOutputAnalysisLatency(final int outputHopSize)
    {
        return blockSize / 2 - outputHopSize;
    }

    public static int getSrcOutputAnalysisLatency(final int blockSize, final int outputHopSize)
    {
        return blockSize / 2 - outputHopSize;
    }

    public static int getLatencySkew(final int overlap1,
                                     final int hopSize1, final int overlap2, final int hopSize2,
                                     final float stretchRatio)
    {
        // The overlap arguments are not read, e.g. hops 512 and 256 at ratio 1.5 give 128.
        return (int) ((hopSize1 - hopSize2) * (stretchRatio - 1) + 0.5f);
    }

}
