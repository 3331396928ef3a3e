package ch.tachyon.sonics.utils;

/**
 * Holds back the first latency samples of a stream that arrives in batches of exactly size
 * samples.
 */
public class AntiDelayBuffer {

    private final float[] buffer;
    private int index = 0;
    private final int size;
    private int latency;

    public AntiDelayBuffer(int latency, int size) {
        this.latency = latency;
        this.size = size;
        buffer = new float[size];
    }

    /**
     * Apply batch of samples.
     * 
     * @param samples
     * @return True if batch needs processing, false if batch must wait.
     */
    public boolean process(float[] samples) {
        if (samples.length != size) {
            throw new IllegalArgumentException();
        }
        // Whole batches inside the latency are consumed. For example, with size 4 and latency 6,
        // the first call leaves latency 2 and the second stores the last two samples; both return
        // false.
        if (samples.length <= latency) {
            latency -= samples.length;
            return false;
        }
        if (latency > 0) {
            // Place samples past the latency in buffer
            for (int i = latency; i < samples.length; ++i) {
                buffer[index++] = samples[i];
            }
            latency = 0;
            return false;
        }
        assert (latency == 0);
        // Get earliest samples from buffer
        for (int i = 0; i < samples.length; ++i) {
            buffer[index] = samples[i];
            samples[i] = buffer[i];
            index = ++index % buffer.length;
        }
        return true;
    }

}
