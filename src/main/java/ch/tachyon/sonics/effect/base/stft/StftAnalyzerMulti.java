/*
 * Splits each input chunk into numHops hops. For each hop it builds one windowed block that ends
 * at that hop, reading it from a ring of recent chunks, and transforms that block into a spectrum.
 * pushInput places a chunk in the ring at slot clock modulo the ring size, and analyzePushedInput
 * reads it back, so a multi-threaded caller can separate writing from reading. The ring is either
 * built locally by init or shared through a named serial section that createSerialSections builds
 * and setSerialSections looks up; createSerialSections must run before init. Every call returns
 * and overwrites the same spectra array.
 */
package ch.tachyon.sonics.effect.base.stft;

import ch.tachyon.tunnel.plugin.opt.thread.DummySerialSection;
import ch.tachyon.tunnel.plugin.opt.thread.IHasSerialSections;
import ch.tachyon.tunnel.plugin.opt.thread.ISerialSection;
import ch.tachyon.tunnel.plugin.opt.thread.ISerialSectionFactory;
import ch.tachyon.tunnel.plugin.opt.thread.ISerialSectionPool;

import org.welrano.common.audio.AudioMath;
import org.welrano.common.dsp.fft.BooFFT;
import org.welrano.common.math.Cmplx;

public class StftAnalyzerMulti implements IHasSerialSections, IStftAnalyzer {
    private static final String SECTION_NAME = "ch.tachyon.sonics.stft.analyzer";

    private final int blockSize;
    private final int hopSize;
    private final int numHops;

    private final int overlap;
    private int numHistoryBuffers; // overlap + run-ahead

    private final boolean copyMode;

    private StftBufferArr inBuffers;
    private final float[] analysisWindow;
    private BooFFT fft;

    private Cmplx[][] spectrums;

    private float[] processBuffer;

    private String name;

    // serial
    private ISerialSection ss = new DummySerialSection();
    // serial

    public StftAnalyzerMulti(int n, int h, int m, float[] anal, boolean use_copy) {
        // The requested size is rounded up to a power of two, so 1000 becomes 1024. The default
        // Hann window covers the requested length but has the padded length.
        blockSize = AudioMath.getCeilingPowerOf2(n);
        hopSize = h;
        numHops = m;

        // Number of hops one block spans, rounded up: a 1024 block gives 4 with 256-sample hops
        // and also 4 with 300-sample hops (1323 / 300).
        overlap = (blockSize + hopSize - 1) / hopSize;
        // Ring size is ceil(overlap / numHops) chunks, which covers one block, plus one more slot.
        // With overlap 4 and numHops 2 that is 1 + 2 = 3. The serial-section setup replaces this
        // value.
        numHistoryBuffers = 1 + (overlap + numHops - 1) / numHops; // may be
                                                                   // increased

        if (anal == null)
            anal = WindowsFactory.getHannWindow(n, blockSize);

        // The window must match the padded block size, not the requested n.
        if (anal.length != blockSize)
            throw new IllegalArgumentException(
                    "Length of analysis window must be AudioMath.getCeilingPowerOf2 of block size");
        analysisWindow = anal;

        copyMode = use_copy;
    }

    @Override
    public void init() {
        // Create fft Object
        fft = BooFFT.getInstance(blockSize / 2);
        int nbBins = blockSize / 2 + 1;

        // Initialize complex numbers
        spectrums = Cmplx.newArray(numHops, nbBins);

        processBuffer = new float[blockSize];

        // only init if we do not have serial sections yet
        if (inBuffers == null) {
            // A local ring is built only when no serial section has supplied one. In copy mode its
            // slots start filled with zeros.
            assert ss instanceof DummySerialSection;
            inBuffers = new StftBufferArr(hopSize * numHops, numHistoryBuffers,
                    copyMode);
        }
    }

    @Override
    public Cmplx[][] analyze(float[] in) {
        if (in.length != hopSize * numHops)
            throw new IllegalArgumentException("Invalid size " + in.length
                    + ". Must match hopSize * numHops " + hopSize * numHops);

        // The slot is chosen from the serial section's clock, and the sync call sits between
        // writing the slot and reading the history.
        int idx = pushInput(in, ss.getClock());
        ss.sync();

        return analyzePushedInput(idx);
    }

    @Override
    public int pushInput(float[] in, long clock) {
        // The slot rotates with the clock, so chunk c lands in slot c % numHistoryBuffers and
        // overwrites the chunk that many clocks older.
        int idx = (int) (clock % numHistoryBuffers);
        // In copy mode the chunk is copied into the slot's own array. Otherwise the slot keeps the
        // caller's array, so later writes to that array change the history.
        if (copyMode)
            System.arraycopy(in, 0, inBuffers.buffers[idx], 0, in.length);
        else
            inBuffers.buffers[idx] = in;
        return idx;
    }

    @Override
    public Cmplx[][] analyzePushedInput(int dIdx) {
        // Each hop i gets a block ending at hop i of the current chunk, so consecutive spectra are
        // one hop apart.
        for (int i = 0; i < numHops; ++i) {
            fetchInputBlock(dIdx, i);
            applyAnalysisWindow();
            forwardFFT(spectrums[i]);
        }

        return spectrums;
    }

    /**
     * Copies overlap hops, oldest first, into processBuffer. Worked case with overlap 4, numHops 2
     * and hop 256: hopIdx 0 gives k 3, which starts 2 chunks back at offset 256 and reads
     * (c-2,256), (c-1,0), (c-1,256), (c,0).
     */
    private void fetchInputBlock(int dIdx, int hopIdx) {
        // k is how many hops before the current chunk's start the block begins.
        int k = overlap - 1 - hopIdx;

        // Steps back ceil(k / numHops) chunks. Adding numHistoryBuffers first keeps the modulo
        // non-negative.
        int lIdx = (dIdx + numHistoryBuffers - ((k + numHops - 1) / numHops))
                % numHistoryBuffers;

        int offset = ((numHops - (k % numHops)) % numHops) * hopSize;

        for (int j = 0, ln = 0; j < overlap; ++j) {
            float[] lB = inBuffers.buffers[lIdx];

            // A slot that was never filled (non-copy mode) reads as silence.
            if (lB != null) {
                for (int i = 0; i < hopSize; ++i) {
                    processBuffer[ln++] = lB[i + offset];
                }
            } else {
                for (int i = 0; i < hopSize; ++i) {
                    processBuffer[ln++] = 0;
                }
            }

            offset += hopSize;

            // Past the chunk's end, reading continues at the start of the next slot in the ring.
            if (offset >= hopSize * numHops) {
                lIdx = (lIdx + 1) % numHistoryBuffers;
                offset = 0;
            }
        }
    }

    private void applyAnalysisWindow() {
        for (int i = 0; i < blockSize; ++i) {
            processBuffer[i] *= analysisWindow[i];
        }
    }

    private void forwardFFT(Cmplx[] spectrum) {
        fft.forwR2C(processBuffer, spectrum);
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
    public long getClock() {
        return ss.getClock();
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
        return overlap;
    }

    @Override
    public int getNbBins() {
        return blockSize / 2 + 1;
    }

    @Override
    public int getLatency() {
        // For example 1024 / 2 - 256 = 256 samples.
        return blockSize / 2 - hopSize;
    }

    public String getName() {
        return name;
    }

    @Override
    public void setName(String name) {
        this.name = name;
    }

    private String sectionName() {
        if (name == null)
            return SECTION_NAME;
        // The name suffix lets several analyzers have separate sections. setName must give the
        // same name before both createSerialSections and setSerialSections, because each looks the
        // section up by this string.
        return SECTION_NAME + ' ' + name;
    }

    @Override
    public void createSerialSections(ISerialSectionFactory ssf) {
        assert inBuffers == null;
        // history size must also consider the delay/skew between analyzer and
        // synthesizer
        numHistoryBuffers = ssf.getMtContext().getSerialRunningMaxSkew()
                + (overlap + numHops - 1) / numHops;
        inBuffers = new StftBufferArr(hopSize * numHops, numHistoryBuffers,
                copyMode);
        ss = ssf.createSerialSection(sectionName(), inBuffers);
        ssf.ensureMinInputHistorySize(overlap);
    }

    @Override
    public void setSerialSections(ISerialSectionPool ssp) {
        numHistoryBuffers = ssp.getMtContext().getSerialRunningMaxSkew()
                + (overlap + numHops - 1) / numHops;
        ss = ssp.getSerialSection(sectionName());
        // The ring is the one stored in the section by whichever instance created it, so the two
        // share the buffers.
        inBuffers = (StftBufferArr) ss.getUserData();
    }

}
