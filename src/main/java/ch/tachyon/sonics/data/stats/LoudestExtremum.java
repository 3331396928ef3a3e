/*
 * Tracks the largest squared magnitude seen so far, using either a block's squared-average
 * statistic or a single sample squared. reset must run before update(Block), because that call
 * reads statistics through the stored history file.
 */
package ch.tachyon.sonics.data.stats;

import ch.tachyon.sonics.data.memory.audio.ISimpleFloatFile;
import ch.tachyon.sonics.data.memory.undoredo.Block;

import java.io.IOException;

public class LoudestExtremum implements IExtremum {

	private ISimpleFloatFile historyFile;
	/**
	 * Starts at -1, below any square, so the first update always reports a change.
	 */
	private float maxValue = -1;

	public void reset(ISimpleFloatFile historyFile) {
		this.historyFile = historyFile;
		this.maxValue = -1;
	}

	public boolean update(Block block) throws IOException {
		float newValue = block.getStatistics(historyFile).getSqAvg();
		if (newValue > maxValue) {
			maxValue = newValue;
			return true;
		}
		return false;
	}

	public boolean update(float sample) {
		float newValue = sample * sample;
		if (newValue > maxValue) {
			maxValue = newValue;
			return true;
		}
		return false;
	}

	public float getResult() {
		return maxValue;
	}

}
