package ch.tachyon.sonics.effect.utils.buffer;

import java.util.Arrays;

import org.welrano.common.utils.Out;

/**
 * An utility class that varies the speed of an array.
 */
public class VarySpeedArrayBuffer {
    
    private final double speedChange;
    private final int arrSize;
    private final float[][] buffer;
    private int readIndex;
    private double writeIndex;
    private float[] lastValues;
    private float[] curSums;
    private int nbValues;

    /**
     * @param speedChange defines the speed change (ie. 1.2 will increase the speed by one fifth)
     * @param arrSize the size of the float array elements
     * @param outCapacity the capacity of sample chunks pushed out
     * @param initialOut the initial fill level of the output buffer
     */
    public VarySpeedArrayBuffer(double speedChange, int arrSize, int outCapacity, int initialOut) {
        this.speedChange = speedChange;
        this.arrSize = arrSize;
        buffer = new float[outCapacity][arrSize];
        // The reader starts initialOut slots behind write slot 0, so that many zero-filled slots
        // can be popped before any push.
        readIndex = (outCapacity - initialOut) % outCapacity;
        // Each input frame advances writeIndex by speedChange. Crossing an integer stores the
        // average of the frames collected since the last crossing into each slot crossed. For
        // example, with speedChange 0.5, 0.5 -> 1.0 writes slot 0 from one frame, then every two
        // frames are averaged into one slot.
        writeIndex = 0.5;
        curSums = new float[arrSize];
        lastValues = new float[arrSize];
    }

    public void push(float[][] data) {
        for (int k = 0; k < data.length; k++) {
            for (int i = 0; i < arrSize; i++) {
                curSums[i] += data[k][i];
                lastValues[i] = data[k][i];
            }
            nbValues += 1;
            int prevIndex = (int) writeIndex;
            writeIndex += speedChange;
            int nextIndex = (int) writeIndex;
            if (nextIndex != prevIndex) {
                if (nextIndex >= buffer.length) {
                    nextIndex -= buffer.length;
                    // Wrapping subtracts the length but keeps the fractional part, so the rate
                    // stays exact across the wrap.
                    writeIndex -= (double) buffer.length;
                }
                // One slot stays empty between writer and reader, so that read == write can mean
                // "empty".
                if (nextIndex == readIndex) {
                    throw new IllegalStateException("Buffer overflow");
                }
                // element goes over integer boundary
                // write accumulated sum and reset
                if (nbValues == 0) {
                    for (int s = prevIndex; s != nextIndex; s = (s + 1) % buffer.length) {
                        for (int i = 0; i < arrSize; i++) {
                            buffer[s][i] = lastValues[i];
                        }
                    }
                } else {
                    float correction = 1.0f / (float) nbValues;
                    for (int s = prevIndex; s != nextIndex; s = (s + 1) % buffer.length) {
                        for (int i = 0; i < arrSize; i++) {
                            buffer[s][i] = curSums[i] * correction;
                        }
                    }
                }
                Arrays.fill(curSums, 0.0f);
                nbValues = 0;
            }
        }
    }

    public void pop(@Out float[][] data) {
        for (int i = 0; i < data.length; i++) {
            // The slot at the integer part of writeIndex is still accumulating and must not be
            // read.
            if (readIndex == (int) writeIndex) {
                throw new IllegalStateException("Buffer underflow");
            }
            System.arraycopy(buffer[readIndex], 0, data[i], 0, arrSize);
            readIndex = (readIndex + 1) % buffer.length;
        }
    }
}
