/*
 * Static helpers for effect tests: sine generates a test tone, peak and level measure an output,
 * and one run method per plug-in style (simple, multi-channel, push, pull and multi-channel pull)
 * processes a whole array. Each run calls start, which in order starts processing, creates the
 * serial sections and begins processing, then asks the plug-in for its latency and chunk length,
 * drives it, calls stop and drops the output latency from the head. Info stands for the host: it
 * answers the processing queries and also serves as the storage, keeping process data by class.
 */
package ch.tachyon.sonics.effect;

import ch.tachyon.tunnel.common.IMultiChanAudioSource;
import ch.tachyon.tunnel.common.ISingleChanAudioSource;
import ch.tachyon.tunnel.common.IoDirection;
import ch.tachyon.tunnel.plugin.IMultiChanEffect;
import ch.tachyon.tunnel.plugin.IMultiChanPullEffect;
import ch.tachyon.tunnel.plugin.IPlugin;
import ch.tachyon.tunnel.plugin.IProcessingInfo;
import ch.tachyon.tunnel.plugin.IPullEffect;
import ch.tachyon.tunnel.plugin.IPushEffect;
import ch.tachyon.tunnel.plugin.ISimpleEffect;
import ch.tachyon.tunnel.plugin.IStorage;
import ch.tachyon.tunnel.plugin.opt.callback.IBeginProcessing;
import ch.tachyon.tunnel.plugin.opt.callback.ILoadUnload;
import ch.tachyon.tunnel.plugin.opt.callback.IStartStop;
import ch.tachyon.tunnel.plugin.opt.spec.IFixedChunkLength;
import ch.tachyon.tunnel.plugin.opt.spec.ILatency;
import ch.tachyon.tunnel.plugin.opt.thread.DummyMtContext;
import ch.tachyon.tunnel.plugin.opt.thread.DummySerialSectionManager;
import ch.tachyon.tunnel.plugin.opt.thread.IHasSerialSections;
import ch.tachyon.tunnel.plugin.opt.thread.IMtContext;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.sound.sampled.AudioFormat;

/**
 * Drives a plug-in through its own interface the way the engine's bridges do: start, serial
 * sections, begin, process in chunks of the negotiated length, latency skipped at the head and
 * padded at the tail. Mono unless said otherwise, 44100 Hz.
 */
public final class EffectRunner {

    public static final float RATE = 44100f;
    /**
     * Chunk length used for plug-ins with no fixed chunk length, and the lower bound of the
     * maximum chunk length Info reports.
     */
    private static final int HOST_CHUNK = 4096;

    private EffectRunner() {
    }

    public static float[] sine(double freq, double amplitude, int length) {
        float[] result = new float[length];
        for (int i = 0; i < length; i++) {
            result[i] = (float) (amplitude * Math.sin(2 * Math.PI * freq * i / RATE));
        }
        return result;
    }

    /** Peak amplitude over [from, to). */
    public static double peak(float[] data, int from, int to) {
        double result = 0;
        for (int i = from; i < to; i++) {
            result = Math.max(result, Math.abs(data[i]));
        }
        return result;
    }

    /** Magnitude of the DFT of data[from, to) at freq, normalized so that a unit sine gives 1. */
    public static double level(float[] data, int from, int to, double freq) {
        // Sums the signal against cosine and sine at freq; a unit sine over whole periods gives a
        // magnitude of (to - from) / 2, so the factor 2 / (to - from) makes it 1, as with 1000 Hz
        // over 4410 samples, exactly 100 periods. An empty range divides zero by zero and gives
        // NaN.
        double re = 0, im = 0;
        for (int i = from; i < to; i++) {
            double phi = 2 * Math.PI * freq * i / RATE;
            re += data[i] * Math.cos(phi);
            im += data[i] * Math.sin(phi);
        }
        return 2 * Math.hypot(re, im) / (to - from);
    }

    public static float[] runSimple(ISimpleEffect effect, float[] input) {
        Info info = start(effect, 1, input.length);
        int latency = latency(effect, IoDirection.OUTPUT);
        int chunk = chunk(effect);
        // Rounds input plus latency up to a whole number of chunks, zero-filled: 4410 samples,
        // latency 0 and chunk 4096 give (4410 + 4095) / 4096 * 4096 = 8192; the zero tail lets
        // delayed output come out.
        float[] padded = Arrays.copyOf(input, (input.length + latency + chunk - 1) / chunk * chunk);
        for (int pos = 0; pos < padded.length; pos += chunk) {
            // Each chunk is copied out, processed in place and written back over the same span.
            float[] data = Arrays.copyOfRange(padded, pos, pos + chunk);
            effect.process(data);
            System.arraycopy(data, 0, padded, pos, chunk);
        }
        stop(effect);
        // Output lags the input by the latency, so the result starts there and keeps the input's
        // length.
        return Arrays.copyOfRange(padded, latency, latency + input.length);
    }

    public static float[][] runMultiChan(IMultiChanEffect effect, float[][] input) {
        start(effect, input.length, input[0].length);
        int latency = latency(effect, IoDirection.OUTPUT);
        int chunk = chunk(effect);
        // All channels use the length of channel 0, so the input channels must be the same length.
        int total = (input[0].length + latency + chunk - 1) / chunk * chunk;
        float[][] padded = new float[input.length][];
        for (int c = 0; c < input.length; c++) {
            padded[c] = Arrays.copyOf(input[c], total);
        }
        for (int pos = 0; pos < total; pos += chunk) {
            float[][] data = new float[input.length][];
            for (int c = 0; c < input.length; c++) {
                data[c] = Arrays.copyOfRange(padded[c], pos, pos + chunk);
            }
            effect.process(data);
            for (int c = 0; c < input.length; c++) {
                System.arraycopy(data[c], 0, padded[c], pos, chunk);
            }
        }
        stop(effect);
        float[][] result = new float[input.length][];
        for (int c = 0; c < input.length; c++) {
            result[c] = Arrays.copyOfRange(padded[c], latency, latency + input[0].length);
        }
        return result;
    }

    /** Returns everything the effect writes, its output latency skipped. */
    public static float[] runPush(IPushEffect effect, float[] input) {
        start(effect, 1, input.length);
        int skip = latency(effect, IoDirection.OUTPUT);
        int chunk = chunk(effect);
        // One-element arrays let the lambda grow the buffer and count its size.
        float[][] collected = { new float[0] };
        int[] size = { 0 };
        // The input latency is fed as extra samples after the input; past the input they are the
        // zeros the new buffer starts with.
        int remaining = input.length + latency(effect, IoDirection.INPUT);
        int pos = 0;
        boolean lastSent = false;
        while (remaining > 0) {
            float[] data = new float[chunk];
            int amount = Math.min(remaining, chunk);
            if (pos < input.length) {
                System.arraycopy(input, pos, data, 0, Math.min(chunk, input.length - pos));
            }
            // If every call was a full chunk, one more call with amount 0 follows, so the effect
            // always gets a last call shorter than a chunk; 8192 samples with chunk 4096 and no
            // latency give two full calls and one empty call.
            lastSent = amount < chunk;
            effect.process(data, amount, samples -> append(collected, size, samples));
            pos += amount;
            remaining -= amount;
        }
        if (!lastSent) {
            effect.process(new float[chunk], 0, samples -> append(collected, size, samples));
        }
        stop(effect);
        // The skip is clamped to the size so an output shorter than the latency gives an empty
        // result, not an exception.
        return Arrays.copyOfRange(collected[0], Math.min(skip, size[0]), size[0]);
    }

    /** Pulls until the effect gives no more samples; its output latency is skipped. */
    public static float[] runPull(IPullEffect effect, float[] input) {
        start(effect, 1, input.length);
        int skip = latency(effect, IoDirection.OUTPUT);
        // Zeros still to be supplied after the input, held in an array so the anonymous source can
        // count them down.
        int[] pad = { latency(effect, IoDirection.INPUT) };
        int[] pos = { 0 };
        ISingleChanAudioSource source = new ISingleChanAudioSource() {
            public AudioFormat getAudioFormat() {
                return new AudioFormat(RATE, 16, 1, true, false);
            }

            public int readSamples(float[] samples) {
                // Copies what remains of the input, then up to pad zeros; once both are used up it
                // returns 0, and Math.max keeps amount at 0 once pos is past the input.
                int amount = Math.max(0, Math.min(samples.length, input.length - pos[0]));
                System.arraycopy(input, pos[0], samples, 0, amount);
                pos[0] += amount;
                int zeros = Math.min(samples.length - amount, pad[0]);
                Arrays.fill(samples, amount, amount + zeros, 0f);
                pad[0] -= zeros;
                return amount + zeros;
            }
        };
        float[][] collected = { new float[0] };
        int[] size = { 0 };
        float[] output = new float[chunk(effect)];
        // Pulls until the effect returns no samples; only the first n samples of each output
        // buffer are kept.
        for (int n; (n = effect.process(source, output)) > 0;) {
            append(collected, size, Arrays.copyOf(output, n));
        }
        stop(effect);
        return Arrays.copyOfRange(collected[0], Math.min(skip, size[0]), size[0]);
    }

    /** Multi-channel pull run; returns [channel][sample], its output latency skipped. */
    public static float[][] runMultiChanPull(IMultiChanPullEffect effect, float[][] input) {
        int nbChans = input.length;
        start(effect, nbChans, input[0].length);
        int skip = latency(effect, IoDirection.OUTPUT);
        int[] pad = { latency(effect, IoDirection.INPUT) };
        int[] pos = { 0 };
        IMultiChanAudioSource source = new IMultiChanAudioSource() {
            public AudioFormat getAudioFormat() {
                return new AudioFormat(RATE, 16, nbChans, true, false);
            }

            public int readSamples(float[][] samples) {
                int length = samples[0].length;
                // Unlike the mono source, the whole rest of every channel buffer is zeroed, though
                // only amount + zeros samples are reported.
                int amount = Math.max(0, Math.min(length, input[0].length - pos[0]));
                int zeros = Math.min(length - amount, pad[0]);
                for (int c = 0; c < nbChans; c++) {
                    System.arraycopy(input[c], pos[0], samples[c], 0, amount);
                    Arrays.fill(samples[c], amount, length, 0f);
                }
                pos[0] += amount;
                pad[0] -= zeros;
                return amount + zeros;
            }
        };
        float[][][] collected = new float[nbChans][][];
        int[][] sizes = new int[nbChans][1];
        for (int c = 0; c < nbChans; c++) {
            collected[c] = new float[][] { new float[0] };
        }
        float[][] output = new float[nbChans][chunk(effect)];
        for (int n; (n = effect.process(source, output)) > 0;) {
            for (int c = 0; c < nbChans; c++) {
                append(collected[c], sizes[c], Arrays.copyOf(output[c], n));
            }
        }
        stop(effect);
        float[][] result = new float[nbChans][];
        for (int c = 0; c < nbChans; c++) {
            result[c] = Arrays.copyOfRange(collected[c][0], Math.min(skip, sizes[c][0]), sizes[c][0]);
        }
        return result;
    }

    /**
     * Grows the buffer to twice its capacity or to the size needed, whichever is larger: an empty
     * buffer given 4096 samples becomes 4096 long, another 4096 make it 8192.
     */
    private static void append(float[][] collected, int[] size, float[] samples) {
        if (size[0] + samples.length > collected[0].length) {
            collected[0] = Arrays.copyOf(collected[0], Math.max(2 * collected[0].length, size[0] + samples.length));
        }
        System.arraycopy(samples, 0, collected[0], size[0], samples.length);
        size[0] += samples.length;
    }

    /** Loads a new plug-in, as the engine does once before its parameters are set. */
    public static <E extends ILoadUnload> E load(E effect) {
        // One channel and length 0, as no length is known before processing.
        effect.load(new Info(1, 0));
        return effect;
    }

    /**
     * The calls follow a fixed order: startProcessing, then createSerialSections, then
     * beginProcessing, each only if the plug-in implements that interface.
     */
    private static Info start(IPlugin effect, int nbChans, long length) {
        Info info = new Info(nbChans, length);
        if (effect instanceof IStartStop) {
            ((IStartStop) effect).startProcessing(info);
        }
        if (effect instanceof IHasSerialSections) {
            ((IHasSerialSections) effect).createSerialSections(new DummySerialSectionManager(info));
        }
        if (effect instanceof IBeginProcessing) {
            ((IBeginProcessing) effect).beginProcessing(info);
        }
        return info;
    }

    private static void stop(IPlugin effect) {
        if (effect instanceof IStartStop) {
            ((IStartStop) effect).stopProcessing();
        }
    }

    private static int latency(IPlugin effect, IoDirection direction) {
        return effect instanceof ILatency ? ((ILatency) effect).getLatency(direction) : 0;
    }

    private static int chunk(IPlugin effect) {
        return effect instanceof IFixedChunkLength ? ((IFixedChunkLength) effect).getFixedChunkLength() : HOST_CHUNK;
    }

    /** Processing info of a host that accepts any chunk length the plug-in asks for. */
    static class Info implements IProcessingInfo, IStorage {
        private final int nbChans;
        private final long length;
        private final Map<Class<?>, Object> processData = new HashMap<Class<?>, Object>();

        Info(int nbChans, long length) {
            this.nbChans = nbChans;
            this.length = length;
        }

        public int getNumberOfChannels() {
            return nbChans;
        }

        public float getSampleRate() {
            return RATE;
        }

        public int getQuantization() {
            return 16;
        }

        public int getMaxChunkLength(int pluginOptimalChunkLength) {
            return Math.max(HOST_CHUNK, pluginOptimalChunkLength);
        }

        public int getHostPreferredChunkLength() {
            return HOST_CHUNK;
        }

        public int negociateFixedChunkLength(int pluginOptimalChunkLength) {
            return pluginOptimalChunkLength;
        }

        public long getLength() {
            return length;
        }

        public IStorage getStorage() {
            return this;
        }

        public IMtContext getMtContext() {
            // A new threading context is returned on each call.
            return new DummyMtContext();
        }

        public Object getProcessData(Class<?> dataClass) {
            return processData.get(dataClass);
        }

        public void setProcessData(Object data) {
            // Keyed by the runtime class of data, so a later object of the same class replaces the
            // earlier one, and null data throws on getClass.
            processData.put(data.getClass(), data);
        }
    }
}
