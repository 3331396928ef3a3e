/*
 * Splits one input chunk into STFT frames at several block sizes at once. It keeps one
 * StftAnalyzerMulti per resolution, and all share the same overlap, so each covers the same span
 * of time with a different number of hops. Analysis has two phases: input is pushed into every
 * analyzer, stamped with the serial-section clock divided by clockDiv; the section is
 * synchronized; only then are the pushed blocks transformed. Results come back as
 * [resolution][frame][bin] arrays. The section starts as a dummy and is replaced through
 * createSerialSections or setSerialSections.
 */
package ch.tachyon.sonics.effect.base.pyramid;

import ch.tachyon.sonics.effect.base.stft.StftAnalyzerMulti;
import ch.tachyon.sonics.effect.base.stft.WindowsFactory;
import ch.tachyon.tunnel.plugin.opt.thread.DummySerialSection;
import ch.tachyon.tunnel.plugin.opt.thread.IHasSerialSections;
import ch.tachyon.tunnel.plugin.opt.thread.ISerialSection;
import ch.tachyon.tunnel.plugin.opt.thread.ISerialSectionFactory;
import ch.tachyon.tunnel.plugin.opt.thread.ISerialSectionPool;

import org.welrano.common.audio.AudioMath;
import org.welrano.common.dsp.fft.Windows;
import org.welrano.common.math.Cmplx;

public class PyramidAnalyzer implements IHasSerialSections {

    private static final String SECTION_NAME = "ch.tachyon.sonics.pyramid.analyzer";

    private final String name;
    private final int nbResolutions;
    private final int inputSize;
    private final int overlap;
    private final StftAnalyzerMulti[] analyzers; // An analyzer per resolution

    private ISerialSection ss = new DummySerialSection();

    /**
     * Integer-divides the section clock before it reaches pushInput: with clockDiv 2, clocks 4 and
     * 5 both arrive as 2. At 1, pass() refuses to run.
     */
    private long clockDiv = 1;


    public PyramidAnalyzer(
            final int[] resolutions,
            final int inputSize,
            final int overlap,
            float[] analysisWindow) {
        this("", resolutions, inputSize, overlap, analysisWindow);
    }

    public PyramidAnalyzer(
            final String name,
            final int[] resolutions,
            final int inputSize,
            final int overlap,
            float[] analysisWindow) {

        // Suffix for serial-section names: either empty, or the name with a leading dot, so "left"
        // becomes ".left".
        this.name = name.equals("") ? "" : ("." + name);

        // TODO Check resolutions are correct (strictly sorted by decreasing, power of two)

        this.nbResolutions = resolutions.length;
        this.inputSize = inputSize;
        this.overlap = overlap;
        this.analyzers = new StftAnalyzerMulti[nbResolutions];
        for (int i = 0; i < nbResolutions; i++) {
            final int blockSize0 = resolutions[i];
            // Sizes that are not powers of two are rounded up for the window and the hop, while
            // the analyzer still receives the requested size.
            final int blockSize = AudioMath.getCeilingPowerOf2(blockSize0);
            // A missing window becomes a Hann window sized for the first resolution, and that one
            // array then serves every later resolution.
            if (analysisWindow == null) {
                analysisWindow = WindowsFactory.getHannWindow(blockSize);
            }
            // Le facteur de recouvrement doit être constant dans tout le système (2, 4, 8, ...),
            // on diminue alors le nombre de "hops" en fonction de la taille de chaque fenetre pour
            // que toutes les resolutions couvrent la meme durée temporelle.
            final int hopSize = blockSize / overlap;
            // Every resolution must fit a whole number of hops in one chunk; for example,
            // inputSize 1000 with hop 1024 throws.
            if (inputSize % hopSize != 0) {
                throw new IllegalArgumentException();
            }
            // The window is shrunk by resolutions[0] / blockSize0 and cut to blockSize, so the
            // second resolution uses 2 and 4096; for the first resolution both are unchanged and
            // the same array is passed on.
            analyzers[i] = new StftAnalyzerMulti(blockSize0, hopSize, inputSize / hopSize,
                    shrinkBy(analysisWindow, blockSize, (float) resolutions[0] / blockSize0),
                    true);
            analyzers[i].setName(name + String.valueOf(blockSize0));
        }
    }

    /**
     * Shrinks a copy of window by amount, which leaves the shared window unshrunk for later
     * resolutions, then takes its central targetSize samples; an 8192 window cut to 4096 uses
     * indexes 2048 to 6143. When nothing changes, the input array itself is returned.
     */
    private static float[] shrinkBy(
            float[] window,
            final int targetSize,
            final float amount) {
        if ((window.length == targetSize) && (amount == 1)) {
            return window;
        }
        // We should not shrink the original window, so make a copy
        if (amount != 1) {
            final float[] temp = new float[window.length];
            System.arraycopy(window, 0, temp, 0, window.length);
            Windows.shrink(temp, amount, false);
            window = temp;
        }
        final float[] result = new float[targetSize];
        final int offset = (window.length - targetSize) / 2;
        for (int i = 0; i < targetSize; i++) {
            result[i] = window[i + offset];
        }
        return result;
    }

    public void setClockDiv(final long clockDiv) {
        this.clockDiv = clockDiv;
    }

    public void init() {
        for (final StftAnalyzerMulti analyzer : analyzers) {
            analyzer.init();
        }
    }

    public int getInputSize() {
        return inputSize;
    }

    public int getNumHops(final int res) {
        return analyzers[res].getNumHops();
    }

    public long getClock() {
        return ss.getClock();
    }

    public int getBlockSize(final int res) {
        return analyzers[res].getBlockSize();
    }

    public int getOverlap() {
        return overlap;
    }

    public int getLatency() {
        // Ce n'est pas nécessairement la latence max, mais tt préférable aux synthèses sont faites à
        // la même fréquence, donc tout va en même temps.
        return analyzers[0].getLatency();
    }

    public Cmplx[][][] analyzeInEachRes(final float[] input) {
        if (input.length != inputSize) {
            throw new IllegalArgumentException("The length of the input (" + input.length
                    + ") does not match the expected length " + inputSize);
        }
        final Cmplx[][][] results = new Cmplx[nbResolutions][][];
        final int[] baseIndexes = new int[nbResolutions];
        // All resolutions are pushed before sync and analyzed only after it; each baseIndexes
        // entry identifies the pushed block for the matching analyzePushedInput call.
        for (int i = 0; i < nbResolutions; i++) {
            baseIndexes[i] = analyzers[i].pushInput(input, ss.getClock() / clockDiv);
        }
        ss.sync();
        for (int i = 0; i < nbResolutions; i++) {
            results[i] = analyzers[i].analyzePushedInput(baseIndexes[i]);
        }
        return results;
    }

    /**
     * Works like analyzeInEachRes, except that inputs[i] feeds resolution i, so each resolution
     * can receive a different signal; exactly one input per resolution is required.
     */
    public Cmplx[][][] analyze(final float[][] inputs) {
        if (inputs.length != nbResolutions) {
            throw new IllegalArgumentException();
        }
        if (inputs[0].length != inputSize) {
            throw new IllegalArgumentException("The length of the input (" + inputs[0].length
                    + ") does not match the expected length " + inputSize);
        }
        final Cmplx[][][] results = new Cmplx[nbResolutions][][];
        final int[] baseIndexes = new int[nbResolutions];
        for (int i = 0; i < nbResolutions; i++) {
            baseIndexes[i] = analyzers[i].pushInput(inputs[i], ss.getClock() / clockDiv);
        }
        ss.sync();
        for (int i = 0; i < nbResolutions; i++) {
            results[i] = analyzers[i].analyzePushedInput(baseIndexes[i]);
        }
        return results;
    }

    /**
     * Used when no input is sent, ex if main analyzer is this one, and if synthesizer uses main
     * analyzer resolution for wet synth
     */
    public void pass() {
        if (clockDiv == 1) {
            throw new IllegalStateException("You must set clockDiv to use pass()");
        }
        ss.sync();
    }

    @Override
    public void createSerialSections(final ISerialSectionFactory serialSectionFactory) {
        for (final StftAnalyzerMulti analyzer : analyzers) {
            analyzer.createSerialSections(serialSectionFactory);
        }
        // The section is named SECTION_NAME plus the dot-prefixed name, and setSerialSections
        // looks it up by that same name.
        ss = serialSectionFactory.createSerialSection(SECTION_NAME + name, null);
    }

    @Override
    public void setSerialSections(final ISerialSectionPool serialSectionProvider) {
        ss = serialSectionProvider.getSerialSection(SECTION_NAME + name);
        for (final StftAnalyzerMulti analyzer : analyzers) {
            analyzer.setSerialSections(serialSectionProvider);
        }
    }

}
