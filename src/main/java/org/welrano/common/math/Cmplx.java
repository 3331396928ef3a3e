package org.welrano.common.math;

/**
 * Mutable complex number in float precision. Operations work in place on this instance.
 * <p>
 * In polar form (after {@link #toPolarApprox()}, or before {@link #toCartesianApprox()}),
 * {@link #re} holds the magnitude and {@link #im} the phase in radians.
 */
public class Cmplx {

    /** Real part, or magnitude in polar form */
    public float re;
    /** Imaginary part, or phase in polar form */
    public float im;

    /** Creates the complex number 0 */
    public Cmplx() {
    }

    /** Creates the complex number 0 */
    public static Cmplx newCmplx() {
        return new Cmplx();
    }

    /** Creates an array whose elements are all distinct instances set to 0 */
    public static Cmplx[] newArray(int length) {
        Cmplx[] result = new Cmplx[length];
        for (int i = 0; i < length; i++) {
            result[i] = new Cmplx();
        }
        return result;
    }

    /** Creates a [length1][length2] matrix whose elements are all distinct instances set to 0 */
    public static Cmplx[][] newArray(int length1, int length2) {
        Cmplx[][] result = new Cmplx[length1][];
        for (int i = 0; i < length1; i++) {
            result[i] = newArray(length2);
        }
        return result;
    }

    /** Creates a [length1][length2][length3] array whose elements are all distinct instances set to 0 */
    public static Cmplx[][][] newArray(int length1, int length2, int length3) {
        Cmplx[][][] result = new Cmplx[length1][][];
        for (int i = 0; i < length1; i++) {
            result[i] = newArray(length2, length3);
        }
        return result;
    }

    /** Inverse hyperbolic sine */
    public static double asinh(double x) {
        // Odd function: computed on |x| to avoid cancellation for large negative values
        double a = Math.abs(x);
        double result = Math.log(a + Math.sqrt(a * a + 1.0));
        return x < 0 ? -result : result;
    }

    /** Sets this to 0 */
    public void clear() {
        re = 0;
        im = 0;
    }

    public void set(Cmplx value) {
        re = value.re;
        im = value.im;
    }

    public void set(float re, float im) {
        this.re = re;
        this.im = im;
    }

    /** this = a + b */
    public void sum(Cmplx a, Cmplx b) {
        re = a.re + b.re;
        im = a.im + b.im;
    }

    /** this = a - b */
    public void dif(Cmplx a, Cmplx b) {
        re = a.re - b.re;
        im = a.im - b.im;
    }

    /** this += value */
    public void add(Cmplx value) {
        re += value.re;
        im += value.im;
    }

    /** this -= value */
    public void sub(Cmplx value) {
        re -= value.re;
        im -= value.im;
    }

    /** this *= factor */
    public void mul(float factor) {
        re *= factor;
        im *= factor;
    }

    /** this *= value (value may be this) */
    public void mul(Cmplx value) {
        float r = re * value.re - im * value.im;
        float i = re * value.im + im * value.re;
        re = r;
        im = i;
    }

    /** Squared magnitude */
    public float powerMag() {
        return re * re + im * im;
    }

    /** Magnitude, without overflow or underflow of the intermediate square */
    public float mag() {
        return (float) Math.hypot(re, im);
    }

    /** Magnitude from the float squared magnitude; faster than {@link #mag()} */
    public float magApprox() {
        return (float) Math.sqrt(re * re + im * im);
    }

    /** Phase in radians, from -PI to PI */
    public float phi() {
        return (float) Math.atan2(im, re);
    }

    /** Phase in radians, from -PI to PI, in float precision */
    public float phiApprox() {
        return (float) Math.atan2(im, re);
    }

    /** Converts this from cartesian to polar form: re becomes the magnitude, im the phase */
    public void toPolarApprox() {
        float mag = magApprox();
        im = phiApprox();
        re = mag;
    }

    /** Converts this from polar form (re magnitude, im phase) to cartesian form */
    public void toCartesianApprox() {
        float mag = re;
        float phi = im;
        re = mag * (float) Math.cos(phi);
        im = mag * (float) Math.sin(phi);
    }
}
