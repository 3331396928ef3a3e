/*
 * Lets the user pick an audio file in a Swing file chooser and plays it through the shared AudioIO
 * device. Blocks are read from the file into a per-channel float buffer, and a short final block
 * is zero-padded. Each block goes to the device until the source yields no more samples. Playback
 * is then released and the stream closed.
 */
package org.welrano.common.test;

import ch.tachyon.tunnel.utils.Debug;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;

import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.UnsupportedAudioFileException;
import javax.swing.JFileChooser;

import org.welrano.common.audio.IMultiChannelAudioSource;
import org.welrano.common.audio.device.AudioException;
import org.welrano.common.audio.device.AudioIO;
import ch.tachyon.tunnel.audio.file.AudioFileFilter;
import ch.tachyon.tunnel.audio.file.AudioInputStreamSource;
import org.welrano.common.gui.AwtTools;

public class AudioPlayTest {

	public static void main(String[] args) throws UnsupportedAudioFileException, IOException, AudioException, ClassNotFoundException {

		AwtTools.switchToNimbusLookAndFeel();

		JFileChooser chooser = new JFileChooser();
		chooser.setFileFilter(AudioFileFilter.readInstance());
		int result = chooser.showOpenDialog(null);

		if (result != JFileChooser.APPROVE_OPTION) {
			return;
		}

		File file = chooser.getSelectedFile();

		AudioIO device = AudioIO.instance();
		// This one frame size sets both the length of each block read from the source and the
		// block length requested from the device, so the two always match.
		int bufferSize = device.preferredFrameSize();

		AudioInputStream stream = AudioSystem.getAudioInputStream(file);
		IMultiChannelAudioSource source = new AudioInputStreamSource(stream);

		float[][] buffer = new float[source.getNbChannels()][bufferSize];

		// The float sample rate is truncated to int, e.g. 44100.0 becomes 44100.
		device.requestPlayBack(0, source.getNbChannels(), (int)stream.getFormat().getSampleRate(), bufferSize, -1);

		int amount = source.getSamples(buffer);
		while (amount > 0) {
			if (amount < bufferSize) {
				// last block and not enough samples. Just fill the
				// buffer with zeros.
				for (int chan = 0; chan < buffer.length; ++chan) {
					// With bufferSize 512 and amount 300, indices 300 to 511 of each channel are
					// zeroed, so samples left over from the previous block are not played again.
					Arrays.fill(buffer[chan], amount, bufferSize, 0f);
				}
			}

			// A false result only logs a warning; the block is not resent and playback carries on.
			boolean xrun = !device.play(buffer);
			if (xrun) {
				Debug.warn("Audio device overrun");
			}

			amount = source.getSamples(buffer);
		}

		device.releasePlayBack();
		stream.close();
	}

}
