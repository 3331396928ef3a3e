/*
 * Maps a logical sample stream onto ranges of a history file, keeping a skip list of Blocks where
 * each Block ties a source position (srcPos) in the edited stream to a destination position
 * (dstPos) in the history file. Reads walk the blocks in order and join ranges that are adjacent
 * in the history file into single file reads. write, insert and delete rebuild the blocks around
 * the edited range, hand replaced blocks back through oldBlocks, and then merge neighbours; undo
 * and redo replay an Operation through these same three calls. Statistics and extremum queries use
 * the skip list's aggregated nodes and fall back to sample reads for short ranges.
 */
package ch.tachyon.sonics.data.memory.undoredo;

import ch.tachyon.sonics.data.memory.audio.ISimpleFloatFile;
import ch.tachyon.sonics.data.memory.raw.DiskSkipListContext;
import ch.tachyon.sonics.data.stats.AudioStatistics;
import ch.tachyon.sonics.data.stats.IExtremum;

import java.io.IOException;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.List;
import java.util.ListIterator;

import org.welrano.common.struct.skiplist.ISkipNode;
import org.welrano.common.struct.skiplist.SkipList;
import org.welrano.common.utils.IDisposable;
import org.welrano.common.utils.Out;

/**
 * Holds block layout and query caches for one history file; every public call that touches the
 * block list is synchronized on this instance.
 */
public class FileBlockList implements IDisposable {

	private final int maxBlockSize;
	private final int minSkipListFactor;
	private final int minSizeForBlockStats;
	private final DiskSkipListContext<Block> context;
	private final SkipList<Block> blocks;
	private final BlockAggregator aggregator;

	/**
	 * Total logical length in samples. It is volatile so that getLength, which is not
	 * synchronized, sees the latest value set by an edit.
	 */
	private volatile long size = 0;
	//optimizing reads through buffering
	private long pendingReadPos = -1;
	/**
	 * pendingReadPos < 0 means no read is queued. Otherwise pendingReadLength samples starting at
	 * that history-file position are still to be read into the target at pendingReadOffset.
	 */
	private int pendingReadLength = -1;
	private int pendingReadOffset = -1;

	/**
	 * Where the last sample-based statistics call stopped, and the block index it reached, so that
	 * the next call starting at that position can skip the block search. Every edit resets the
	 * position to -1.
	 */
	private long lastStatisticsPosition = -1;
	private int lastStatisticsBlockIndex = -1;
	/**
	 * Start position, length and end node of the last block-based statistics call, used to resume
	 * a similar request. Every edit resets the position to -1.
	 */
	private long lastAggrPosition = -1;
	private long lastAggrsLength = -1;
	private ISkipNode<Block> lastAggrNode = null;

	/**
	 * Both minSizeForBlockStats and the block-size cap take maxBlockSize, so ranges at least one
	 * block long use aggregated statistics. The -1 template block and the BlockAggregator over the
	 * history file are passed into the disk-backed skip list.
	 */
	public FileBlockList(ISimpleFloatFile historyFile, int minSkipListFactor, int maxBlockSize) {
		this.maxBlockSize = maxBlockSize;
		this.minSkipListFactor = minSkipListFactor;
		this.minSizeForBlockStats = maxBlockSize;
		Block template = new Block(-1, -1, -1);

		this.context = new DiskSkipListContext<Block>(template, "skipList");
		this.aggregator = new BlockAggregator(historyFile);
		this.blocks = new SkipList<Block>(minSkipListFactor, context, aggregator);
	}

	public long getLength() {
		return size;
	}

	public synchronized int getNbBlocks() {
		return blocks.size();
	}

	int getMaxBlockSize() {
		return maxBlockSize;
	}

	// --- reading ----------------------------------------------------------

	public synchronized int read(ISimpleFloatFile historyFile, long pos, float[] target, int offset, int length) throws IOException {
		int result = 0;
		int blockIndex = indexOfBlock(pos);

		startRead();

		while (length > 0 && blockIndex >= 0 && blockIndex < blocks.size()) {
			Block block = blocks.get(blockIndex);
			// pos always lies inside the current block here: the first block comes from
			// indexOfBlock, and each later one starts where the previous part ended.
			int blockOffset = (int) (pos - block.getSrcPos());
			int amount = (int) Math.min(length, block.getLength() - blockOffset);

			amount = readPart(historyFile, block.getDstPos() + blockOffset, target, offset, amount);

			if (amount == 0) {
				break;
			}
			pos += amount;
			offset += amount;
			length -= amount;
			result += amount;
			blockIndex++;
		}

		endRead(historyFile, target);
		return result;
	}

	private void startRead() {
		pendingReadPos = -1;
	}

	/**
	 * Extends the queued read when this part begins exactly where the queued one ends in the
	 * history file. Otherwise it flushes the queued read and starts a new one. It returns length
	 * unchanged, so the caller advances by the full part.
	 */
	private int readPart(ISimpleFloatFile historyFile, long pos, float[] target, int offset, int length) throws IOException {
		if (pendingReadPos >= 0 && pendingReadPos + pendingReadLength == pos) {
			pendingReadLength += length;
		} else {
			endRead(historyFile, target);
			pendingReadPos = pos;
			pendingReadOffset = offset;
			pendingReadLength = length;
		}
		return length;
	}

	/**
	 * Performs the queued read, if any, and clears the queue. read must call this after its loop,
	 * or the last part would never be loaded.
	 */
	private void endRead(ISimpleFloatFile historyFile, float[] target) throws IOException {
		if (pendingReadPos >= 0) {
			historyFile.read(pendingReadPos, target, pendingReadOffset, pendingReadLength);
		}
		pendingReadPos = -1;
	}

	// --- helpers ----------------------------------------------------------

	/** Finds the index of the block that crosses position pos. **/
	int indexOfBlock(long pos) {
		if (pos == 0) {
			return 0;
		}
		if (pos == size) {
			return blocks.size();
		}

		if (pos < maxBlockSize * minSkipListFactor * 4) {
			// pos is very probably in one of the first blocks -> search linearly
			int result = 0;
			Block block = blocks.get(result);
			while (!block.crosses(pos)) {
				result++;
				block = blocks.get(result);
			}
			return result;

		} else if (pos > size - maxBlockSize * minSkipListFactor * 4) {
			// pos is very probably in one of the last blocks -> search linearly
			int result = blocks.size() - 1;
			Block block = blocks.get(result);
			assert block.getSrcPos() + block.getLength() >= pos;
			while (!block.crosses(pos)) {
				result--;
				block = blocks.get(result);
			}
			return result;

		} else {
			// pos is not near either end of the list -> search in the skip list
			int index = blocks.positionToIndex(pos);
			return index;
		}
	}

	/**
	 * Returns null when the index is out of range, for example at the exact end position, where
	 * indexOfBlock returns blocks.size().
	 */
	Block blockFor(long position) {
		int index = indexOfBlock(position);
		if (index >= 0 && index < blocks.size()) {
			return blocks.get(index);
		}
		return null;
	}

	Block getBlock(int index) {
		if (index >= 0 && index < blocks.size()) {
			return blocks.get(index);
		}
		return null;
	}

	/**
	 * Extends the last collected block instead of adding a new one when the two are contiguous and
	 * fit in one block. Example: with a limit of 1000, prev src 0, dst 100, length 10 and new src
	 * 10, dst 110, length 5 become one block of length 15.
	 */
	private void addOrMergeBlock(List<Block> blockList, Block newBlock) {
		if (blockList.isEmpty()) {
			blockList.add(newBlock);
		} else {
			Block prevBlock = blockList.get(blockList.size() - 1);
			if (isContiguous(prevBlock, newBlock) && prevBlock.getLength() + newBlock.getLength() <= maxBlockSize) {
				prevBlock.append(newBlock);
			} else {
				blockList.add(newBlock);
			}
		}
	}

	/**
	 * Both src and dst must continue exactly. dst continuity alone would let the block read the
	 * wrong history samples, and src continuity alone would misplace them in the stream.
	 */
	private boolean isContiguous(Block b1, Block b2) {
		if (b1.getSrcPos() + b1.getLength() == b2.getSrcPos() && b1.getDstPos() + b1.getLength() == b2.getDstPos()) {
			//block is contiguous in src and dst files
			return true;
		} else {
			return false;
		}
	}

	// --- editing ----------------------------------------------------------
	
	public synchronized void write(long pos, int length, List<Block> newBlocks, @Out List<Block> oldBlocks) {
		lastStatisticsPosition = -1;
		lastAggrPosition = -1;
		// function shall support randomly picked begin pos and length (not
		// aligned on block boundaries)
		// newBlocks, an ordered list of blocks collectively filling
		// [pos,pos+length[

		// if a block overlaps bounds, we:
		// - create a new right block for the covered region
		// - create a new left block for the overflowing region
		// (this is to reference the right dstPos, which is not strictly
		// contiguous to the srcPos of the current block)

		if (pos + length > size) {
			throw new IllegalArgumentException("Write that would extend the file size are not supported. Use insert() instead");
		}
		long lastPos = pos + length - 1;

		// iterate on the block list:
		boolean added = false;
		int startIndex = indexOfBlock(pos);
		long oldSrcPos = -1;
		// Each visited block's srcPos is rewritten as the running end of the blocks before it,
		// starting from the first visited block. This keeps the positions consecutive while blocks
		// are removed and added during the walk.
		ListIterator<Block> iter = blocks.listIterator(startIndex);
		while (iter.hasNext()) {
			Block b = iter.next();
			
			//recompute srcPos (TODO find a better way)
			if (oldSrcPos < 0) {
				oldSrcPos = b.getSrcPos();
			} else {
				b.setSrcPos(oldSrcPos);
			}
			oldSrcPos += b.getLength();
			
			// A range inside one block splits it three ways: the part before is kept, the
			// newBlocks go in the middle, and the original block, trimmed to the range, goes to
			// oldBlocks. The part after is kept when it is non-empty. The walk stops here.
			if (b.contains(pos, length)) {
				// the range is included entirely into a single block ->
				// shrink left and right, modify in place, and insert exactly
				// newBlocks into the range
				iter.remove();
				Block before = b.clone();
				Block after = b.clone();
				before.shrinkRight(pos);
				if (before.getLength() > 0) {
					iter.add(before);
				}

				for (Block newBlock : newBlocks) {
					iter.add(newBlock.copy());
				}
				added = true;

				Block oldData = b;
				oldData.shrinkLeft(pos);
				oldData.shrinkRight(pos + length);
				assert oldData.getLength() > 0;

				addOrMergeBlock(oldBlocks, oldData);

				after.shrinkLeft(pos + length);
				if (after.getLength() > 0) {
					iter.add(after);
				} else {
					if (b.endsAt(size)) {
						size = pos;
					}
				}
				break;

			} else if (b.crosses(pos)) {
				// block is strictly crossing the write start pos -> modify
				Block deleted = b.copy();
				deleted.shrinkLeft(pos);
				if (deleted.getLength() > 0) {
					addOrMergeBlock(oldBlocks, deleted);
				}
				b.shrinkRight(pos);
				iter.set(b);
				if (b.getLength() <= 0) {
					iter.remove();
				}

				// insert newBlocks
				for (Block newBlock : newBlocks) {
					iter.add(newBlock.copy());
				}
				added = true;
				
			} else if (b.within(pos, length)) {
				// block included in the write -> delete
				iter.remove();
				addOrMergeBlock(oldBlocks, b);

			} else if (b.crosses(lastPos)) {
				// shrink left, stop iterate
				Block deleted = b.copy();
				deleted.shrinkRight(pos + length);
				if (deleted.getLength() > 0) {
					addOrMergeBlock(oldBlocks, deleted);
				}
				b.shrinkLeft(pos + length);
				assert b.getLength() > 0;
				iter.set(b);
				break;

			} else if (b.getSrcPos() > lastPos) {
				// passed write range, stop iterate
				break;
			}
		}

		// Nothing in the walk took the new blocks, for example when the iterator started at the
		// end of the list, so they are appended.
		if (!added) {
			for (Block newBlock : newBlocks) {
				blocks.add(newBlock.copy());
			}
		}
		// length is recomputed from the new blocks, and size grows only if they reach beyond the
		// old end.
		length = 0;
		for (Block b : newBlocks) {
			length += b.getLength();
		}
		size = Math.max(size, pos + length);
		// The window covers the block before the start index, the inserted blocks and one more
		// block, clamped to the list. Only this window is checked and defragmented. The block-size
		// cap is checked only after merging.
		int stopIndex = Math.min(blocks.size(), startIndex + newBlocks.size() + 1);
		startIndex = Math.max(0, startIndex - 1);
		assertCoherency(startIndex, stopIndex, false);

		// defragment
		stopIndex += defragment(startIndex, stopIndex);

		assertCoherency(startIndex, stopIndex, true);
	}

	/**
	 * Inserts newBlocks at pos and grows the length by length samples. pos may equal the current
	 * length, in which case indexOfBlock yields blocks.size(), the walk finds nothing and the
	 * blocks are appended.
	 */
	public synchronized void insert(long pos, int length, List<Block> newBlocks) {
		lastStatisticsPosition = -1;
		lastAggrPosition = -1;
		if (pos > getLength()) {
			throw new IllegalArgumentException("Attempt to insert past EOF. Length:" + getLength() + ", insert pos:" + pos);
		}

		// iterate on the block list:
		boolean added = false;
		int startIndex = indexOfBlock(pos);
		long oldSrcPos = -1;
		ListIterator<Block> iter = blocks.listIterator(startIndex);
		while (iter.hasNext()) {
			Block b = iter.next();
			
			//recompute srcPos (TODO find a better way)
			if (oldSrcPos < 0) {
				oldSrcPos = b.getSrcPos();
			} else {
				b.setSrcPos(oldSrcPos);
			}
			oldSrcPos += b.getLength();
			
			// The split block keeps its head, the new blocks follow, and its tail is shifted right
			// by length so its srcPos continues after the inserted samples.
			if (b.crosses(pos)) {
				// block is strictly crossing the insert pos -> split it
				iter.remove();
				Block before = b;
				Block after = b.copy();
				before.shrinkRight(pos);
				if (before.getLength() > 0) {
					iter.add(before);
				}

				// insert newBlocks
				for (Block newBlock : newBlocks) {
					iter.add(newBlock.copy());
				}
				added = true;

				// shift and insert block on the right
				after.shrinkLeft(pos);
				assert after.getLength() > 0;
				after.shift(length);
				iter.add(after);
			}else{
				// Blocks before the split point are skipped. The first block after the insertion
				// ends the walk, and later blocks get their srcPos rewritten when a future edit
				// walks over them.
				if(!added)continue;
				// we inserted already, we can bail out now
				assert added;
				break;
			}			
		}

		if (!added) {
			for (Block newBlock : newBlocks) {
				blocks.add(newBlock.copy());
			}
		}

		size += length;
		int stopIndex = Math.min(blocks.size(), startIndex + newBlocks.size() + 1);
		startIndex = Math.max(0, startIndex - 1);
		assertCoherency(startIndex, stopIndex, false);

		// defragment
		stopIndex += defragment(startIndex, stopIndex);

		assertCoherency(startIndex, stopIndex, true);
	}

	/**
	 * Removes [pos, pos+length), which must lie within the current length, and collects the
	 * removed pieces into oldBlocks in order. found marks that the end of the range has been
	 * handled, so the next block ends the walk.
	 */
	public synchronized void delete(long pos, int length, @Out List<Block> oldBlocks) {
		lastStatisticsPosition = -1;
		lastAggrPosition = -1;
		if (pos + length > getLength()) {
			throw new IllegalArgumentException("Attempt to delete past EOF. Length:" + getLength() + ", delete pos:" + pos + ", delete length:"
					+ length);
		}
		long lastPos = pos + length - 1;

		// iterate on the block list:
		boolean found = false;
		int startIndex = indexOfBlock(pos);
		long oldSrcPos = -1;
		ListIterator<Block> iter = blocks.listIterator(startIndex);
		while (iter.hasNext()) {
			Block b = iter.next();
			
			//recompute srcPos (TODO find a better way)
			if (oldSrcPos < 0) {
				oldSrcPos = b.getSrcPos();
			} else {
				b.setSrcPos(oldSrcPos);
			}
			oldSrcPos += b.getLength();
			
			// Range inside one block: the head is kept, the middle goes to oldBlocks, and the tail
			// is shifted left by length to close the gap.
			if (b.contains(pos, length)) {
				// the range is included entirely into a single block ->
				// delete the middle part and combine with left and right rest
				iter.remove();
				Block before = b.copy();
				Block after = b.copy();
				before.shrinkRight(pos);
				if (before.getLength() > 0) {
					iter.add(before);
				}

				Block oldData = b;
				oldData.shrinkLeft(pos);
				oldData.shrinkRight(pos + length);
				assert oldData.getLength() > 0;

				addOrMergeBlock(oldBlocks, oldData);
				found = true;

				// shift and insert block on the right
				after.shrinkLeft(pos + length);
				after.shift(-length);
				if (after.getLength() > 0) {
					iter.add(after);
				}

			} else if (b.crosses(pos)) {
				// block is strictly crossing the delete start pos -> modify
				Block deleted = b.copy();
				deleted.shrinkLeft(pos);
				if (deleted.getLength() > 0) {
					addOrMergeBlock(oldBlocks, deleted);
				}
				b.shrinkRight(pos);
				iter.set(b);
				if (b.getLength() <= 0) {
					iter.remove();
				}
			} else if (b.within(pos, length)) {
				// block included in the deletion -> delete
				if (b.getSrcPos() + b.getLength() == pos + length) {
					found = true;
				}
				iter.remove();
				addOrMergeBlock(oldBlocks, b);
			} else if (b.crosses(lastPos)) {
				// shrink left, shift to the deletion start
				Block deleted = b.copy();
				deleted.shrinkRight(pos + length);
				if (deleted.getLength() > 0) {
					addOrMergeBlock(oldBlocks, deleted);
				}
				b.shrinkLeft(pos + length);
				assert b.getLength() > 0;
				b.shift(-length);
				iter.set(b);
				found = true;
			} else if (found) {
				// passed delete range, stop iterate
				break;
			}
		}

		size -= length;
		// Deletion adds no blocks, so the window is just the block before the start index and the
		// start index.
		int stopIndex = Math.min(blocks.size(), startIndex + 1);
		startIndex = Math.max(0, startIndex - 1);
		assertCoherency(startIndex, stopIndex, false);

		// defragment
		stopIndex += defragment(startIndex, stopIndex);

		assertCoherency(startIndex, stopIndex, true);
	}

	// --- debugging and integrity tests ------------------------------------

	void assertCoherency() {
		assertCoherency(0, blocks.size(), true);
	}

	/**
	 * Checked only when assertions are enabled, because the whole call is an assert.
	 */
	private void assertCoherency(int startPos, int stopPos, boolean checkMaxBlockSize) {
		assert isCoherent(startPos, stopPos, checkMaxBlockSize);
	}

	/**
	 * Starts the running srcPos at 0 for index 0, or else at the first block's own srcPos. Each
	 * block must then start where the previous one ended and be non-empty. Only a full-list check
	 * also compares the total with size.
	 */
	private boolean isCoherent(int startPos, int stopPos, boolean checkMaxBlockSize) {
		long srcPos = startPos == 0 ? 0 : -1;

		for (Block block : blocks.subList(startPos, stopPos)) {
			if (checkMaxBlockSize) {
				assert block.getLength() <= maxBlockSize;
			}
			if (srcPos < 0) {
				srcPos = block.getSrcPos();
			} else {
				assert block.getSrcPos() == srcPos;
			}
			assert block.getLength() > 0;
			srcPos += block.getLength();
		}
		if (startPos == 0 && stopPos == blocks.size()) {
			return srcPos == size;
		}
		return true;
	}

	/**
	 * Recomputes statistics for every block that has them and compares the two results. It returns
	 * how many blocks were checked.
	 */
	public synchronized int assertStatistics(ISimpleFloatFile file) throws IOException {
		int result = 0;
		for (Block block : blocks) {
			if (block.hasStatistics()) {
				AudioStatistics stats = block.getStatistics(file);
				AudioStatistics check = new AudioStatistics();
				check.compute(file, block);

				assert roughlyEqual(stats, check);

				result++;
			}
		}
		return result;
	}

	/**
	 * Walks each skip-list level upward from level 0 until headNodeOfLevel returns null. For every
	 * node with statistics it aggregates its getNbElements children below and compares the result
	 * with the node's stored statistics.
	 */
	public void assertAggregates(ISimpleFloatFile file) throws IOException {
		List<Block> children;

		int level = 0;
		ISkipNode<Block> node = blocks.headNodeOfLevel(level);

		while (node != null) {

			while (node != null) {
				Block main = node.getItem();
				if (main != null && main.hasStatistics()) {

					children = new ArrayList<Block>();
					ISkipNode<Block> childNode = node.getDown();

					for (int i = 0; i < node.getNbElements(); i++) {
						Block block = childNode.getItem();
						block.getStatistics(file);
						children.add(block);
						childNode = childNode.getNext();
					}

					AudioStatistics actual = main.peekStatistics();
					AudioStatistics aggregated = aggregator.aggregate(children).peekStatistics();

					assert roughlyEqual(actual, aggregated);
				}

				// hop:
				node = node.getNext();
			}

			level++;
			node = blocks.headNodeOfLevel(level);
		}
	}

	/**
	 * min and max must match exactly, while avg and sqAvg may differ by less than 0.00001 to allow
	 * for rounding from summing in a different order.
	 */
	private boolean roughlyEqual(AudioStatistics stat1, AudioStatistics stat2) {
		float epsilon = 0.00001f;
		if (stat1.getMin() == stat2.getMin() && stat1.getMax() == stat2.getMax() && Math.abs(stat1.getAvg() - stat2.getAvg()) < epsilon
				&& Math.abs(stat1.getSqAvg() - stat2.getSqAvg()) < epsilon) {
			return true;
		}
		return false;
	}

	/**
	 * Merges each block into the previous one when their history ranges are adjacent and the
	 * result fits maxBlockSize. Example: lengths 300 and 200 with a limit of 1000 merge into 500.
	 * It returns minus the number of merges, so callers can shrink their stopIndex.
	 */
	private int defragment(int startIndex, int stopIndex) {
		int result = 0;
		Block previous = null;

		ListIterator<Block> iter = blocks.subList(startIndex, stopIndex).listIterator();
		while (iter.hasNext()) {
			Block block = iter.next();
			assert block.getLength() <= maxBlockSize;
			if (previous != null && previous.getDstPos() + previous.getLength() == block.getDstPos()
					&& previous.getLength() + block.getLength() <= maxBlockSize) {
				// Removing the current block and stepping back puts the iterator on previous,
				// which is then replaced by the merged block. next() moves past it again, and the
				// merged block becomes previous so that chains keep merging.
				iter.remove();
				Block prev = iter.previous();
				assert prev.equals(previous);
				previous.append(block);
				iter.set(previous);
				iter.next();
				result--;
				block = previous;
			}
			previous = block;
		}
		return result;
	}

	/**
	 * Computes statistics on the caller's block, then works on a copy, cutting it into chunks of
	 * at most maxBlockSize samples with statistics computed from data at the running offset.
	 * Example: length 2500 with a limit of 1000 gives chunks of 1000, 1000 and 500, read at
	 * offset, offset+1000 and offset+2000.
	 */
	public synchronized List<Block> splitAndPrepare(Block block, float[] data, int offset, int length) {
		block.computeCommonStatistics(data, offset);
		block = block.copy();

		List<Block> result = new ArrayList<Block>();

		while (block.getLength() > maxBlockSize) {
			Block head = block;
			Block tail = block.clone();
			long splitPos = block.getSrcPos() + maxBlockSize;
			head.shrinkRight(splitPos);
			tail.shrinkLeft(splitPos);

			head.computeCommonStatistics(data, offset);

			result.add(head);
			offset += head.getLength();
			block = tail;
		}

		block.computeCommonStatistics(data, offset);
		result.add(block);

		return result;
	}

	/**
	 * Applies the inverse of the operation: a write restores the old data, an insert is deleted,
	 * and a delete re-inserts the old blocks. Blocks displaced by the undo are discarded.
	 */
	public synchronized void undo(Operation operation) {
		assert operation.isCoherent();

		if (operation.getType().equals(OperationType.WRITE)) {
			List<Block> oldBlocks = new ArrayList<Block>();
			write(operation.getPos(), operation.getLength(), operation.getOldData(), oldBlocks);
		} else if (operation.getType().equals(OperationType.INSERT)) {
			List<Block> oldBlocks = new ArrayList<Block>();
			delete(operation.getPos(), operation.getLength(), oldBlocks);
		} else if (operation.getType().equals(OperationType.DELETE)) {
			insert(operation.getPos(), operation.getLength(), operation.getOldData());
		}
	}

	/**
	 * Replays the operation forward with its new data. Blocks displaced by a redo are discarded.
	 */
	public synchronized void redo(Operation operation) {
		assert operation.isCoherent();

		if (operation.getType().equals(OperationType.WRITE)) {
			List<Block> oldBlocks = new ArrayList<Block>();
			write(operation.getPos(), operation.getLength(), operation.getNewData(), oldBlocks);
		} else if (operation.getType().equals(OperationType.INSERT)) {
			insert(operation.getPos(), operation.getLength(), operation.getNewData());
		} else if (operation.getType().equals(OperationType.DELETE)) {
			List<Block> oldBlocks = new ArrayList<Block>();
			delete(operation.getPos(), operation.getLength(), oldBlocks);
		}
	}

	// Statistics and Extremum

	public synchronized long getExtremumSample(long startPos, long stopPos, IUndoRedoFloatFile urFile, ISimpleFloatFile historyFile, IExtremum extremum)
			throws IOException {

		if (startPos < 0 || stopPos > getLength() || startPos >= stopPos) {
			throw new IllegalArgumentException();
		}

		long coverage = stopPos - startPos;
		// The starting node is chosen from the start position and a granularity of about a fifth
		// of the range. Example: a range of 1000 samples gives 201.
		ISkipNode<Block> extremumNode = blocks.positionToNode(startPos, coverage / 5 + 1);
		while (true) {
			extremum.reset(historyFile);
			ISkipNode<Block> node = extremumNode;

			// Skips nodes that begin before startPos unless they already reach stopPos.
			while (node.getSrcPos() < startPos && node.getSrcPos() + node.getCoverage() < stopPos && node.getNext() != null) {
				node = node.getNext();
			}

			// The first node is always evaluated. The scan stops before the first node that would
			// extend past stopPos.
			while (true) {
				blocks.ensureAggregate(node);
				boolean update = extremum.update(node.getItem());
				if (update) {
					extremumNode = node;
				}
				node = node.getNext();
				if (node == null || node.getSrcPos() + node.getCoverage() > stopPos) {
					break;
				}
			}

			if (extremumNode.getLevel() < 0) {
				//reached a base level node: just read this part from disk, and get the max sample
				Block block = extremumNode.getItem();
				float data[] = new float[(int) block.getLength()];
				urFile.read(block.getSrcPos(), data, 0, data.length);

				int startOffset = Math.max(0, (int) (startPos - block.getSrcPos()));
				// Clips the scan to the requested range. Example: a block at src 1000 of length
				// 500 with startPos 1100 and stopPos 1300 scans offsets 100 to 299, and the result
				// is 1000 plus the best offset.
				int stopOffset = Math.min(data.length, (int) (data.length + stopPos - block.getSrcPos() - block.getLength()));
				int maxOffset = startOffset;

				extremum.reset(historyFile);
				for (int i = startOffset; i < stopOffset; i++) {
					boolean update = extremum.update(data[i]);
					if (update) {
						maxOffset = i;
					}
				}

				return block.getSrcPos() + maxOffset;
			} else {
				// the first best node does not contain just the base nodes with extremum sample: select its best child for next iteration
				startPos = Math.max(startPos, extremumNode.getSrcPos());
				stopPos = Math.min(stopPos, extremumNode.getSrcPos() + extremumNode.getCoverage());
				extremumNode = extremumNode.getDown();
			}
		}
	}

	/**
	 * Short ranges, under one block length, are computed from samples. Longer ones use aggregated
	 * node statistics.
	 */
	public synchronized AudioStatistics getStatistics(IUndoRedoFloatFile urFile, ISimpleFloatFile historyFile, long pos, long length)
			throws IOException {
		if (pos + length > size) {
			throw new IllegalArgumentException("Cannot get statistics past end of file");
		}
		if (length >= minSizeForBlockStats) {
			return getStatisticsByBlock(historyFile, pos, length);
		} else {
			return getStatisticsBySamples(urFile, historyFile, pos, length);
		}
	}

	private AudioStatistics getStatisticsBySamples(IUndoRedoFloatFile urFile, ISimpleFloatFile historyFile, long pos, long length)
			throws IOException {

		AudioStatistics result = new AudioStatistics();
		AudioStatistics rangeStats = new AudioStatistics();

		int blockIndex;
		// Resumes at the stored block when this call starts where the previous one stopped, as in
		// sequential scans.
		if (pos == lastStatisticsPosition) {
			blockIndex = lastStatisticsBlockIndex;
		} else {
			blockIndex = indexOfBlock(pos);
		}

		long remaining = length;
		while (remaining > 0 && blockIndex >= 0 && blockIndex < blocks.size()) {
			Block block = blocks.get(blockIndex);
			int blockOffset = (int) (pos - block.getSrcPos());
			long blockAvail = block.getLength() - blockOffset;
			int amount = (int) Math.min(remaining, blockAvail);

			// Fully covered blocks use their stored statistics. Partly covered blocks are computed
			// from urFile samples. Each result is weighted by its sample count, and the total is
			// normalized by length at the end.
			if (blockOffset == 0 && amount == block.getLength()) {
				AudioStatistics blockStats = block.getStatistics(historyFile);
				result.accumulate(blockStats, amount);
			} else {
				rangeStats.compute(urFile, block.getSrcPos() + blockOffset, amount);
				result.accumulate(rangeStats, amount);
			}

			pos += amount;
			remaining -= amount;

			// The index advances only once a block is used up, so a request ending mid-block
			// resumes in the same block next time.
			if (amount >= blockAvail) {
				blockIndex++;
			}
		}

		result.normalize(length);

		lastStatisticsPosition = pos;
		lastStatisticsBlockIndex = blockIndex;

		return result;
	}

	private AudioStatistics getStatisticsByBlock(ISimpleFloatFile historyFile, long pos, long length) throws IOException {
		AudioStatistics result = new AudioStatistics();
		ISkipNode<Block> node;
		// Resumes from the last end node when pos matches and the length differs by under 1%.
		// Example: after 10000 samples, a request for 10050 differs by 50/10050, about 0.005, so
		// it resumes.
		if (pos == lastAggrPosition && (double) Math.abs(length - lastAggrsLength) / (double) length < 0.01) {
			// continue from the node where the previous, similar request ended
			node = lastAggrNode;
		} else {
			node = blocks.positionToNode(pos, length);
		}

		List<Block> rangeBlocks = new ArrayList<Block>();
		List<Integer> amounts = new ArrayList<Integer>();
		BitSet fullBlockIndexes = new BitSet();

		long remaining = length;
		int index = 0;
		while (remaining > 0 && node != null) {
			blocks.ensureAggregate(node);
			Block block = node.getAggregate();
			int blockOffset = (int) (pos - block.getSrcPos());
			long blockAvail = block.getLength() - blockOffset;
			int amount = (int) Math.min(remaining, blockAvail);

			// Aggregates that contribute more than half their length are marked as full. Example:
			// 600 of 1000 is full, but 300 of 1000 is not.
			if (amount > block.getLength() / 2) {
				fullBlockIndexes.set(index);
			}

			pos += amount;
			remaining -= amount;

			rangeBlocks.add(block);
			amounts.add(amount);
			index++;

			if (amount >= blockAvail) {
				node = node.getNext();
			}
		}
		assert (index == rangeBlocks.size());

		// When no aggregate is marked full, every collected aggregate is treated as full instead.
		if (fullBlockIndexes.isEmpty()) {
			// no block got to contribute more than half of its length
			assert (rangeBlocks.size() <= 2);
			fullBlockIndexes.set(0, index);
		}

		// accumulate
		remaining = length;
		for (index = 0; index < rangeBlocks.size(); index++) {
			Block block = rangeBlocks.get(index);
			int amount = amounts.get(index);

			// Full aggregates go through accumulate, the others through accumulateAvg. Both are
			// weighted by the samples taken.
			if (fullBlockIndexes.get(index)) {
				result.accumulate(block.getStatistics(historyFile), amount);
			} else {
				result.accumulateAvg(block.getStatistics(historyFile), amount);
			}
		}

		result.normalize(length);

		assert (!result.isUndefined());

		lastAggrPosition = pos;
		lastAggrsLength = length;
		lastAggrNode = node;

		return result;
	}


	// --- lifecycle --------------------------------------------------------

	public synchronized void flush() {
		// Passes the flush to the disk context that backs the skip list's nodes.
		context.flush();
	}

	/**
	 * Disposes the skip list when it supports IDisposable, or else clears it.
	 */
	public synchronized void dispose() {
		if (blocks instanceof IDisposable) {
			// call the efficient custom clear:
			((IDisposable) blocks).dispose();
		} else {
			// on skip list without disk backend:
			blocks.clear();
		}
	}

	// --- toString ---------------------------------------------------------

	@Override
	public String toString() {
		StringBuilder result = new StringBuilder();
		result.append("FileBlockList{size=").append(size);
		result.append(",blocks=").append(blocks.size());
		result.append(",minSkipListFactor=").append(minSkipListFactor);
		result.append(",maxBlockSize=").append(maxBlockSize);
		result.append("}");
		return result.toString();
	}
}
