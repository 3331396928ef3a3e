package ch.tachyon.sonics.data.stats;

import ch.tachyon.sonics.data.memory.audio.ISimpleFloatFile;
import ch.tachyon.sonics.data.memory.undoredo.Block;

import java.io.IOException;

public interface IExtremum {

	/**
	 * Call before updating: it sets the file that block statistics are read from and restarts the
	 * extremum.
	 */
	void reset(ISimpleFloatFile historyFile);
	
	/**
	 * Updates the extremum with the specified block.
	 * <p>
	 * Returns <code>true</code> if extremum has changed.
	 * </p>
	 * 
	 * @param block The block to derive the statistics from.
	 * @return <code>true</code> if extremum has changed.
	 * @throws IOException 
	 */
	boolean update(Block block) throws IOException;

	/**
	 * Updates the extreme with the specified sample.
	 * @param sample The sample to derive statistics from.
	 * @return <code>true</code> if extremum has changed.
	 */
	boolean update(float sample);
	
	float getResult();
	
}
