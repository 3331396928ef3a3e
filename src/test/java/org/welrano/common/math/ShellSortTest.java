/*
 * Checks that sort orders the first 11 entries of the index array by decreasing value of the
 * element they point to. Index 11, beyond the count, stays at the end.
 */
package org.welrano.common.math;

import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;

public class ShellSortTest {

    @Test
    public void sortsIndexesByDecreasingValueWithinCount() {
        float[] values = { 3, 9, 1, 7, 5, 9.5f, 0, 8, 2, 4, 6, -1 };
        int[] indexes = new int[values.length];
        for (int i = 0; i < indexes.length; i++) {
            indexes[i] = i;
        }
        ShellSort.sort(indexes, values, 11);
        assertArrayEquals(new int[] { 5, 1, 7, 3, 10, 4, 9, 0, 8, 2, 6, 11 }, indexes);
    }
}
