/*
 * Analyzes each chunk at four STFT resolutions, keeps only each resolution's frequency band, and
 * lets the subclass edit every remaining frame through processSpectrum. It then resynthesizes the
 * result back into the same array. startProcessing fixes the chunk length and builds the analyzer
 * and synthesizer with default windows and overlap 8; beginProcessing resets them; stopProcessing
 * releases them. Input and output have equal length, and subclasses can configure nothing.
 */
package ch.tachyon.sonics.effect.base.old;

import ch.tachyon.sonics.effect.EffectBase;
import ch.tachyon.sonics.effect.base.pyramid.PyramidAnalyzer;
import ch.tachyon.sonics.effect.base.pyramid.PyramidSynthesizer;
import ch.tachyon.tunnel.common.IoDirection;
import ch.tachyon.tunnel.plugin.IProcessingInfo;
import ch.tachyon.tunnel.plugin.ISimpleEffect;
import ch.tachyon.tunnel.plugin.opt.callback.IBeginProcessing;
import ch.tachyon.tunnel.plugin.opt.callback.IStartStop;
import ch.tachyon.tunnel.plugin.opt.spec.IFixedChunkLength;
import ch.tachyon.tunnel.plugin.opt.spec.ILatency;
import ch.tachyon.tunnel.plugin.opt.thread.IHasSerialSections;
import ch.tachyon.tunnel.plugin.opt.thread.ISerialSectionFactory;
import ch.tachyon.tunnel.plugin.opt.thread.ISerialSectionPool;

import org.welrano.common.math.Cmplx;

public abstract class PyramidSimpleEffectBase extends EffectBase implements ISimpleEffect, IStartStop,
        IBeginProcessing, IFixedChunkLength, ILatency, IHasSerialSections {

    /**
     * Finest frequency resolution comes first; RESOLUTIONS[0] sets the hop and therefore the chunk
     * length.
     */
    private static final int[] RESOLUTIONS = new int[] { 8192, 4096, 2048, 1024 };

    private static final float[] SPLIT_FREQS = new float[] { 3700, 6400, 10000 }; // Frequences en dessous desquelles la
                                                                                  // resolution change

    private PyramidAnalyzer analyzer;
    private PyramidSynthesizer synthesizer;

    private transient float sampleRate;

    @Override
    public void startProcessing(final IProcessingInfo info) {
        // The chunk length is a whole number of base hops (8192 / 8 = 1024), as PyramidAnalyzer
        // requires. A preferred length of 3000 gives 2 hops and 2048 samples, while no preference,
        // or one under 1024, gives 1024.
        final int blockSize = RESOLUTIONS[0];
        final int overlap = 8;
        final int hopSize = blockSize / overlap;
        int numHops = 1;
        final int chunkLength = info.getHostPreferredChunkLength();
        if (chunkLength > 0) {
            numHops = chunkLength / hopSize;
            if (numHops < 1) {
                numHops = 1;
            }
        }
        final int ioSize = hopSize * numHops;
        info.negociateFixedChunkLength(ioSize);
        // Null windows make the analyzer use a Hann window of the base block size; the synthesizer
        // gets the analyzer's size, so its output exactly refills the input array.
        this.analyzer = new PyramidAnalyzer(RESOLUTIONS, ioSize, overlap, null);
        this.synthesizer = new PyramidSynthesizer(RESOLUTIONS, ioSize, overlap, null, null, null, 1, false, 1);
        this.sampleRate = info.getSampleRate();
    }

    @Override
    public int getFixedChunkLength() {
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
    public void process(final float[] data) {
        // data must have the negotiated length or the analyzer throws; its samples are then
        // overwritten by the synthesized result.
        final Cmplx[][][] spectrums = analyzer.analyzeInEachRes(data);
        splitFrequencies(spectrums);
        for (int r = 0; r < spectrums.length; r++) {
            final Cmplx[][] frames = spectrums[r];
            for (int k = 0; k < frames.length; k++) {
                processSpectrum(frames[k]);
            }
        }
        synthesizer.synthesize(spectrums, data);
    }

    /**
     * Zeroes every bin outside its resolution's band: 8192 keeps 0 to 3700 Hz, 4096 keeps 3700 to
     * 6400, 2048 keeps 6400 to 10000, and 1024 keeps 10000 up to half the sample rate. Both edge
     * bins are kept.
     */
    private void splitFrequencies(final Cmplx[][][] spectrums) {
        for (int r = 0; r < spectrums.length; r++) {
            final float lowFreq = (r == 0) ? 0 : SPLIT_FREQS[r - 1];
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
     * spectrum; rounding -1 truncates and rounding 1 adds 0.9998 to round up. At 48000 Hz and size
     * 2048, 6400 Hz gives 273.07, so bin 273, and 10000 Hz gives 426.67, so bin 427. Results are
     * clamped to 0..fftSize/2.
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

        // The getters and the serial-section methods fail until startProcessing runs again.
        this.analyzer = null;
        this.synthesizer = null;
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
