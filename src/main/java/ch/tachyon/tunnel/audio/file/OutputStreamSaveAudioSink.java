/*
 * Lets a caller push sample blocks into an audio file save that runs on its own thread. The
 * constructor starts a thread running AudioFileIO.saveAudioFile on a source whose reads are served
 * by readSamples. writeSamples copies each block and hands it over through an Exchanger, so the
 * caller waits until the save thread takes it. When the save ends, whether it finishes, fails or
 * aborts, the thread records any error, sets aborted, and exchanges null until no writer is
 * waiting. close() stops the thread and rethrows a stored IOException.
 */
package ch.tachyon.tunnel.audio.file;

import ch.tachyon.tunnel.common.IMultiChanAudioSink;
import ch.tachyon.tunnel.common.IMultiChanAudioSource;
import org.welrano.common.utils.IProgressMonitor;
import org.welrano.common.utils.OperationAbortedException;

import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;
import java.util.concurrent.Exchanger;
import java.util.concurrent.atomic.AtomicInteger;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;

/**
 * Handles saving audio to an {@link OutputStream} on a separate writer
 * thread, fed by the samples written to this sink.
 * 
 */
public class OutputStreamSaveAudioSink implements IMultiChanAudioSink,
        Closeable {

    private final Thread writer;
    private final Exchanger<float[][]> exchanger = new Exchanger<float[][]>();
    /**
     * The two copies alternate, so a block is never refilled while the save thread may still be
     * copying from it; that thread asks for a new block only after finishing the last.
     */
    private float[][] dstBuffer1;
    private float[][] dstBuffer2;

    /**
     * The block being consumed and the position in it, used only by the save thread.
     */
    private float[][] srcBuffer;
    private int srcOffset;

    private volatile boolean closed;
    private volatile boolean aborted;
    private IOException ioEx;
    private OperationAbortedException abortion;

    private AtomicInteger nbWriters = new AtomicInteger();

    public OutputStreamSaveAudioSink(final OutputStream target,
            final AudioFileFormat saveFormat, final IProgressMonitor progress) {
        writer = new Thread(new Runnable() {
            @Override
            public void run() {
                IMultiChanAudioSource pipedSource = new IMultiChanAudioSource() {
                    @Override
                    public int readSamples(float[][] target) {
                        return OutputStreamSaveAudioSink.this
                                .readSamples(target);
                    }

                    @Override
                    public AudioFormat getAudioFormat() {
                        return saveFormat.getFormat();
                    }
                };

                try {
                    AudioFileIO.saveAudioFile(pipedSource, target, saveFormat,
                            progress);
                } catch (IOException ex) {
                    OutputStreamSaveAudioSink.this.ioEx = ex;
                } catch (OperationAbortedException ex) {
                    OutputStreamSaveAudioSink.this.abortion = ex;
                }

                // Set after the save returns for any reason, so later writeSamples calls fail at
                // once with the stored error or return silently.
                aborted = true;
                // release writers still waiting on the exchanger
                while (nbWriters.get() > 0) {
                    try {
                        exchanger.exchange(null);
                    } catch (InterruptedException e) {
                        break;
                    }
                }
            }
        });
        writer.setName("OutputStreamSaveAudioSink");
        writer.start();
    }

    /**
     * Fills dstBuffer from as many handed-over blocks as needed; a 4096-frame request, for
     * example, is served from two 2048-frame writes. It returns a short count when closed,
     * interrupted or handed null, which ends the source for the save.
     */
    int readSamples(float[][] dstBuffer) {
        int length = dstBuffer[0].length;
        int dstOffset = 0;
        int result = 0;
        while (dstOffset < length) {
            if (srcBuffer == null || srcOffset >= srcBuffer[0].length) {
                if (closed)
                    return result;
                try {
                    srcBuffer = exchanger.exchange(null);
                } catch (InterruptedException e) {
                    return result;
                }
                if (srcBuffer == null)
                    return result;
                srcOffset = 0;
            }
            int amount = Math.min(length - dstOffset, srcBuffer[0].length
                    - srcOffset);
            for (int c = 0; c < dstBuffer.length; c++) {
                System.arraycopy(srcBuffer[c], srcOffset, dstBuffer[c],
                        dstOffset, amount);
            }
            dstOffset += amount;
            srcOffset += amount;
            result += amount;
        }
        return result;
    }

    @Override
    public void writeSamples(float[][] samples) {
        // The count of writers in progress lets the save thread keep releasing them with null
        // exchanges after it ends.
        nbWriters.incrementAndGet();
        try {
            if (aborted) {
                if (abortion != null)
                    throw abortion;
                if (ioEx != null)
                    throw new RuntimeException(ioEx);
                return;
            }
            // The copy is reallocated only when the block shape changes, so callers may reuse
            // their own arrays.
            if (dstBuffer1 == null
                    || dstBuffer1.length != samples.length
                    || dstBuffer1[0].length != samples[0].length) {
                dstBuffer1 = new float[samples.length][samples[0].length];
            }
            for (int c = 0; c < samples.length; c++)
                System.arraycopy(samples[c], 0, dstBuffer1[c], 0,
                        samples[c].length);
            try {
                exchanger.exchange(dstBuffer1);
            } catch (InterruptedException ex) {
                Thread.currentThread().interrupt();
                throw new RuntimeException(ex);
            }
            // The swap readies the other copy for the next call; with a steady block shape, the
            // first two calls allocate one each.
            float[][] temp = dstBuffer1;
            dstBuffer1 = dstBuffer2;
            dstBuffer2 = temp;
        } finally {
            nbWriters.decrementAndGet();
        }
    }

    @Override
    public void close() throws IOException {
        closed = true;
        // An interrupt makes a reader blocked in exchange return, which ends the save; it is
        // repeated with 100 ms waits until the thread exits.
        while (writer.isAlive()) {
            writer.interrupt();
            try {
                writer.join(100);
            } catch (InterruptedException ex) {
                ex.printStackTrace();
                break;
            }
        }
        // An OperationAbortedException from the save is not rethrown here; only writeSamples
        // reports it.
        if (ioEx != null)
            throw ioEx;
    }

}
