package org.welrano.common.dsp.resample;

/**
 * A table of values, read at fractional indexes by linear interpolation between the two nearest
 * entries.
 */
public class LinearInterpolatedBuffer {

    private final float[] data;

    public LinearInterpolatedBuffer(int size) {
        data = new float[size];
    }

    public int getSize() {
        return data.length;
    }

    public void set(int index, float value) {
        data[index] = value;
    }

    public void mult(int index, float factor) {
        data[index] *= factor;
    }

    public float get(int index) {
        return data[index];
    }

    /**
     * @param index at least 0 and below getSize() - 1
     */
    public float get(float index) {
        int i = (int) index;
        float a = data[i];
        return a + (index - i) * (data[i + 1] - a);
    }
}
