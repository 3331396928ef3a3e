package org.welrano.common.dsp.resample;

import org.welrano.common.dsp.fft.Windows;

/**
 * Fills a linearly interpolated table with the half of a Kaiser window that runs from its center
 * outward. It holds nbSamplesPerZeroCross points per zero crossing, and entries past the window's
 * center-to-edge length stay zero. With 10 points and 7 crossings, the table has 77 entries and
 * the window 140, so entries 0 to 70 are filled and 71 to 76 are zero. get(float) multiplies the
 * angle by points/π before reading. Both get methods mirror negative positions, so the table acts
 * as a symmetric function, while getPos reads the stored value as is.
 */
public class KaiserLiBuffer extends LinearInterpolatedBuffer {

    private final float scaleFactor;

    public KaiserLiBuffer(int nbSamplesPerZeroCross, int nbZeroCross, float kaiserAttenuationDb) {
        super(nbSamplesPerZeroCross * nbZeroCross + nbSamplesPerZeroCross / 2 + 2);
        scaleFactor = nbSamplesPerZeroCross / (float) Math.PI;

        float[] kaiserWindow = new float[nbSamplesPerZeroCross * nbZeroCross * 2];
        Windows.fillKaiserWindow(kaiserWindow, kaiserWindow.length, kaiserAttenuationDb);

        for (int i = 0; i < super.getSize(); i++) {
            float windowCoeff = 0;
            if (i <= kaiserWindow.length / 2) {
                windowCoeff = kaiserWindow[kaiserWindow.length / 2 - i];
            }

            super.set(i, windowCoeff);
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
}
