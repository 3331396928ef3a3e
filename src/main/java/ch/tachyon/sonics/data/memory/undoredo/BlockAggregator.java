/*
 * Combines a collection of blocks into one summary block whose range runs from the lowest srcPos
 * to the highest block end. Its statistics are the length-weighted average of each block's
 * statistics, read through the given file.
 */
package ch.tachyon.sonics.data.memory.undoredo;

import ch.tachyon.sonics.data.memory.audio.ISimpleFloatFile;
import ch.tachyon.sonics.data.stats.AudioStatistics;
import ch.tachyon.tunnel.utils.Debug;

import java.io.IOException;
import java.util.Collection;

import org.welrano.common.struct.skiplist.IAggregator;

public class BlockAggregator implements IAggregator<Block> {

	private final ISimpleFloatFile file;

	public BlockAggregator(ISimpleFloatFile file) {
		this.file = file;
	}

	@Override
	public Block aggregate(Collection<Block> items) {
		long startPos = Long.MAX_VALUE;
		long stopPos = Long.MIN_VALUE;
		long totalLength = 0;
		AudioStatistics aggStats = new AudioStatistics();
		for (Block block : items) {
			startPos = Math.min(startPos, block.getSrcPos());
			stopPos = Math.max(stopPos, block.getSrcPos() + block.getLength());
			try {
				AudioStatistics stats = block.getStatistics(file);
				aggStats.accumulate(stats, block.getLength());
				totalLength += block.getLength();
			} catch (IOException ex) {
				Debug.error(ex);
			}
		}
		aggStats.normalize(totalLength);
		Block result = new Block(startPos, -1, stopPos - startPos);
		result.setStatistics(aggStats);
		return result;
	}

}
