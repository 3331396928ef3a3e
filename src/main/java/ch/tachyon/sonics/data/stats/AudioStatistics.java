package ch.tachyon.sonics.data.stats;

import ch.tachyon.sonics.data.memory.audio.ISimpleFloatFile;
import ch.tachyon.sonics.data.memory.raw.IBlockSerializable;
import ch.tachyon.sonics.data.memory.undoredo.Block;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.Serializable;

import org.welrano.common.struct.PublicCloneable;

/**
 * Audio statistics.
 */
public class AudioStatistics implements PublicCloneable<AudioStatistics>,
        IBlockSerializable<AudioStatistics>, Serializable {

    //
    // Fields
    //

    private float min = Float.POSITIVE_INFINITY;

    /**
     * min starts at +infinity and max at -infinity, so a fresh instance reports isUndefined until
     * values are computed or set.
     */
    private float max = Float.NEGATIVE_INFINITY;

    private float avg = 0;

    /**
     * The average of all squared components.
     */
    private float sqAvg = 0;

    /**
     * The address of this persisted statistics.
     */
    private long address;
    
    /**
     * A per-thread buffer used when reading samples to compute statistics.
     */
    private static ThreadLocal<float[]> buffers = new ThreadLocal<float[]>();


    //
    // Getters & Setters
    //

    public float getMin() {
        return min;
    }

    public void setMin(float min) {
        this.min = min;
    }

    public float getMax() {
        return max;
    }

    public void setMax(float max) {
        this.max = max;
    }

    public float getAvg() {
        return avg;
    }

    public void setAvg(float avg) {
        this.avg = avg;
    }

    public float getSqAvg() {
        return sqAvg;
    }

    public void setSqAvg(float loudness) {
        this.sqAvg = loudness;
    }

    public long getAddress() {
        return address;
    }

    public void setAddress(long address) {
        this.address = address;
    }


    //
    // Other methods
    //

    public void compute(ISimpleFloatFile file, Block block) throws IOException {
        if (block.getDstPos() < 0) {
            throw new IllegalArgumentException(
                    "Shouldn't compute stats on an aggregated block");
        }
        // A negative destination position is rejected here. The long block length is cast to int
        // for the array-based compute.
        compute(file, block.getDstPos(), (int) block.getLength());
    }

    /**
     * Computes the {@link AudioStatistics} for a given section of a
     * {@link ISimpleFloatFile}.
     * 
     * @param file
     *            The file to read the samples from.
     * @param pos
     *            The position of the samples.
     * @param length
     *            The number of samples.
     * @throws IOException
     */
    public void compute(ISimpleFloatFile file, long pos, int length)
            throws IOException {
        // The per-thread buffer only ever grows. It may be longer than length, and only its first
        // length values are read and used.
        float[] buffer = buffers.get();
        if (buffer == null || buffer.length < length) {
            buffer = new float[length];
            buffers.set(buffer);
        }
        file.read(pos, buffer, 0, length);
        compute(buffer, 0, length);
    }

    /**
     * Computes the statistics for the given array.
     * 
     * @param data
     *            The samples.
     * @param offset
     *            The index of the first sample.
     * @param length
     *            The number of samples.
     */
    public void compute(float[] data, int offset, long length) {
        // length must be at least 1: the first sample seeds all four values, and the averages are
        // divided by length at the end.
        avg = data[offset];
        sqAvg = avg * avg;
        min = avg;
        max = avg;
        int i;
        // Samples are taken in pairs so each pair costs three comparisons instead of four.
        // Example, length 6: pairs at 1-2 and 3-4, then index 5 is handled by the tail step.
        for (i = 1; i < length - 1; i += 2) {
            float value1 = data[i + offset];
            float value2 = data[i + offset + 1];
            if (value1 > value2) {
                if (value1 > max) {
                    max = value1;
                }
                if (value2 < min) {
                    min = value2;
                }
            } else {
                if (value2 > max) {
                    max = value2;
                }
                if (value1 < min) {
                    min = value1;
                }
            }
            avg += value1 + value2;
            sqAvg += (value1 * value1) + (value2 * value2);
        }
        if (i < length) {
            float value = data[i + offset];
            if (value > max) {
                max = value;
            }
            if (value < min) {
                min = value;
            }
            avg += value;
            sqAvg += value * value;
        }
        // Until here avg and sqAvg hold sums. sqAvg ends up as the mean square; for example,
        // samples 1 and -1 give avg 0 and sqAvg 1.
        avg /= length;
        sqAvg /= length;
    }

    /**
     * Accumulate both min and max, and average the statistics.
     * 
     * @param other
     *            The other statistics.
     * @param amount
     *            The amount of samples of the other statistics to be
     *            accumulated.
     */
    public void accumulate(AudioStatistics other, long amount) {
        // min and max update right away. The averages only become sums weighted by amount, so
        // normalize must follow.
        if (other.min < min) {
            min = other.min;
        }
        if (other.max > max) {
            max = other.max;
        }
        accumulateAvg(other, amount);
    }

    /**
     * Accumulates the average information.
     * <p>
     * You need to call {@link #normalize(long)} to pass in the final
     * amount of samples accumulated.
     * </p>
     * 
     * @param other
     *            The other statistics to be accumulated in this instance.
     * @param amount
     *            The amount of samples of this add operation.
     */
    public void accumulateAvg(AudioStatistics other, long amount) {
        // Example: starting from avg 0, adding avg 0.5 over 100 samples and avg 0.2 over 300 gives
        // a sum of 110, and normalize(400) gives 0.275.
        avg += other.avg * amount;
        sqAvg += other.sqAvg * amount;
    }

    /**
     * @param amount
     *            The total amount of samples accumulate in this instance.
     */
    public void normalize(long amount) {
        // An amount of 0 or less leaves the sums untouched.
        if (amount > 0) {
            avg /= amount;
            sqAvg /= amount;
        }
    }

    /**
     * Merges the statistics of this instance with the other one.
     * 
     * @param other
     *            The other statistics to merge with.
     * @param thisAmount
     *            The amount of samples to average on this statistics (the more
     *            samples i.e. the more weight).
     * @param otherAmount
     *            The amount of samples to average on the other statistics.
     */
    public void mergeWith(AudioStatistics other, long thisAmount,
            long otherAmount) {
        if (other.min < min) {
            min = other.min;
        }
        if (other.max > max) {
            max = other.max;
        }
        // Weighted mean: avg 0.5 over 100 and avg 0.2 over 300 give (50 + 60) / 400 = 0.275. If
        // both amounts are 0, the float division yields NaN.
        avg = (avg * thisAmount + other.avg * otherAmount)
                / (thisAmount + otherAmount);
        sqAvg = (sqAvg * thisAmount + other.sqAvg * otherAmount)
                / (thisAmount + otherAmount);
    }


    //
    // Cloning and serialization
    //

    @Override
    public AudioStatistics clone() {
        try {
            // All fields are primitives, so the shallow copy is complete.
            return (AudioStatistics) super.clone();
        } catch (CloneNotSupportedException ex) {
            throw new InternalError();
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see ch.tachyon.sonics.data.memory.raw.IBlockSerializable#serialize
     * (java.io.DataOutputStream)
     */
    public void serialize(DataOutputStream target) throws IOException {
        // Fixed order min, max, avg, sqAvg, 16 bytes in total, matching selfDeserialize. address
        // is not written.
        target.writeFloat(min);
        target.writeFloat(max);
        target.writeFloat(avg);
        target.writeFloat(sqAvg);
    }

    /*
     * (non-Javadoc)
     * 
     * @see ch.tachyon.sonics.data.memory.raw.IBlockSerializable#deserialize
     * (java.io.DataInputStream)
     */
    public AudioStatistics deserialize(DataInputStream source)
            throws IOException {
        AudioStatistics result = new AudioStatistics();
        result.selfDeserialize(source);
        return result;
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * ch.tachyon.sonics.data.memory.raw.IBlockSerializable#selfDeserialize(
     * java.io.DataInputStream)
     */
    public void selfDeserialize(DataInputStream source) throws IOException {
        min = source.readFloat();
        max = source.readFloat();
        avg = source.readFloat();
        sqAvg = source.readFloat();
    }

    /**
     * Writes null audio statistics (all fields NaN).
     * 
     * @param target
     * @throws IOException
     */
    public static void serializeNull(DataOutputStream target) throws IOException {
        // All four values are NaN, so a reader of this record sees isUnknown return true.
        target.writeFloat(Float.NaN);
        target.writeFloat(Float.NaN);
        target.writeFloat(Float.NaN);
        target.writeFloat(Float.NaN);
    }

    /**
     * NaN in any field, as written by serializeNull, marks unknown statistics.
     */
    public boolean isUnknown() {
        if (Float.isNaN(min) || Float.isNaN(max) || Float.isNaN(avg)
                || Float.isNaN(sqAvg)) {
            return true;
        }
        return false;
    }

    /**
     * An infinite min or max is what a fresh, never computed instance holds.
     */
    public boolean isUndefined() {
        if (Float.isInfinite(min) || Float.isInfinite(max)) {
            return true;
        }
        return false;
    }


    //
    // Object
    //

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // floatToIntBits makes NaN equal to NaN, so two unknown statistics are equal. address
        // plays no part in equality.
        result = prime * result + Float.floatToIntBits(avg);
        result = prime * result + Float.floatToIntBits(sqAvg);
        result = prime * result + Float.floatToIntBits(max);
        result = prime * result + Float.floatToIntBits(min);
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        AudioStatistics other = (AudioStatistics) obj;
        if (Float.floatToIntBits(avg) != Float.floatToIntBits(other.avg))
            return false;
        if (Float.floatToIntBits(sqAvg) != Float.floatToIntBits(other.sqAvg))
            return false;
        if (Float.floatToIntBits(max) != Float.floatToIntBits(other.max))
            return false;
        if (Float.floatToIntBits(min) != Float.floatToIntBits(other.min))
            return false;
        return true;
    }

    @Override
    public String toString() {
        StringBuilder result = new StringBuilder();
        result.append("{");
        result.append("min=");
        result.append(min);
        result.append(",max=");
        result.append(max);
        result.append(",avg=");
        result.append(avg);
        result.append(",loudness=");
        result.append(sqAvg);
        result.append("}");
        return result.toString();
    }

}
