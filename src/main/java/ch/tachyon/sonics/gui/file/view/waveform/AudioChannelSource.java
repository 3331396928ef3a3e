/*
 * Serves the samples of one AudioChannel to a pull-based audio consumer from a position set with
 * setStartPos() and applied by reset(). Positions before zero come back as silence, and reads
 * shorter than requested are padded with zeros, so the cursor always moves by the full count.
 */
package ch.tachyon.sonics.gui.file.view.waveform;

import ch.tachyon.sonics.data.audio.AudioChannel;
import ch.tachyon.tunnel.utils.Debug;

import java.io.IOException;
import java.util.Arrays;

import org.welrano.common.audio.IAudioSource;
import org.welrano.common.dsp.resample.IResetable;

public class AudioChannelSource implements IAudioSource, IResetable {

    private AudioChannel channel;
    private long startPos;
    private long curPos;

    /**
     * @return the channel
     */
    public AudioChannel getChannel() {
        return channel;
    }

    /**
     * @param channel the channel to set
     */
    public void setChannel(AudioChannel channel) {
        this.channel = channel;
    }

    /**
     * @return the startPos
     */
    public long getStartPos() {
        return startPos;
    }

    /**
     * @param startPos the startPos to set
     */
    public void setStartPos(long startPos) {
        // The new start takes effect only when reset() copies it into curPos.
        this.startPos = startPos;
    }

    public int getSamples(float[] target, int offset, int count) {
        int result = 0;
        // Leading silence: with curPos -5 and count 8, five zeros are written, curPos becomes 0
        // and three samples are then read.
        if (curPos < 0) {
            int amount = Math.min((int) -curPos, count);
            Arrays.fill(target, offset, offset + amount, 0);
            curPos += amount;
            offset += amount;
            count -= amount;
            result += amount;
            if (count <= 0) {
                return result;
            }
        }
        try {
            int read = channel.read(curPos, target, offset, count);
            result += read;
            // Advances by count, not read, to stay in step with the zero padding that fills the
            // rest.
            curPos += count;
            if (read < count) {
                Arrays.fill(target, offset + read, offset + count, 0);
            }
            return result;
        } catch (IOException ex) {
            Debug.error(ex);
            // On failure nothing advances and 0 is returned, even if leading zeros were already
            // written.
            return 0;
        }
    }

    public void reset() {
        curPos = startPos;
    }
}
