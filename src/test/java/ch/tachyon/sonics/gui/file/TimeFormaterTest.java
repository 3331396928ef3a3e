package ch.tachyon.sonics.gui.file;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TimeFormaterTest {

    /** Ruler labels: a fraction keeps its leading zeros and drops its trailing ones. */
    @Test
    public void fractionsOfASecond() {
        assertEquals("0.05s", TimeFormater.formatFullDuration(0.05));
        assertEquals("0.25s", TimeFormater.formatFullDuration(0.25));
        assertEquals("1:01.005", TimeFormater.formatFullDuration(61.005));
        assertEquals("2s", TimeFormater.formatFullDuration(2));
        // a fraction that rounds up carries into the seconds
        assertEquals("2s", TimeFormater.formatFullDuration(88199 / 44100.0));
        assertEquals("1:00", TimeFormater.formatDuration(59.99996, 3, 2));
    }
}
