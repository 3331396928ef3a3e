package ch.tachyon.sonics.effect.utils.buffer;

import org.welrano.common.utils.InOut;

/**
 * An utility class that smears out triggers in an array.<br>
 * The array must contain boolean (>0 interpreted as 1)
 * values, which then will be maintained for n steps.
 */
public class SmearArrayBuffer {

    private final int smear;
    private final int arrSize;
    private final int ages[];

    public SmearArrayBuffer(int smear, int arrSize) {
        this.smear = smear;
        this.arrSize = arrSize;
        ages = new int[arrSize];
    }

    public void push(@InOut float arr[]) {
        for (int i = 0; i < arrSize; i++) {
            float in = arr[i] > 0.0f ? 1.0f : 0.0f;
            if (in > 0.0f) {
                // A trigger restarts the count, so the output stays 1 for smear calls including
                // the current one. For example, with smear 3, inputs 1,0,0,0 give 1,1,1,0. With
                // smear 0 even a trigger comes out as 0.
                ages[i] = smear;
            }
            if (ages[i] > 0) {
                arr[i] = 1.0f;
                ages[i] -= 1;
            } else {
                arr[i] = 0.0f;
            }
        }
    }
}
