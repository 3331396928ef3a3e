package ch.tachyon.tunnel.engine.utils;

/**
 * An utility class to accept a variable latency input stream (indicated by a varying
 * number of samples submitted at once) and convert it to a fixed latency output stream
 * (always yielding the same number of samples at once).
 */
public class Rebufferizer {

    private final FloatQueue inBuffer;
    private final FloatQueue outBuffer;
    private final float[] output;
    private final int targetChunkSize;

    public Rebufferizer(int maxInputSize, int targetOutputSize) {
        targetChunkSize = targetOutputSize;
        // Room for up to targetChunkSize - 1 leftover samples plus one input of maxInputSize.
        inBuffer = new FloatQueue(maxInputSize + targetOutputSize);
        output = new float[targetOutputSize];
        outBuffer = new FloatQueue(targetOutputSize, maxInputSize + targetOutputSize);
    }

    /** submit a variable number of samples to the in buffer.
     * elements must be read before submitting, else the buffer overflows.*/
    public void submitVariable(float[] input) {
        inBuffer.pushArray(input);
    }

    public float[] retrieveFixed() {
        // Returns null until a full chunk of targetChunkSize samples has been collected.
        if(inBuffer.getSize() >= targetChunkSize) {
            // produce fixed chunk
            inBuffer.popArray(output);
            // The same array is returned on every call, so its contents are overwritten by the
            // next successful call.
            return output;
        } else {
            return null;
        }
    }

    public void submitFixed(float[] input) {
        outBuffer.pushArray(input);
    }

    /** retrieve into variable number of samples from the out buffer.
     * elements must be submitted before read, else the buffer underflows.*/
    public void retrieveVariable(float[] target) {
        outBuffer.popArray(target);
    }

    public int getLatency() {
        // Output lags input by one chunk, so the latency equals the chunk size.
        return targetChunkSize;
    }

    public int getTargetSize() {
        return targetChunkSize;
    }

    @Override
    public String toString() {
        StringBuilder result = new StringBuilder();
        result.append("Rebufferizer [0..");
        // Capacity minus chunk size gives the largest accepted input size.
        result.append(inBuffer.getCapacity() - targetChunkSize);
        result.append(" -> ");
        result.append(targetChunkSize);
        result.append("]");
        return result.toString();
    }
}
