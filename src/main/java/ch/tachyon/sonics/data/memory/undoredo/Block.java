/*
 * Represents a run of length samples that starts at srcPos and is stored at dstPos. It also caches
 * audio statistics for that run, computed lazily. The cache is dropped when dstPos, the length or
 * the content changes, but not when only srcPos moves. Blocks sort by srcPos, answer range tests
 * in srcPos coordinates, can absorb a directly following block, and serialize their statistics
 * along with the three positions.
 */
package ch.tachyon.sonics.data.memory.undoredo;

import ch.tachyon.sonics.data.memory.audio.ISimpleFloatFile;
import ch.tachyon.sonics.data.memory.raw.IBlockSerializable;
import ch.tachyon.sonics.data.stats.AudioStatistics;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.Serializable;

import org.welrano.common.struct.PublicCloneable;
import org.welrano.common.struct.skiplist.IHasCoverage;

public class Block implements Comparable<Block>,
		PublicCloneable<Block>, IBlockSerializable<Block>, IHasCoverage,
		Serializable {

	/**
	 * All range tests, ordering and shift() use srcPos; setSrcPos keeps the cached statistics,
	 * unlike the setters for dstPos and length.
	 */
	private long srcPos;
	private long dstPos;
	private long length;

	/**
	 * A null value means unknown; getStatistics computes it on demand.
	 */
	private AudioStatistics statistics;

	public Block(long srcPos, long dstPos, long length) {
		super();
		this.srcPos = srcPos;
		this.dstPos = dstPos;
		this.length = length;
	}

	public void setSrcPos(long srcPos) {
		this.srcPos = srcPos;
	}

	public long getSrcPos() {
		return srcPos;
	}

	public void setDstPos(long dstPos) {
		this.dstPos = dstPos;
		invalidateStats();
	}

	public long getDstPos() {
		return dstPos;
	}

	public void setLength(long length) {
		this.length = length;
		invalidateStats();
	}

	public long getLength() {
		return length;
	}

	@Override
	public long getCoverage() {
		return length;
	}

	/**
	 * Computes the statistics from file for this block on the first call only, then returns the
	 * same object until a change invalidates it.
	 */
	public AudioStatistics getStatistics(ISimpleFloatFile file)
			throws IOException {
		if (statistics == null) {
			statistics = new AudioStatistics();
			statistics.compute(file, this);
		}
		return statistics;
	}
	
	public AudioStatistics peekStatistics() {
		return statistics;
	}

	void setStatistics(AudioStatistics statistics) {
		this.statistics = statistics;
	}

	/**
	 * The caller must pass a block that follows directly in both srcPos and dstPos (asserted).
	 * Known statistics are merged weighted by length: with 100 and 50 samples they are accumulated
	 * with weights 100 and 50, then normalized by 150. If either side is unknown, the result is
	 * unknown.
	 */
	void append(Block other) {
		assert srcPos + length == other.srcPos;
		assert dstPos + length == other.dstPos;
		if (statistics != null && other.statistics != null) {
			AudioStatistics stats = new AudioStatistics();
			stats.accumulate(statistics, length);
			stats.accumulate(other.statistics, other.length);
			stats.normalize(length + other.length);
			statistics = stats;
		} else {
			statistics = null; // just lazily recalculate later
		}
		length += other.length;
	}

	private void invalidateStats() {
		statistics = null;
	}

	public boolean hasStatistics() {
		if (statistics != null)
			return true;
		else
			return false;
	}

	public void computeCommonStatistics(float[] data, int offset) {
		if (statistics == null)
			statistics = new AudioStatistics();
		statistics.compute(data, offset, length);
	}

	/**
	 * Uses the half-open range [srcPos, srcPos+length): with srcPos 10 and length 5, positions 10
	 * to 14 cross and 15 does not.
	 */
	public boolean crosses(long pos) {
		if (srcPos <= pos && srcPos + length > pos)
			return true;
		else
			return false;
	}

	/**
	 * Tests overlap of two half-open ranges, so ranges that only touch do not cross.
	 */
	public boolean crosses(long pos, int length) {
		if (srcPos < pos + length && srcPos + this.length > pos)
			return true;
		else
			return false;
	}

	/**
	 * True when the whole block lies inside [pos, pos+length).
	 */
	public boolean within(long pos, int length) {
		if (srcPos >= pos && srcPos + this.length <= pos + length)
			return true;
		else
			return false;
	}

	public boolean contains(long pos, int length) {
		// if whole interval contained in block.
		if (srcPos <= pos && srcPos + this.length >= pos + length)
			return true;
		else
			return false;
	}

	/**
	 * Returns true if the given position is end of block.
	 */
	public boolean endsAt(long pos) {
		if (srcPos + length == pos)
			return true;
		else
			return false;
	}

	public void contentChanged() {
		invalidateStats();
	}

	/**
	 * stopPos becomes the new end while srcPos and dstPos stay put; statistics are dropped only if
	 * the length really changes.
	 */
	public void shrinkRight(long stopPos) {
		long newLength = stopPos - srcPos;
		if (newLength != length) {
			length = newLength;
			invalidateStats();
		}
	}

	/**
	 * Moves the start forward and advances dstPos by the same amount, so the kept samples keep
	 * their storage: srcPos 100, dstPos 500, length 50 and startPos 110 give 110, 510, 40.
	 */
	public void shrinkLeft(long startPos) {
		int shrink = (int) (startPos - srcPos);
		if (shrink != 0) {
			length -= shrink;
			srcPos += shrink;
			dstPos += shrink;
			invalidateStats();
		}
	}

	/**
	 * Only srcPos moves, so the stored samples and their statistics stay valid.
	 */
	public void shift(long offset) {
		srcPos += offset;
	}

	/**
	 * Orders by srcPos alone, so blocks with equal srcPos compare as 0 even when dstPos or length
	 * differ.
	 */
	@Override
	public int compareTo(Block other) {
		if (srcPos < other.srcPos)
			return -1;
		else if (srcPos > other.srcPos)
			return 1;
		else
			return 0;
	}

	/**
	 * Writes three longs, then either the statistics or a null marker that deserialize reads back
	 * as unknown.
	 */
	@Override
	public void serialize(DataOutputStream target) throws IOException {
		target.writeLong(srcPos);
		target.writeLong(dstPos);
		target.writeLong(length);
		if (statistics != null)
			statistics.serialize(target);
		else
			AudioStatistics.serializeNull(target);
	}

	/**
	 * Ignores this instance's state and builds a new block; statistics are attached only when they
	 * were stored as known.
	 */
	@Override
	public Block deserialize(DataInputStream source) throws IOException {
		long srcPos = source.readLong();
		long dstPos = source.readLong();
		long length = source.readLong();

		Block result = new Block(srcPos, dstPos, length);

		AudioStatistics stats = new AudioStatistics();
		stats.selfDeserialize(source);

		if (!stats.isUnknown())
			result.statistics = stats;

		return result;
	}

	/**
	 * Shallow copy without statistics, so the clone recomputes them when first asked.
	 */
	public Block clone() {
		try {
			Block result = (Block) super.clone();
			result.statistics = null;
			return result;
		} catch (CloneNotSupportedException ex) {
			throw new InternalError();
		}
	}

	/**
	 * Unlike clone(), keeps known statistics as a separate clone, so the two blocks never share
	 * one statistics object.
	 */
	public Block copy() {
		try {
			Block result = (Block) super.clone();
			if (statistics != null)
				result.statistics = statistics.clone();
			return result;
		} catch (CloneNotSupportedException ex) {
			throw new InternalError();
		}
	}

	/**
	 * Hash and equality use the three positions only and ignore statistics.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + (int) (dstPos ^ (dstPos >>> 32));
		result = prime * result + (int) (length ^ (length >>> 32));
		result = prime * result + (int) (srcPos ^ (srcPos >>> 32));
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		Block other = (Block) obj;
		if (dstPos != other.dstPos)
			return false;
		if (length != other.length)
			return false;
		if (srcPos != other.srcPos)
			return false;
		return true;
	}

	public String toString() {
		StringBuilder result = new StringBuilder();
		result.append("Block[");
		result.append(srcPos);
		result.append(":");
		result.append(length);
		result.append("]@");
		result.append(dstPos);
		return result.toString();
	}

}
