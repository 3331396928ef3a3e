package ch.tachyon.sonics.effect.separation;

import static org.junit.Assert.assertArrayEquals;

import ch.tachyon.sonics.effect.EffectRunner;

import java.util.Arrays;

import org.junit.Test;

/**
 * With both levels at 1 the splitter passes every bin, so once its declared latency is skipped
 * the output lines up with the input.
 */
public class ForegroundSplitterTest {

    @Test
    public void unitLevelsGiveTheInputInTime() {
        float[] input = EffectRunner.sine(440, 0.5, 44100);
        ForegroundSplitter splitter = new ForegroundSplitter();
        splitter.setSeparation(15);
        splitter.setDistance(3);
        splitter.setMedian(8);
        splitter.setForegroundLevel(1);
        splitter.setBackgroundLevel(1);
        float[] out = EffectRunner.runSimple(splitter, input);
        assertArrayEquals(Arrays.copyOfRange(input, 10000, 34000), Arrays.copyOfRange(out, 10000, 34000), 0.02f);
    }
}
