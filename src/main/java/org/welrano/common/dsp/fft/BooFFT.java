package org.welrano.common.dsp.fft;

import java.util.HashMap;
import java.util.Map;

import org.welrano.common.math.Cmplx;

/**
 * Split-radix complex FFT of a power-of-two size, used through its real wrappers: forwR2C takes
 * 2 * size real samples to the size + 1 bins from DC to Nyquist, backC2R takes them back.
 * <p>
 * The forward transform is scaled by 1 / (2 * size), the backward one is not, so a forward then
 * backward transform gives back the input, and bin 0 holds the mean of the input.
 * <p>
 * The real transforms use the positive exponent: bin k of forwR2C is
 * sum(x[n] * exp(+2 pi i k n / N)) / N for N = 2 * size real samples, the conjugate of the usual
 * e^-i spectrum, so a phase falls as time goes on. The phase vocoders conjugate the spectra
 * before measuring phase advances.
 * <p>
 * The complex transform is the conjugate-pair split-radix in place: fftN takes its input in the
 * split-radix order (see {@link #order}) and leaves the spectrum in natural order. A transform of
 * 2^log points transforms the first half and the two last quarters, then combines them by pass2.
 * An instance keeps a work array, so one instance must not be used by two threads at once.
 */
public class BooFFT {

    //thread local lookup map for instance sharing (in case of multiple threads using it)
    private static final ThreadLocal<Map<Integer, BooFFT>> instanceCache = new ThreadLocal<Map<Integer, BooFFT>>() {

        @Override
        protected Map<Integer, BooFFT> initialValue() {
            return new HashMap<Integer, BooFFT>();
        }

    };

    private static final float SQRT_HALF = (float) Math.sqrt(0.5);

    /**
     * roots[log][j] = (cos(2 pi j / 2^log), sin(2 pi j / 2^log)) for j below 2^log / 8; null for
     * log below 3.
     */
    protected final Cmplx[][] roots;

    private final int size;
    private final int log;
    /**
     * order[p] is the index of the complex input that fftN expects at position p.
     */
    private final int[] order;
    /**
     * cos(pi k / size) and sin(pi k / size), the twiddles that join the even and odd real samples.
     */
    private final float[] realCos, realSin;
    private final Cmplx[] work;

    /**
     * @param size number of complex points, a power of two; the real transforms take twice as many
     *            samples
     */
    public BooFFT(final int size) {
        if (size < 1 || (size & (size - 1)) != 0) {
            throw new IllegalArgumentException("Size must be a power of 2: " + size);
        }
        this.size = size;
        this.log = Integer.numberOfTrailingZeros(size);
        roots = new Cmplx[log + 1][];
        for (int l = 3; l <= log; l++) {
            final int n = 1 << l;
            roots[l] = Cmplx.newArray(n / 8);
            for (int j = 0; j < n / 8; j++) {
                final double angle = 2 * Math.PI * j / n;
                roots[l][j].re = (float) Math.cos(angle);
                roots[l][j].im = (float) Math.sin(angle);
            }
        }
        order = new int[size];
        fillOrder(order, 0, size, 1, 0);
        realCos = new float[size];
        realSin = new float[size];
        for (int k = 0; k < size; k++) {
            realCos[k] = (float) Math.cos(Math.PI * k / size);
            realSin[k] = (float) Math.sin(Math.PI * k / size);
        }
        work = Cmplx.newArray(size);
    }

    /**
     * Instance shared by the calls of the calling thread for this size.
     */
    public static BooFFT getInstance(final int size) {
        final Map<Integer, BooFFT> ffts = instanceCache.get();
        BooFFT result = ffts.get(Integer.valueOf(size));
        if (result == null) {
            result = new BooFFT(size);
            ffts.put(Integer.valueOf(size), result);
        }
        return result;
    }

    /**
     * A new instance, for a caller that keeps it for itself.
     */
    public static BooFFT getPrivateInstance(final int size) {
        return new BooFFT(size);
    }

    /**
     * Input x at offset..offset+n holds x[start + stride * m] in split-radix order: the even
     * samples first, then those at 4m + 1, then those at 4m - 1, each part ordered the same way.
     */
    private void fillOrder(final int[] result, final int offset, final int n, final int stride, final int start) {
        if (n == 1) {
            result[offset] = start & (size - 1);
        } else if (n == 2) {
            result[offset] = start & (size - 1);
            result[offset + 1] = (start + stride) & (size - 1);
        } else {
            fillOrder(result, offset, n / 2, 2 * stride, start);
            fillOrder(result, offset + n / 2, n / 4, 4 * stride, start + stride);
            fillOrder(result, offset + 3 * n / 4, n / 4, 4 * stride, start - stride);
        }
    }

    /**
     * Real to complex transform.
     *
     * @param input 2 * size real samples
     * @param output size + 1 bins, from DC to Nyquist, scaled by 1 / (2 * size), with the positive
     *            exponent
     */
    public void forwR2C(final float[] input, final Cmplx[] output) {
        // Even samples as real parts, odd samples as imaginary parts
        for (int p = 0; p < size; p++) {
            final int m = order[p];
            work[p].re = input[2 * m];
            work[p].im = input[2 * m + 1];
        }
        fftN(work, 0, log);

        final float scale = 0.5f / size;
        final Cmplx z0 = work[0];
        output[0].re = (z0.re + z0.im) * scale;
        output[0].im = 0;
        output[size].re = (z0.re - z0.im) * scale;
        output[size].im = 0;

        // Bin k is E + W O and bin size - k is conj(E - W O), where E and O are the spectra of the
        // even and odd samples and W = exp(-i pi k / size); here e = 2E and o = 2O. Both are
        // stored conjugated, for the positive exponent.
        final float half = 0.5f * scale;
        for (int k = 1; k <= size / 2; k++) {
            final Cmplx a = work[k];
            final Cmplx b = work[size - k];
            final float eRe = a.re + b.re;
            final float eIm = a.im - b.im;
            final float oRe = a.im + b.im;
            final float oIm = b.re - a.re;
            final float c = realCos[k];
            final float s = realSin[k];
            final float woRe = c * oRe + s * oIm;
            final float woIm = c * oIm - s * oRe;
            output[size - k].re = (eRe - woRe) * half;
            output[size - k].im = (eIm - woIm) * half;
            output[k].re = (eRe + woRe) * half;
            output[k].im = -(eIm + woIm) * half;
        }
    }

    /**
     * Complex to real transform, the inverse of {@link #forwR2C}. The input is not changed.
     *
     * @param input size + 1 bins, from DC to Nyquist, with the positive exponent
     * @param output 2 * size real samples
     */
    public void backC2R(final Cmplx[] input, final float[] output) {
        // Rebuild the spectrum z of the packed samples x[2m] + i x[2m + 1] (e + i o, with the
        // scaling of forwR2C undone) from the conjugated bins, and transform its conjugate forward:
        // the conjugate of the result is the unscaled inverse transform.
        for (int p = 0; p < size; p++) {
            final int k = order[p];
            final Cmplx x = input[k];
            final Cmplx y = input[size - k];
            final float eRe = x.re + y.re;
            final float eIm = y.im - x.im;
            final float dRe = x.re - y.re;
            final float dIm = -(x.im + y.im);
            final float c = realCos[k];
            final float s = realSin[k];
            final float oRe = dRe * c - dIm * s;
            final float oIm = dRe * s + dIm * c;
            work[p].re = eRe - oIm;
            work[p].im = -(eIm + oRe);
        }
        fftN(work, 0, log);
        for (int m = 0; m < size; m++) {
            output[2 * m] = work[m].re;
            output[2 * m + 1] = -work[m].im;
        }
    }

    /**
     * Forward transform of 2^log points in place, from split-radix order to natural order.
     */
    protected void fftN(final Cmplx[] data, final int off, final int log) {
        switch (log) {
        case 0:
            break;
        case 1:
            fft2(data[off], data[off + 1]);
            break;
        case 2:
            fft2(data[off], data[off + 1]);
            butterflyFirst(data[off], data[off + 1], data[off + 2], data[off + 3]);
            break;
        default:
            fftBig(data, off, log);
        }
    }

    /**
     * Transform of 2^log points, log at least 3.
     */
    protected void fftBig(final Cmplx[] data, final int off, final int log) {
        final int size = 1 << log;
        final int size4 = size / 4;
        fftN(data, off, log - 1);
        fftN(data, off + size4 + size4, log - 2);
        fftN(data, off + size4 + size4 + size4, log - 2);
        pass2(data, off, roots[log], size / 8);
    }

    /**
     * Combines the transforms of N = 8 * quarter points: the half transform U at offset and the
     * quarter transforms Z and Z' after it. Butterfly k (k below N/4) makes the outputs k, k + N/4,
     * k + N/2 and k + 3N/4 from U[k], U[k + N/4], Z[k] and Z'[k]. For k past N/8 the twiddle of
     * N/4 - k is used with re and im swapped.
     */
    protected final void pass2(final Cmplx[] data, final int offset, final Cmplx[] twiddles, final int quarter) {
        final int a0 = offset;
        final int a1 = 2 * quarter + offset;
        final int a2 = 4 * quarter + offset;
        final int a3 = 6 * quarter + offset;

        butterflyFirst(data[a0], data[a1], data[a2], data[a3]);
        for (int k = 1; k < quarter; k++) {
            butterfly(data[a0 + k], data[a1 + k], data[a2 + k], data[a3 + k], twiddles[k].re, twiddles[k].im);
        }
        butterflyHalf(data[a0 + quarter], data[a1 + quarter], data[a2 + quarter], data[a3 + quarter]);
        for (int k = quarter + 1; k < 2 * quarter; k++) {
            final int wb = 2 * quarter - k;
            butterfly(data[a0 + k], data[a1 + k], data[a2 + k], data[a3 + k], twiddles[wb].im, twiddles[wb].re);
        }
    }

    private static void fft2(final Cmplx a, final Cmplx b) {
        final float re = a.re - b.re;
        final float im = a.im - b.im;
        a.re += b.re;
        a.im += b.im;
        b.re = re;
        b.im = im;
    }

    /**
     * Split-radix butterfly with twiddle w = wr - i wi (wr = cos, wi = sin of the angle 2 pi k / N):
     * t = w a2 + conj(w) a3 and d = w a2 - conj(w) a3 give a0 + t, a1 - i d, a0 - t, a1 + i d.
     */
    protected static void butterfly(final Cmplx a0, final Cmplx a1, final Cmplx a2, final Cmplx a3,
            final float wr, final float wi) {
        final float t1Re = wr * a2.re + wi * a2.im;
        final float t1Im = wr * a2.im - wi * a2.re;
        final float t2Re = wr * a3.re - wi * a3.im;
        final float t2Im = wr * a3.im + wi * a3.re;
        combine(a0, a1, a2, a3, t1Re, t1Im, t2Re, t2Im);
    }

    /**
     * Butterfly for k = 0 (w = 1).
     */
    protected static void butterflyFirst(final Cmplx a0, final Cmplx a1, final Cmplx a2, final Cmplx a3) {
        combine(a0, a1, a2, a3, a2.re, a2.im, a3.re, a3.im);
    }

    /**
     * Butterfly for k = N / 8 (wr = wi = sqrt(1/2)).
     */
    protected static void butterflyHalf(final Cmplx a0, final Cmplx a1, final Cmplx a2, final Cmplx a3) {
        final float t1Re = SQRT_HALF * (a2.re + a2.im);
        final float t1Im = SQRT_HALF * (a2.im - a2.re);
        final float t2Re = SQRT_HALF * (a3.re - a3.im);
        final float t2Im = SQRT_HALF * (a3.im + a3.re);
        combine(a0, a1, a2, a3, t1Re, t1Im, t2Re, t2Im);
    }

    private static void combine(final Cmplx a0, final Cmplx a1, final Cmplx a2, final Cmplx a3,
            final float t1Re, final float t1Im, final float t2Re, final float t2Im) {
        final float sRe = t1Re + t2Re;
        final float sIm = t1Im + t2Im;
        final float dRe = t1Re - t2Re;
        final float dIm = t1Im - t2Im;
        a2.re = a0.re - sRe;
        a2.im = a0.im - sIm;
        a0.re += sRe;
        a0.im += sIm;
        a3.re = a1.re - dIm;
        a3.im = a1.im + dRe;
        a1.re += dIm;
        a1.im -= dRe;
    }
}
