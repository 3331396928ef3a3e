/*
 * Splits each input chunk into spectra at four STFT resolutions, zeroes all bins outside each
 * resolution's frequency band, and passes every frame to the subclass's processSpectrum. It then
 * resynthesizes into a buffer twice as long as the input and writes that buffer to the sink.
 * startProcessing sizes the chunk and builds the analyzer, synthesizer and output buffer;
 * beginProcessing resets them; process runs once per chunk; stopProcessing releases them. The
 * window, overlap, rotate and energy-correction settings are read only in startProcessing, so
 * subclasses must set them before it runs.
 */
package ch.tachyon.sonics.effect.base.old;

import ch.tachyon.sonics.effect.EffectBase;
import ch.tachyon.sonics.effect.base.pyramid.PyramidAnalyzer;
import ch.tachyon.sonics.effect.base.pyramid.PyramidSynthesizer;
import ch.tachyon.tunnel.common.ISingleChanAudioSink;
import ch.tachyon.tunnel.common.IoDirection;
import ch.tachyon.tunnel.plugin.IProcessingInfo;
import ch.tachyon.tunnel.plugin.IPushEffect;
import ch.tachyon.tunnel.plugin.opt.callback.IBeginProcessing;
import ch.tachyon.tunnel.plugin.opt.callback.IStartStop;
import ch.tachyon.tunnel.plugin.opt.spec.IFixedChunkLength;
import ch.tachyon.tunnel.plugin.opt.spec.ILatency;
import ch.tachyon.tunnel.plugin.opt.thread.IHasSerialSections;
import ch.tachyon.tunnel.plugin.opt.thread.ISerialSectionFactory;
import ch.tachyon.tunnel.plugin.opt.thread.ISerialSectionPool;

import org.welrano.common.math.Cmplx;

public abstract class PyramidPushEffectBase extends EffectBase implements IPushEffect, IStartStop,
        IBeginProcessing, IFixedChunkLength, ILatency, IHasSerialSections {

    /**
     * Finest frequency resolution comes first; entry r matches spectrum index r from the analyzer,
     * and entry 0 fixes the hop and the chunk length.
     */
    private final int[] RESOLUTIONS = new int[] { 8192, 4096, 2048, 1024 };

    /**
     * Holds one edge fewer than RESOLUTIONS: entry r is the top of resolution r's band and the
     * bottom of resolution r+1's band.
     */
    private final float[] SPLIT_FREQS = new float[] { 3700, 6400, 10000 }; // Frequences en dessous desquelles la
                                                                               // resolution change

    private final int OUT_MUL = 2;

    /**
     * The default 8 gives 8192 / 8 = 1024-sample hops; the synthesizer is built with half this
     * value.
     */
    private int overlap = 8;

    private float[] analysisWindow;
    private float[] synthesisWindow;

    private boolean rotate = false;

    private float shrinkEnergyCorrection = 4f;

    private PyramidAnalyzer analyzer;
    private PyramidSynthesizer synthesizer;

    /**
     * Reused for every chunk and sized once, at OUT_MUL samples per input sample.
     */
    private float[] output;

    private transient float sampleRate;

    protected final int getBaseResolution() {
        return RESOLUTIONS[0];
    }

    protected int getOverlap() {
        return overlap;
    }

    protected void setOverlap(final int overlap) {
        this.overlap = overlap;
    }

    protected float[] getAnalysisWindow() {
        return analysisWindow;
    }

    protected void setAnalysisWindow(final float[] analysisWindow) {
        this.analysisWindow = analysisWindow;
    }

    protected float[] getSynthesisWindow() {
        return synthesisWindow;
    }

    protected void setSynthesisWindow(final float[] synthesisWindow) {
        this.synthesisWindow = synthesisWindow;
    }

    protected boolean isRotate() {
        return rotate;
    }

    protected void setRotate(final boolean rotate) {
        this.rotate = rotate;
    }

    protected float getShrinkEnergyCorrection() {
        return shrinkEnergyCorrection;
    }

    protected void setShrinkEnergyCorrection(final float shrinkEnergyCorrection) {
        this.shrinkEnergyCorrection = shrinkEnergyCorrection;
    }

    @Override
    public void startProcessing(final IProcessingInfo info) {
        // The chunk length is a whole number of base hops, which PyramidAnalyzer requires.
        // Example: a preferred length of 4096 gives 4 hops and 4096 samples, while a preference of
        // 500, or none, gives 1 hop and 1024 samples.
        final int blockSize = RESOLUTIONS[0];
        final int hopSize = blockSize / overlap;
        int numHops = 1;
        final int chunkLength = info.getHostPreferredChunkLength();
        if (chunkLength > 0) {
            numHops = chunkLength / hopSize;
            if (numHops < 1) {
                numHops = 1;
            }
        }
        final int inputSize = hopSize * numHops;
        info.negociateFixedChunkLength(inputSize);
        analyzer = new PyramidAnalyzer(RESOLUTIONS, inputSize, overlap, analysisWindow);
        // Synthesis yields OUT_MUL times the analyzed length, so 4096 input samples become 8192
        // output samples.
        synthesizer = new PyramidSynthesizer(RESOLUTIONS, inputSize * OUT_MUL,
                overlap / 2, analysisWindow, synthesisWindow, null, shrinkEnergyCorrection, true, rotate ? OUT_MUL : 1);
        output = new float[inputSize * OUT_MUL];
        sampleRate = info.getSampleRate();
    }

    @Override
    public boolean canWriteFasterThanRead() {
        return true;
    }

    @Override
    public int getFixedChunkLength() {
        // Like getLatency, this is valid only between startProcessing and stopProcessing, because
        // both stages are null outside that span.
        return analyzer.getInputSize();
    }

    @Override
    public int getLatency(final IoDirection ioDirection) {
        return synthesizer.getLatency();
    }

    @Override
    public void beginProcessing(final IProcessingInfo info) {
        analyzer.init();
        synthesizer.init();
    }

    @Override
    public void process(final float[] input, final int length, final ISingleChanAudioSink target) {
        // Analysis consumes the whole array, which must have the negotiated length; length only
        // decides how much output is written.
        final Cmplx[][][] spectrums = analyzer.analyzeInEachRes(input);
        splitFrequencies(spectrums);
        for (int r = 0; r < spectrums.length; r++) {
            final Cmplx[][] frames = spectrums[r];
            for (int k = 0; k < frames.length; k++) {
                processSpectrum(frames[k]);
            }
        }
        synthesizer.synthesize(spectrums, output);
        // A short last chunk writes a proportional prefix: length 1000 of a 4096-sample input
        // gives 1000 * 8192 / 4096 = 2000 samples.
        if (length == input.length) {
            target.writeSamples(output);
        } else {
            final float[] lastOutput = new float[length * output.length / input.length];
            System.arraycopy(output, 0, lastOutput, 0, lastOutput.length);
            target.writeSamples(lastOutput);
        }
    }

    /**
     * Keeps only each resolution's band and zeroes the rest. 8192 keeps 0 to 3700 Hz, 4096 keeps
     * 3700 to 6400, 2048 keeps 6400 to 10000, and 1024 keeps 10000 up to the Nyquist
     * frequency.
     */
    private void splitFrequencies(final Cmplx[][][] spectrums) {
        for (int r = 0; r < spectrums.length; r++) {
            final float lowFreq = (r == 0) ? 0 : SPLIT_FREQS[r - 1];
            // The last resolution's upper edge is Nyquist, which cut2bin maps to the top bin.
            final float hihFreq = (r >= SPLIT_FREQS.length) ? sampleRate / 2 : SPLIT_FREQS[r];
            final float lowR = lowFreq / sampleRate;
            final float hihR = hihFreq / sampleRate;
            final int res = RESOLUTIONS[r];
            final int lowBin = cut2bin(res, lowR, -1);
            final int hihBin = cut2bin(res, hihR, 1);
            for (int k = 0; k < spectrums[r].length; k++) {
                final Cmplx[] spectrum = spectrums[r][k];
                for (int i = 0; i < spectrum.length; i++) {
                    if ((i < lowBin) || (i > hihBin)) {
                        spectrum[i].set(0, 0);
                    }
                }
            }
        }
    }

    /**
     * Maps a frequency, given as a fraction of the sample rate, to a bin of an fftSize-point
     * spectrum. Rounding -1 truncates and rounding 1 adds 0.9998 to round up, which widens each
     * band outward. At 44100 Hz and size 4096, 3700 Hz gives 343.65, so bin 343, and 6400 Hz gives
     * 594.43, so bin 595. Results are clamped to 0..fftSize/2.
     */
    private int cut2bin(final int fftSize, final float freq, final int rounding) {
        final int nbBins = (fftSize / 2) + 1;
        final float offset = (rounding + 1) * 0.4999f;
        int result = (int) ((freq * fftSize) + offset);
        if (result < 0) {
            result = 0;
        } else if (result >= nbBins) {
            result = nbBins - 1;
        }
        return result;
    }

    protected abstract void processSpectrum(Cmplx[] spectrum);

    @Override
    public void stopProcessing() {

        // After this, getFixedChunkLength, getLatency and the serial-section methods fail until
        // startProcessing runs again.
        analyzer = null;
        synthesizer = null;
        output = null;
    }

    @Override
    public void createSerialSections(final ISerialSectionFactory serialSectionFactory) {
        analyzer.createSerialSections(serialSectionFactory);
        synthesizer.createSerialSections(serialSectionFactory);
    }

    @Override
    public void setSerialSections(final ISerialSectionPool serialSectionProvider) {
        analyzer.setSerialSections(serialSectionProvider);
        synthesizer.setSerialSections(serialSectionProvider);
    }

}
