/*
 * Feeds the averager delays that are each known only modulo a period, and checks it recovers the
 * one delay consistent with all of them. A second round weights two candidate delays, and reset is
 * checked to leave nothing behind.
 */
package ch.tachyon.sonics.effect.pitchtime;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class PhaseDelayAveragerTest {

    @Test
    public void findsTheDelayAllPeriodsAgreeOn() {
        PhaseDelayAverager averager = new PhaseDelayAverager(4096, 1024, 16);
        double[] periods = { 47.3, 81.9, 130.0, 211.7 };
        for (double period : periods) {
            // Each delay is given reduced by its period. For example, 1234.5 % 47.3 = 1234.5 −
            // 26·47.3 = 4.7.
            averager.add(1234.5 % period, period, 1);
        }
        assertEquals(1234.5, averager.computeAverage(), 1);

        // weights decide between two delays, and reset forgets what was added
        averager.reset();
        for (double period : periods) {
            averager.add(700.0 % period, period, 1);
            // Every period sees both 700 and 2100, but 2100 carries weight 3 against 1, so it must
            // win.
            averager.add(2100.0 % period, period, 3);
        }
        assertEquals(2100, averager.computeAverage(), 2);
        averager.reset();
        // With nothing added since reset, the average is exactly 0.
        assertEquals(0, averager.computeAverage(), 0);
    }
}
