package org.welrano.common.math;

/**
 * Shell sort of an index array by the values it points to.
 */
public class ShellSort {

    private ShellSort() {
    }

    /**
     * Reorders the first count entries of indexes so that values[indexes[0]],
     * values[indexes[1]], ... are in decreasing order (largest value first). The values themselves
     * are not moved.
     */
    public static void sort(int[] indexes, float[] values, int count) {
        int gap = 1;
        while (gap < count / 3) {
            gap = gap * 3 + 1;
        }
        for (; gap > 0; gap /= 3) {
            for (int i = gap; i < count; i++) {
                int index = indexes[i];
                float value = values[index];
                int j = i;
                while (j >= gap && values[indexes[j - gap]] < value) {
                    indexes[j] = indexes[j - gap];
                    j -= gap;
                }
                indexes[j] = index;
            }
        }
    }
}
