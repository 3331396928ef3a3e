/*
 * Walks a serial accumulator from DummySerialSectionManager through its clocks. Each
 * enterNext/leaveNext pair hands back the caller's own work and advances its own clock by one.
 * When nothing is pending, enterNext returns null. The accumulator can also be found again by name
 * together with its user data.
 */
package ch.tachyon.tunnel.plugin.opt.thread;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import org.junit.Test;

public class DummySerialAccuTest {

    @Test
    public void handsBackOwnWorkOnceAndSharesDataByName() {
        DummySerialSectionManager manager = new DummySerialSectionManager(null);
        Object shared = new Object();
        ISerialAccumulator<float[]> accu = manager.createSerialAccumulator(float[].class, "a", shared, 1f);
        float[] work = new float[4];

        assertEquals(0, accu.getMyClock());
        // The caller's own work comes back as the same array.
        assertSame(work, accu.enterNext(work));
        assertEquals(0, accu.getCurrentClock());
        // Leaving advances the caller's clock from 0 to 1, as checked below.
        accu.leaveNext();
        // Nothing is pending: drain loops end here
        assertNull(accu.enterNext(null));
        assertNull(accu.enterNext(1, null));
        assertEquals(1, accu.getMyClock());

        // An explicit clock of 7 becomes the current clock, and leaving moves the caller's clock
        // to 2.
        assertSame(work, accu.enterNext(7, work));
        assertEquals(7, accu.getCurrentClock());
        accu.leaveNext();
        assertEquals(2, accu.getMyClock());

        // Lookup by the name "a" and the element type returns the accumulator holding the object
        // given at creation.
        assertSame(shared, manager.getSerialAccu("a", float[].class).getUserData());
    }
}
