package ch.tachyon.sonics.effect.pitchtime;

/**
 * Averages delays that are only known modulo a period each, as the phase shift of a sinusoid
 * gives its delay modulo its period. The average is the delay in [0, maxDelay) that best agrees
 * with every weighted delay modulo its period, refined by the weighted mean of the delays that
 * agree with it once unwrapped next to it.
 */
public class PhaseDelayAverager {

    private final int maxDelay;
    private final int nbCandidates;
    private final double[] delays;
    private final double[] periods;
    private final double[] weights;
    private int size;

    /**
     * @param maxDelay the average lies in [0, maxDelay)
     * @param nbCandidates number of evenly spaced delays tried over [0, maxDelay)
     * @param capacity maximum number of delays added between two resets
     */
    public PhaseDelayAverager(int maxDelay, int nbCandidates, int capacity) {
        this.maxDelay = maxDelay;
        this.nbCandidates = nbCandidates;
        delays = new double[capacity];
        periods = new double[capacity];
        weights = new double[capacity];
    }

    public void reset() {
        size = 0;
    }

    /**
     * Adds a delay in samples, known modulo period, with the given weight.
     */
    public void add(double delay, double period, double weight) {
        delays[size] = delay;
        periods[size] = period;
        weights[size] = weight;
        size++;
    }

    /**
     * Returns the average delay of the values added since the last reset, 0 if there is none or
     * all weights are 0.
     */
    public double computeAverage() {
        double bestDelay = 0;
        double bestScore = Double.NEGATIVE_INFINITY;
        for (int c = 0; c < nbCandidates; c++) {
            double candidate = (double) c * maxDelay / nbCandidates;
            double score = 0;
            for (int i = 0; i < size; i++) {
                score += weights[i] * Math.cos(2 * Math.PI * (candidate - delays[i]) / periods[i]);
            }
            if (score > bestScore) {
                bestScore = score;
                bestDelay = candidate;
            }
        }

        // Each delay is moved by whole periods next to the best candidate; those that then lie
        // within a quarter of their period from it are averaged.
        double sum = 0;
        double totalWeight = 0;
        for (int i = 0; i < size; i++) {
            double unwrapped = delays[i] + Math.rint((bestDelay - delays[i]) / periods[i]) * periods[i];
            if (Math.abs(unwrapped - bestDelay) <= periods[i] / 4) {
                sum += weights[i] * unwrapped;
                totalWeight += weights[i];
            }
        }
        if (totalWeight <= 0) {
            return bestDelay;
        }
        return sum / totalWeight;
    }
}
