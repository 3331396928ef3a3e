/*
 * Single-threaded analyzer that keeps the last blockSize - hopSize samples in a circular buffer.
 * For each hop of the pushed chunk it joins them with the new hop into one block, windows it and
 * transforms it into that hop's spectrum. pushInput only keeps a reference to the chunk;
 * analyzePushedInput reads it and ignores the buffer index. The spectra array is reused on every
 * call, and the clock counts completed chunks.
 */
package ch.tachyon.sonics.effect.base.stft;

import ch.tachyon.tunnel.plugin.opt.thread.ISerialSectionFactory;
import ch.tachyon.tunnel.plugin.opt.thread.ISerialSectionPool;

import org.welrano.common.audio.AudioMath;
import org.welrano.common.dsp.fft.BooFFT;
import org.welrano.common.math.Cmplx;

public class StftAnalyzerSingle implements IStftAnalyzer {
    private final int blockSize;
    private final int hopSize;
    private final int olaSize;
    private final int numHops;

    private float[] input;

    private BooFFT fft;

    private float[] splitBuffer;
    private int splitIndex;

    private float[] analysisWindow;

    private float[] processBuffer;
    private Cmplx[][] spectrum;

    private long clock;

    /**
     * The window is stored as given, unchecked, and needs at least blockSize entries. The history
     * buffer starts as zeros, so the first blocks are padded with silence on the left.
     */
    public StftAnalyzerSingle(int n, int h, int m, float[] anal) {
        blockSize = AudioMath.getCeilingPowerOf2(n);
        hopSize = h;
        olaSize = blockSize - hopSize;
        numHops = m;

        analysisWindow = anal;

        // Create fft Object
        fft = BooFFT.getInstance(blockSize / 2);

        // Buffer for overlapping split half
        splitBuffer = new float[olaSize];

        processBuffer = new float[blockSize];
        spectrum = Cmplx.newArray(numHops, blockSize / 2 + 1);

        clock = 0;
    }

    /**
     * Package-level access to the FFT object and the scratch block; both are overwritten on every
     * hop of analyzePushedInput.
     */
    BooFFT getFFT() {
        return fft;
    }

    float[] getProcessBuffer() {
        return processBuffer;
    }

    @Override
    public void init() {
        // nothing to do
    }

    @Override
    public int pushInput(float[] input, long clock) {
        // Any length other than hopSize * numHops is rejected.
        if (input.length != hopSize * numHops)
            throw new IllegalArgumentException();

        this.input = input;
        return 0;
    }

    @Override
    public Cmplx[][] analyze(float[] input) {
        // Clock and index are 0 because only one chunk is ever held.
        pushInput(input, 0);
        return analyzePushedInput(0);
    }

    @Override
    public Cmplx[][] analyzePushedInput(int bufferIdx) {

        for (int k = 0; k < numHops; k++) {
            int offset = hopSize * k;

            for (int i = 0; i < olaSize; ++i) {
                // splitIndex marks the oldest stored sample, so history is laid out oldest first.
                // With block 1024 and hop 256, olaSize 768 holds three hops.
                processBuffer[i] = splitBuffer[(i + splitIndex) % olaSize];
            }

            for (int i = 0; i < hopSize; ++i) {
                processBuffer[i + olaSize] = input[i + offset];
            }

            for (int i = 0; i < hopSize; ++i) {
                // The new hop replaces the oldest hop in the ring, ready for the next block.
                splitBuffer[(i + splitIndex) % olaSize] = input[i + offset];
            }

            // With olaSize 768 and hop 256, splitIndex cycles 0, 256, 512, 0.
            splitIndex = (splitIndex + hopSize) % olaSize;

            // Apply analysis window
            for (int i = 0; i < blockSize; ++i) {
                processBuffer[i] *= analysisWindow[i];
            }

            fft.forwR2C(processBuffer, spectrum[k]);
        }

        // Counts chunks, not hops.
        clock++;

        return spectrum;
    }

    @Override
    public int getBlockSize() {
        return blockSize;
    }

    @Override
    public int getHopSize() {
        return hopSize;
    }

    @Override
    public int getNumHops() {
        return numHops;
    }

    @Override
    public int getInputSize() {
        return hopSize * numHops;
    }

    @Override
    public int getOverlap() {
        // Integer division here: 1024 / 300 gives 3, where the multi-threaded analyzer rounds up
        // to 4.
        return blockSize / hopSize;
    }

    @Override
    public int getNbBins() {
        return blockSize / 2 + 1;
    }

    @Override
    public int getLatency() {
        return blockSize / 2 - hopSize;
    }

    @Override
    public long getClock() {
        return clock;
    }

    @Override
    public void setName(String name) {
        // nothing to do
    }

    @Override
    public void createSerialSections(ISerialSectionFactory ssf) {
        // nothing to do
    }

    @Override
    public void setSerialSections(ISerialSectionPool ssp) {
        // nothing to do
    }
}
