/*
 * Runs inverse FFT, synthesis windowing, overlap-add and inverse-window gain for every hop
 * entirely inside renderResult; preSynthesize only keeps a reference to the spectra, and the clock
 * is ignored. The FFT and frame buffer come from the given analyzer, so each rendered hop
 * overwrites that analyzer's process buffer. All setup happens in the constructor, and the
 * serial-section methods do nothing.
 */
package ch.tachyon.sonics.effect.base.stft;

import ch.tachyon.tunnel.plugin.opt.thread.ISerialSectionFactory;
import ch.tachyon.tunnel.plugin.opt.thread.ISerialSectionPool;
import ch.tachyon.tunnel.utils.Debug;

import org.welrano.common.audio.AudioMath;
import org.welrano.common.dsp.fft.BooFFT;
import org.welrano.common.dsp.fft.Windows;
import org.welrano.common.math.Cmplx;

public class StftSynthesizerSingle implements IStftSynthesizer {
    final private int blockSize;
    final private int hopSize;
    final private int olaSize;
    final private int numHops;
    /**
     * Stored as given, without the power-of-two scaling the multi-core synthesizer applies.
     */
    final private float shrink;
    final private boolean energyCorrection;
    /**
     * Set by preSynthesize and read by the following renderResult; both calls must use the same
     * batch.
     */
    private Cmplx[][] spectrums;
    private BooFFT fft;
    final private float[] synthesisWindow;
    private float[] invWindow;
    private float[] processBuffer;
    private float[] olaBuffer;
    private int olaIndex;

    public StftSynthesizerSingle(final int requestedBlocSize, final int hopSize, final int numHops,
            final float[] modifiedWindow, final float[] synthesisWindow, final float shrink,
            final boolean energyCorrection, final StftAnalyzerSingle analyzer) {
        final int blockSize = AudioMath.getCeilingPowerOf2(requestedBlocSize);
        this.blockSize = blockSize;
        this.hopSize = hopSize;
        this.olaSize = blockSize - hopSize;
        this.numHops = numHops;
        this.shrink = shrink;
        this.energyCorrection = energyCorrection;
        this.synthesisWindow = synthesisWindow;
        this.fft = analyzer.getFFT();
        this.invWindow = new float[hopSize];
        // modifiedWindow acts as the analysis window when the inverse-window gains are built; a
        // failure only logs a warning.
        boolean result = Windows.fillInverseWindow(modifiedWindow,
                synthesisWindow, this.invWindow, blockSize,
                hopSize);
        if (!result)
            Debug.warn("Cannot create inverse window");
        // Shared scratch with the analyzer, sized to blockSize, which the tail indices up to
        // blockSize - 1 rely on.
        this.processBuffer = analyzer.getProcessBuffer();
        this.olaBuffer = new float[olaSize];
    }

    @Override
    public void init() {
        // done in constructor
    }

    @Override
    public void synthesize(Cmplx[][] spectrums, float[] output) {
        // Both steps run at once, so the clock value passed here has no effect.
        preSynthesize(spectrums, 0);
        renderResult(output, 0);
    }

    @Override
    public void preSynthesize(Cmplx[][] spectrums, long clock) {
        this.spectrums = spectrums;
    }

    @Override
    public void renderResult(float[] output, long clock) {
        // The output length is not checked here; it must hold numHops * hopSize samples.
        int offset;
        for (int k = 0; k < numHops; k++) {
            offset = k * hopSize;
            backwardFFT(spectrums[k], processBuffer);
            applySynthesisWindow(processBuffer);
            // Ring step as in the one-core multi path: emit ring head plus frame head, advance by
            // hopSize, add the middle of the frame, overwrite the just-emitted positions with its
            // tail. With blockSize 1024 and hopSize 256 the ring holds 768 samples.
            for (int i = 0; i < hopSize; i++)
                output[i + offset] = (olaBuffer[(i + olaIndex) % olaSize] + processBuffer[i])
                        * invWindow[i];
            olaIndex = (olaIndex + hopSize) % olaSize;
            for (int i = 0; i < olaSize - hopSize; i++)
                olaBuffer[(i + olaIndex) % olaSize] += processBuffer[i + hopSize];
            for (int i = olaSize - hopSize; i < olaSize; i++)
                olaBuffer[(i + olaIndex) % olaSize] = processBuffer[i + hopSize];
        }

    }

    protected void backwardFFT(Cmplx[] spectrum, float[] output) {
        this.fft.backC2R(spectrum, output);
    }

    protected void applySynthesisWindow(float[] output) {
        // Gain sqrt(blockEnergy / cellEnergy) over a centred cell of length length / shrink,
        // capped at sqrt(shrink); shrink 4 on 1024 samples gives a 256-sample cell from 384 and
        // cap 2.
        if ((energyCorrection) && (shrink != 1)) {
            // calculate energies
            float energyCorrection = 1.0f;
            final float maxCorrection = (float) Math.sqrt(shrink);
            final int blockSize = output.length;
            final int cellSize = (int) (blockSize / shrink + 0.5f);
            final int cellStart = (blockSize - cellSize) / 2;
            final int cellStop = cellStart + cellSize;
            float cellEnergy = 0;
            float blockEnergy = 0;
            for (int i = 0; i < blockSize; i++) {
                final float p = output[i] * output[i];
                blockEnergy += p;
                if ((i >= cellStart) && (i < cellStop)) {
                    cellEnergy += p;
                }
            }
            if (cellEnergy > 0.0f) {
                energyCorrection = (float) Math.sqrt(blockEnergy / cellEnergy);
                if (energyCorrection > maxCorrection) {
                    energyCorrection = maxCorrection;
                }
            }
            for (int i = 0; i < output.length; i++) {
                output[i] *= synthesisWindow[i] * energyCorrection;
            }
        } else {
            if (synthesisWindow != null) {
                for (int i = 0; i < output.length; i++) {
                    output[i] *= synthesisWindow[i];
                }
            }
        }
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
    public int getOutputSize() {
        return hopSize * numHops;
    }

    @Override
    public int getLatency() {
        return blockSize - hopSize;
    }

    @Override
	public void setName(String name) {
	}

    @Override
    public void createSerialSections(ISerialSectionFactory factory) {
    }

	@Override
	public void setSerialSections(ISerialSectionPool pool) {
	}
    
}
