/*
 * Holds an analyzer's ring of chunk buffers. Copy mode preallocates every slot; otherwise slots
 * start null and hold the callers' arrays.
 */
package ch.tachyon.sonics.effect.base.stft;

public class StftBufferArr {
    public final float[][] buffers;
    public int lastLength;
    public long lastClock = -1;

    public StftBufferArr(int size, int num, boolean copyMode) {
        if (copyMode)
            buffers = new float[num][size];
        else
            buffers = new float[num][];
    }
}
