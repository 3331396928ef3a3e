package ch.tachyon.tunnel.engine.bridges.mthread;

import ch.tachyon.tunnel.common.IMultiChanAudioSink;
import ch.tachyon.tunnel.common.IMultiChanAudioSource;
import ch.tachyon.tunnel.engine.bridges.mthread.serial.ISerialSectionExt;
import ch.tachyon.tunnel.engine.bridges.mthread.serial.SerialSectionImpl;
import ch.tachyon.tunnel.engine.utils.concurrent.Task;
import ch.tachyon.tunnel.plugin.IPlugin;
import ch.tachyon.tunnel.plugin.IProcessingInfo;
import ch.tachyon.tunnel.plugin.opt.thread.IMultiStep;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.sound.sampled.AudioFormat;

/**
 * Runs the chunks of a stream on the threads of the pool, each chunk on the copy of the plug-in
 * of the thread that takes it, with the clock of every serial section set to the chunk's index.
 * The results are handed over in chunk order, in the caller's thread. A plug-in that must see
 * frames before each chunk (the history of {@link MtBase}) gets them in front of the chunk, and
 * its output for them is dropped. Single-channel subclasses use one-channel arrays.
 *
 * @param <E> the plug-in interface
 */
public abstract class MtChunkBase<E extends IPlugin> extends MtBase<E> {

    /** Results by chunk index: the output of a chunk, or what its processing threw. */
    private ClockedAsynchronousQueue<Object> results;
    private long nextClock, nextResult;
    /** The last frames given to the plug-in, put in front of the next chunk. */
    private float[][] history;
    /** The chunk being handed out by pull, its position, and its length as asked. */
    private float[][] pulled;
    private int pulledIndex, pullLength;

    protected MtChunkBase(E target, boolean needsReadSection, MtContext mtContext) {
        super(target, needsReadSection, mtContext);
    }

    /**
     * Processes one chunk with the given plug-in: a push plug-in is given the first length frames
     * of data and writes its output to the sink; a pull plug-in reads from the source and fills
     * data, and the number of frames it filled is returned.
     */
    protected abstract int processChunk(E plugin, float[][] data, int length, IMultiChanAudioSource source,
            IMultiChanAudioSink sink);

    @Override
    public void startProcessing(IProcessingInfo info) {
        super.startProcessing(info);
        // At most as many chunks as the running skew allows are under way at once, so that a chunk
        // starts only once the one that many chunks before it has ended
        results = new ClockedAsynchronousQueue<Object>(mtContext.getSerialRunningMaxSkew());
        nextClock = nextResult = 0;
        history = null;
        pulled = null;
        pullLength = 0;
        if (getBaseTarget() instanceof IMultiStep) {
            // The steps that must run in chunk order get a serial section each
            BitSet serialSteps = ((IMultiStep) getBaseTarget()).getSerialSteps();
            List<ISerialSectionExt> sections = new ArrayList<ISerialSectionExt>(Arrays.asList(serialSections));
            for (int step = serialSteps.nextSetBit(0); step >= 0; step = serialSteps.nextSetBit(step + 1)) {
                sections.add(new SerialSectionImpl(threadPool, "step " + step, null));
            }
            serialSections = sections.toArray(new ISerialSectionExt[sections.size()]);
            Map<String, Object> commonData = new HashMap<String, Object>();
            for (Thread thread : threadPool.getPoolThreads()) {
                ((IMultiStep) getProcessingTarget(thread)).setupCommonData(commonData);
            }
        }
    }

    /**
     * Queues the chunk and writes the output of the chunks done so far to the sink; a chunk
     * shorter than its arrays is the last, and its call returns once all the output is written.
     */
    protected void push(float[][] input, int length, IMultiChanAudioSink sink) {
        final float[][] chunk = new float[input.length][];
        for (int c = 0; c < input.length; c++) {
            chunk[c] = input[c].clone();
        }
        final float[][] data = withHistory(chunk, length);
        final int dataLength = length + historySize;
        final long clock = nextClock++;
        if (serialize) {
            deliver(runChunk(clock, data, dataLength, null), sink);
            nextResult++;
            return;
        }
        while (clock - nextResult >= mtContext.getSerialRunningMaxSkew()) {
            deliver(results.take(nextResult++), sink);
        }
        submit(clock, data, dataLength, null);
        boolean last = length < input[0].length;
        for (Object result; nextResult < nextClock
                && (result = last ? results.take(nextResult) : results.poll(nextResult)) != null; nextResult++) {
            deliver(result, sink);
        }
    }

    /**
     * Fills the output with the next processed frames. The chunks are read ahead, each as long as
     * the output of the first call; a chunk that comes back shorter ends the stream.
     */
    protected int pull(IMultiChanAudioSource source, float[][] output) {
        if (serialize) {
            return (Integer) runChunk(nextClock++, output, 0, source);
        }
        if (pullLength == 0) {
            pullLength = output[0].length;
            pulled = new float[output.length][0];
            pulledIndex = 0;
        }
        int done = 0;
        while (done < output[0].length) {
            if (pulledIndex >= pulled[0].length) {
                if (pulled[0].length < pullLength && nextResult > 0) {
                    break;
                }
                while (nextClock < nextResult + mtContext.getSerialRunningMaxSkew()) {
                    submit(nextClock++, new float[output.length][historySize + pullLength], 0, source);
                }
                pulled = (float[][]) rethrow(results.take(nextResult++));
                pulledIndex = 0;
                continue;
            }
            int amount = Math.min(output[0].length - done, pulled[0].length - pulledIndex);
            for (int c = 0; c < output.length; c++) {
                System.arraycopy(pulled[c], pulledIndex, output[c], done, amount);
            }
            pulledIndex += amount;
            done += amount;
        }
        return done;
    }

    private void submit(final long clock, final float[][] data, final int length,
            final IMultiChanAudioSource source) {
        threadPool.submit(new Task[] { new Task() {
            @Override
            public void run() {
                Object result;
                try {
                    result = runChunk(clock, data, length, source);
                    if (source != null) {
                        // the pulled frames, without those of the history
                        float[][] output = new float[data.length][];
                        for (int c = 0; c < data.length; c++) {
                            output[c] = Arrays.copyOfRange(data[c], historySize, Math.max(historySize, (Integer) result));
                        }
                        result = output;
                    }
                } catch (RuntimeException ex) {
                    result = ex;
                } catch (Error ex) {
                    result = ex;
                }
                results.put(clock, result);
            }
        } });
    }

    /**
     * Processes one chunk in the calling thread: the pushed data, or, with a source, the data
     * pulled into the arrays. Returns the list of output blocks, or the number of pulled frames.
     */
    private Object runChunk(long clock, float[][] data, int length, IMultiChanAudioSource source) {
        for (ISerialSectionExt section : serialSections) {
            section.setClock(clock);
            section.setActive(true);
        }
        try {
            E plugin = getProcessingTarget(Thread.currentThread());
            if (source != null) {
                ChunkSource chunkSource = new ChunkSource(source);
                int count = processChunk(plugin, data, 0, chunkSource, null);
                if (!chunkSource.read) {
                    readSection.sync();
                }
                return count;
            }
            final List<float[][]> output = new ArrayList<float[][]>();
            final int[] toSkip = { historySize };
            processChunk(plugin, data, length, null, new IMultiChanAudioSink() {
                public void writeSamples(float[][] samples) {
                    int skip = Math.min(toSkip[0], samples[0].length);
                    toSkip[0] -= skip;
                    float[][] copy = new float[samples.length][];
                    for (int c = 0; c < samples.length; c++) {
                        copy[c] = Arrays.copyOfRange(samples[c], skip, samples[c].length);
                    }
                    output.add(copy);
                }
            });
            if (plugin instanceof IMultiStep) {
                runSteps((IMultiStep) plugin);
            }
            framesCounter.addAndGet(length - historySize);
            return output;
        } finally {
            for (ISerialSectionExt section : serialSections) {
                section.setActive(false);
            }
        }
    }

    /** Runs the steps that process the chunk the plug-in was given, the serial ones in order. */
    private void runSteps(IMultiStep plugin) {
        Runnable[] steps = plugin.getAdditionalSteps();
        BitSet serialSteps = plugin.getSerialSteps();
        int section = serialSections.length - serialSteps.cardinality();
        for (int step = 0; step < steps.length; step++) {
            if (serialSteps.get(step)) {
                serialSections[section].enterSerialSection();
                steps[step].run();
                serialSections[section++].leaveSerialSection();
            } else {
                steps[step].run();
            }
        }
    }

    /**
     * Puts the history in front of the chunk and keeps the chunk's last frames as the next
     * history; the chunk itself when there is no history.
     */
    private float[][] withHistory(float[][] chunk, int length) {
        if (historySize == 0) {
            return chunk;
        }
        if (history == null) {
            history = new float[chunk.length][historySize];
        }
        float[][] result = new float[chunk.length][];
        for (int c = 0; c < chunk.length; c++) {
            result[c] = new float[historySize + chunk[c].length];
            System.arraycopy(history[c], 0, result[c], 0, historySize);
            System.arraycopy(chunk[c], 0, result[c], historySize, chunk[c].length);
            history[c] = Arrays.copyOfRange(result[c], length, length + historySize);
        }
        return result;
    }

    @SuppressWarnings("unchecked")
    private static void deliver(Object result, IMultiChanAudioSink sink) {
        for (float[][] block : (List<float[][]>) rethrow(result)) {
            sink.writeSamples(block);
        }
    }

    private static Object rethrow(Object result) {
        if (result instanceof RuntimeException) {
            throw (RuntimeException) result;
        }
        if (result instanceof Error) {
            throw (Error) result;
        }
        return result;
    }

    /**
     * The source of one chunk: the plug-in's read of the chunk is done in the read section, so
     * that the chunks read the stream in order, and gets the history in front.
     */
    private class ChunkSource implements IMultiChanAudioSource {
        private final IMultiChanAudioSource source;
        private boolean read;

        ChunkSource(IMultiChanAudioSource source) {
            this.source = source;
        }

        public AudioFormat getAudioFormat() {
            return source.getAudioFormat();
        }

        public int readSamples(float[][] output) {
            read = true;
            readSection.enterSerialSection();
            try {
                float[][] chunk = output;
                if (historySize > 0) {
                    chunk = new float[output.length][output[0].length - historySize];
                }
                int count = source.readSamples(chunk);
                framesCounter.addAndGet(count);
                if (historySize > 0) {
                    float[][] data = withHistory(chunk, count);
                    for (int c = 0; c < output.length; c++) {
                        System.arraycopy(data[c], 0, output[c], 0, output[c].length);
                    }
                    count += historySize;
                }
                return count;
            } finally {
                readSection.leaveSerialSection();
            }
        }
    }
}
