/*
 * Computes the same transforms as BooFFT, but for transforms of 2^12 points and up it runs the
 * large recursive step on a thread pool. fftBig computes one half-size and two quarter-size
 * sub-transforms as three concurrent tasks and waits for all of them. passP then combines the
 * results, with two tasks each taking half of the butterfly loop. Below the threshold, the same
 * sub-transforms and pass2 run one after another on the calling thread. getCachedInstance keeps
 * one instance per size in a map private to each thread, and each instance owns its own
 * ThreadPool.
 */
package org.welrano.common.dsp.fft;

import ch.tachyon.tunnel.engine.utils.concurrent.Task;
import ch.tachyon.tunnel.engine.utils.concurrent.ThreadPool;

import java.util.Map;

import org.welrano.common.math.Cmplx;
import org.welrano.common.struct.WeakCacheMap;

public class PooFFT extends BooFFT {

    //use multi thread version when data size reach 4K complex values
    private static final int PARALLEL_THRESHOLD_LOG = 12; 

    //thread local loopup map for instance sharing (in case of multiple threads using it)
    private static final ThreadLocal<Map<Integer, PooFFT>> instanceCache = new ThreadLocal<Map<Integer, PooFFT>>() {

        @Override
        protected Map<Integer, PooFFT> initialValue() {
            return new WeakCacheMap<Integer, PooFFT>();
        }

    };

    private final ThreadPool threadPool;

    /**
     * On a miss, creates an instance for this size and stores it in the calling thread's map, so
     * later calls with the same size on that thread return the same object.
     */
    public static synchronized PooFFT getCachedInstance(final int size) {
        final Map<Integer, PooFFT> ffts = instanceCache.get();
        PooFFT result = ffts.get(Integer.valueOf(size));
        if (result == null) {
            result = new PooFFT(size);
            ffts.put(Integer.valueOf(size), result);
        }
        return result;
    }

    protected PooFFT(final int size) {
        super(size);
        threadPool = new ThreadPool(); //TODO: cache globally in parallel to have a single pool some how ?
    }

    /**
     * quarter is size/8, so a0..a3 start at offset plus 0, 1/4, 1/2 and 3/4 of the block. The two
     * tasks write disjoint indices and can run at the same time. For size 4096 (quarter 512),
     * part1 covers a0 from offset to offset+511 and part2 covers offset+512 to offset+1023. Both
     * do-while loops need quarter of at least 2.
     */
    private final void passP(final Cmplx[] data, final int offset,
            final Cmplx[] twiddles, final int quarter) {
        final Task part1 = new Task() {
            @Override
            public void run() {
                int a0 = offset;
                int a1 = 2 * quarter + offset;
                int a2 = 4 * quarter + offset;
                int a3 = 6 * quarter + offset;

                butterflyFirst(data[a0], data[a1], data[a2], data[a3]);

                int wb = 1;
                do {
                    a0++;
                    a1++;
                    a2++;
                    a3++;
                    butterfly(data[a0], data[a1], data[a2], data[a3], twiddles[wb].re, twiddles[wb].im);
                } while (++wb < quarter);
            }
        };
        final Task part2 = new Task() {
            @Override
            public void run() {
                int a0 = 1 * quarter + offset;
                int a1 = 3 * quarter + offset;
                int a2 = 5 * quarter + offset;
                int a3 = 7 * quarter + offset;

                // Walks the twiddles backward from quarter-1 down to 1, reading im and re in
                // swapped order, after the butterflyHalf entry that has no table lookup.
                int wb = quarter;

                butterflyHalf(data[a0], data[a1], data[a2], data[a3]);

                wb--;
                do {
                    a0++;
                    a1++;
                    a2++;
                    a3++;
                    butterfly(data[a0], data[a1], data[a2], data[a3], twiddles[wb].im, twiddles[wb].re);
                } while (--wb > 0);
            }
        };
        threadPool.executeAndWait(new Task[]{part1, part2});
    }

    @Override
    protected void fftBig(final Cmplx[] data, final int off, final int log) {
        final int size = 1 << log;
        final int size4 = size / 4;

        // The three tasks write disjoint ranges: [off, off+size/2), [off+size/2, off+3size/4) and
        // [off+3size/4, off+size).
        if (log >= PARALLEL_THRESHOLD_LOG) {
            final Task part1 = new Task() {
                @Override
                public void run() {
                    fftN(data, off, log - 1);
                }
            };
            final Task part2 = new Task() {
                @Override
                public void run() {
                    fftN(data, off + size4 + size4, log - 2);
                }
            };
            final Task part3 = new Task() {
                @Override
                public void run() {
                    fftN(data, off + size4 + size4 + size4, log - 2);
                }
            };

            // Must finish before the combining pass, which reads the results of all three
            // sub-transforms.
            threadPool.executeAndWait(new Task[]{part1, part2, part3});

            passP(data, off, roots[log], size / 8);
        } else {
            fftN(data, off, log - 1);
            fftN(data, off + size4 + size4, log - 2);
            fftN(data, off + size4 + size4 + size4, log - 2);
            pass2(data, off, roots[log], size / 8);
        }
    }

    public static BooFFT getInstance(final int size) {
        return PooFFT.getCachedInstance(size);
    }
}
