package ch.tachyon.sonics.effect.timbre.rollers;

/**
 * A Butterworth low-pass, high-pass or band-pass filter made of cascaded second-order sections,
 * each adding 12 dB per octave of roll-off. One of the init methods must be called before
 * processing.
 */
public class FilterEngine {

    private final int nbSections;
    private ButterworthEngine[] sections;

    /**
     * @param nbSections number of second-order sections; a band-pass spends half of them on each
     * side
     */
    public FilterEngine(int nbSections) {
        this.nbSections = nbSections;
    }

    public void initButterworthLow(float sampleRate, float highCut) {
        sections = new ButterworthEngine[nbSections];
        for (int k = 0; k < nbSections; k++) {
            sections[k] = ButterworthEngine.getLowpassSection(sampleRate, highCut, ButterworthEngine.getButterworthQ(k, nbSections));
        }
    }

    public void initButterworthHigh(float sampleRate, float lowCut) {
        sections = new ButterworthEngine[nbSections];
        for (int k = 0; k < nbSections; k++) {
            sections[k] = ButterworthEngine.getHighpassSection(sampleRate, lowCut, ButterworthEngine.getButterworthQ(k, nbSections));
        }
    }

    /**
     * A Butterworth high-pass at lowCut followed by a Butterworth low-pass at highCut.
     */
    public void initButterworthBand(float sampleRate, float lowCut, float highCut) {
        int half = nbSections / 2;
        sections = new ButterworthEngine[2 * half];
        for (int k = 0; k < half; k++) {
            double q = ButterworthEngine.getButterworthQ(k, half);
            sections[k] = ButterworthEngine.getHighpassSection(sampleRate, lowCut, q);
            sections[half + k] = ButterworthEngine.getLowpassSection(sampleRate, highCut, q);
        }
    }

    /**
     * Filters one sample.
     */
    public float process(float input) {
        float value = input;
        for (ButterworthEngine section : sections) {
            value = section.process(value);
        }
        return value;
    }

    /**
     * Filters input into output, which may be the same array.
     */
    public void processButter(float[] input, float[] output) {
        for (int i = 0; i < input.length; i++) {
            output[i] = process(input[i]);
        }
    }

    public void clearHistory() {
        for (ButterworthEngine section : sections) {
            section.clearHistory();
        }
    }

    public void clearDenormal() {
        for (ButterworthEngine section : sections) {
            section.clearDenormal();
        }
    }
}
