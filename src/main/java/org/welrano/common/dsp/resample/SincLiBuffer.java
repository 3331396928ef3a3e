package org.welrano.common.dsp.resample;

import org.welrano.common.dsp.fft.Windows;

/**
 * Tabulates a Kaiser-windowed sinc at n points per zero crossing, for linear interpolation. Entry
 * i holds sinc(i/(n·stretch)) times the window value counted outward from its center, and entries
 * past the window are zero. A stretch above 1 widens the main lobe. In that case every entry is
 * then scaled by sqrt(n·stretch/2)/sqrt(sum of squared entries). get(float) scales an angle by
 * n/π, and both get methods mirror negative positions. getPreScaled takes an already scaled
 * position. The package-private constructor builds a plain unwindowed sinc. main prints a text
 * plot for n=10, 7 crossings and 80 dB across ±7.5π.
 */
public class SincLiBuffer extends LinearInterpolatedBuffer {

    private final float scaleFactor;

    public SincLiBuffer(int n, int nbZeroCross, float kaiserAttenuationDb, float stretch) {
        super(n * nbZeroCross + n / 2 + 2);
        scaleFactor = n / (float) Math.PI;
        fillData(n, nbZeroCross, kaiserAttenuationDb, stretch);
    }

    private void fillData(int n, int nbZeroCross, float kaiserAttenuationDb, float stretch) {
        float[] kaiserWindow = new float[n * nbZeroCross * 2];
        Windows.fillKaiserWindow(kaiserWindow, kaiserWindow.length, kaiserAttenuationDb);

        //energy in [f, -f]
        double nrj2 = 0;
        for (int i = 0; i < super.getSize(); i++) {
            //compute angle
            float angle = (float) i / n;
            //* used to rescale angle
            //it should be float angle = pi * i / fractionSize, with fractionSize is scaleFactor, but
            //to simplify algorithm this will be directly used in getPreScaled method

            float windowCoeff = 0;
            if (i <= kaiserWindow.length / 2) {
                windowCoeff = kaiserWindow[kaiserWindow.length / 2 - i];
            }
            float rez = sinc(angle / stretch) * windowCoeff;
            nrj2 += rez * rez;
            super.set(i, rez);
        }

        //energy in [f, -f]
        double nrj1 = n * stretch / 2d;

        if (stretch > 1) { //3th rule
            float correction = (float) (Math.sqrt(nrj1) / Math.sqrt(nrj2));
            for (int i = 0; i < super.getSize(); i++) {
                super.mult(i, correction);
            }
        }

    }

    /**
     * Generate the "perfect" buffer
     */
    SincLiBuffer(int fractionSize, int nbZeroCross) {
        super(fractionSize * nbZeroCross + fractionSize / 2 + 2);
        this.scaleFactor = fractionSize / (float) Math.PI;

        for (int i = 0; i < super.getSize(); i++) {
            float angle = (float) i / fractionSize;
            super.set(i, sinc(angle));
        }
    }

    private float sinc(float angle) {
        if (angle == 0) {
            return 1;
        } else {
            return (float) (Math.sin(Math.PI * angle) / (Math.PI * angle));
        }
    }

    @Override
    public float get(float angle) {
        float index = angle * scaleFactor;
        if (index < 0) {
            return super.get(-index);
        } else {
            return super.get(index);
        }
    }

    public float getPreScaled(float fractionalIndex) {
        return super.get(fractionalIndex);
    }

    @Override
    public float get(int index) {
        if (index < 0) {
            return super.get(-index);
        } else {
            return super.get(index);
        }
    }

    /*only to use with care: return buffer content without any check and sign change*/
    public float getPos(int index) {
        return super.get(index);
    }

    public float getScaleFactor() {
        return scaleFactor;
    }

    public static void main(String[] args) {
        SincLiBuffer buffer = new SincLiBuffer(10, 7, 80, 1);
        float max = (float) (7.5 * Math.PI);
        float step = (float) (0.05 * Math.PI);
        for (float a = -max; a < max; a += step) {
            float value = buffer.get(a);
            int k = (int) ((value + 1) * 60 + 0.5f);
            for (int i = 30; i <= 120; i++) {
                if (i == k) {
                    System.out.print("*");
                } else if (i == 60) {
                    System.out.print("|");
                } else {
                    System.out.print(" ");
                }
            }
            System.out.println(a + ":" + value);
        }
    }
}
