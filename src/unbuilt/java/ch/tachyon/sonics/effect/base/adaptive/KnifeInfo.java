/*
 * Holds an immutable, serializable parameter set for Knife: STFT block and hop sizes plus the
 * lengths, sensitivity and attack settings passed to its transient engine. The constructor
 * validates the sizes, lengths, span and spread, and getInstance offers three presets scaled to
 * the sample rate. copyWithHopSize derives a set with another hop while rescaling the hop-counted
 * values.
 */
package ch.tachyon.sonics.effect.base.adaptive;

import java.io.Serializable;

import org.welrano.common.audio.AudioMath;

public class KnifeInfo implements Serializable {

    /**
     * Rate at which the preset sizes are defined; getInstance rescales them from this rate to the
     * actual one.
     */
    private static final float BASE_SAMPLE_RATE = 44100;

    public final int blockSize;
    public final int hopSize;
    public final int minimizerLength;
    public final int averagerLength;
    public final int minSpan;
    public final int spread;
    public final double sensivityDb;
    public final double attackSpeedDb;
    public final boolean hard;

    public KnifeInfo(int blockSize, int hopSize, int minimizerLength, int averagerLength, int minSpan, int spread, double sensivityDb, double attackSpeedDb,
            boolean hard) {
        // Both sizes must be powers of two of at least 2, and the hop must be strictly smaller
        // than the block: 512/128 passes, while 512/512 and 500/125 fail.
        if (!isPowerOf2(blockSize) || !isPowerOf2(hopSize) || hopSize >= blockSize) {
            throw new IllegalArgumentException("Invalid STFT parameters");
        }
        if (minimizerLength <= 0 || averagerLength <= 0) {
            throw new IllegalArgumentException();
        }
        if (minSpan < 0 || spread < 0) {
            throw new IllegalArgumentException();
        }

        this.blockSize = blockSize;
        this.hopSize = hopSize;
        this.minimizerLength = minimizerLength;
        this.averagerLength = averagerLength;
        this.minSpan = minSpan;
        this.spread = spread;
        this.sensivityDb = sensivityDb;
        this.attackSpeedDb = attackSpeedDb;
        this.hard = hard;
    }

    /**
     * Presets 0, 1 and 2 use block sizes 128, 512 and 2048 at the base rate, each with a hop of a
     * quarter block; any other value throws.
     */
    public static KnifeInfo getInstance(int transience, float sampleRate) {
        if (transience == 0) {
            return new KnifeInfo(AudioMath.adjustPowerOf2(128, BASE_SAMPLE_RATE, sampleRate), AudioMath.adjustPowerOf2(32, BASE_SAMPLE_RATE, sampleRate), 24, 20, 15, 3, 6, 1.0, false);
        } else if (transience == 1) {
            return new KnifeInfo(AudioMath.adjustPowerOf2(512, BASE_SAMPLE_RATE, sampleRate), AudioMath.adjustPowerOf2(128, BASE_SAMPLE_RATE, sampleRate), 24, 20, 10, 3, 5, 3.0, false);
        } else if (transience == 2) {
            return new KnifeInfo(AudioMath.adjustPowerOf2(2048, BASE_SAMPLE_RATE, sampleRate), AudioMath.adjustPowerOf2(512, BASE_SAMPLE_RATE, sampleRate), 12, 10, 2, 0, 1.5, 5.0, false);
        }
        throw new IllegalArgumentException();
    }

    public KnifeInfo copyWithHopSize(int newHopSize) {
        // Hop-counted lengths scale inversely with the hop so they span the same time, and the
        // attack speed scales with it: going from hop 128 to 64 turns 24 and 20 into 48 and 40 and
        // an attack of 3.0 dB into 1.5. Integer division truncates, and a length that drops to 0
        // makes the constructor throw.
        KnifeInfo result = new KnifeInfo(blockSize, newHopSize, minimizerLength * hopSize / newHopSize,
                averagerLength * hopSize / newHopSize,
                minSpan, spread, sensivityDb, attackSpeedDb * newHopSize / hopSize, hard);
        return result;
    }

    private static boolean isPowerOf2(int x) {
        if (x < 2) {
            return false;
        }
        // Clearing the lowest set bit leaves zero only for a single-bit value: 64 & 63 = 0, but 96
        // & 95 = 64. The value 1 is already rejected above.
        return (x & (x - 1)) == 0;
    }

    @Override
    public String toString() {
        return "KnifeInfo[" + hopSize + ":" + blockSize + "]";
    }
}
