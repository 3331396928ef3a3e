/*
 * Wraps another IUndoRedoFloatFile and buffers reads, overwrites, inserts and deletes in
 * cacheSize-sample buffers, handing them to target in larger batches. A read translates the
 * caller's position past the pending delete and insert into target coordinates. Every other
 * operation flushes what it depends on first. Flushing applies the pending delete, then the
 * pending insert, then buffered writes, and shifts or crops the read cache to match target. The
 * block list keeps write and delete chunks within block ends and guides read-ahead across blocks
 * stored back to back.
 */
package ch.tachyon.sonics.data.memory.undoredo;

import ch.tachyon.sonics.data.CacheSizes;
import ch.tachyon.sonics.data.stats.AudioStatistics;
import ch.tachyon.sonics.data.stats.IExtremum;
import ch.tachyon.tunnel.utils.Debug;

import java.io.IOException;

import org.welrano.common.utils.IProgressMonitor;

public class BlockBufferedUndoRedoFloatFile implements IUndoRedoFloatFile {

	/**
	 * Sample count taken from CacheSizes, from which the buffer size is derived.
	 */
	private static final int DEFAULT_CACHE_SIZE = CacheSizes.getSampleCacheSize();

	/**
	 * Buffer of amount samples starting at pos; while valid is false its contents are ignored.
	 */
	static class Cache {
		public float[] data;
		public long pos;
		public int amount;
		public boolean valid = false;

		public Cache(int size) {
			data = new float[size];
		}

		/**
		 * Reuses the array when the size matches, so only the first use after cleanup allocates.
		 */
		public void init(int size) {
			if (data == null || data.length != size)
				data = new float[size];
			amount = 0;
			valid = true;
		}

		public void cleanup() {
			data = null;
		}

		public String toString() {
			return new StringBuilder().append("Cache ").append(pos).append(":")
					.append(amount).toString();
		}
	}

	/**
	 * A pending delete needs only a position and a count; amount 0 means nothing is pending.
	 */
	static class DeleteCache {
		public long pos;
		public int amount;

		public String toString() {
			return new StringBuilder().append("Cache ").append(pos).append(":")
					.append(amount).toString();
		}

	}

	private final IUndoRedoFloatFile target;
	private final FileBlockList blocks;

	private final int blockSize;
	private final int cacheSize;

	private final Cache readCache;
	private final Cache writeCache;
	private final Cache insertCache;
	private final DeleteCache deleteCache;

	public BlockBufferedUndoRedoFloatFile(IUndoRedoFloatFile target,
			FileBlockList blocks) {
		this.target = target;
		this.blocks = blocks;
		blockSize = blocks.getMaxBlockSize();
		// Makes the buffer a whole number of blocks, at least two: a default of 10000 with
		// blockSize 4096 gives 2 blocks, 8192 samples.
		int maxNbBlocks = Math.max(2, DEFAULT_CACHE_SIZE / blockSize);
		cacheSize = blockSize * maxNbBlocks;

		readCache = new Cache(cacheSize);
		writeCache = new Cache(cacheSize);
		insertCache = new Cache(cacheSize);
		deleteCache = new DeleteCache();
	}

	public BlockBufferedUndoRedoFloatFile(UndoRedoFloatFile target) {
		this(target, target.getBlockList());
	}

	/**
	 * Only marks the cache invalid; the array stays for reuse.
	 */
	private void flushReadCache() {
		readCache.valid = false;
	}

	/**
	 * The read cache is invalidated because it may hold old samples of the range just written.
	 */
	private void flushWriteCache() throws IOException {
		if (writeCache.valid) {
			target.write(writeCache.pos, writeCache.data, 0, writeCache.amount);
			flushReadCache();
		}
		writeCache.valid = false;
	}

	/**
	 * Flushes only when a pending delete or insert starts before beforePos; writes that end at or
	 * before them leave them buffered.
	 */
	private void flushDeleteInsertCache(long beforePos) throws IOException {
		if ((deleteCache.amount > 0 && deleteCache.pos < beforePos)
				|| (insertCache.valid && insertCache.pos < beforePos))
			flushDeleteInsertCache();
	}

	private void flushDeleteInsertCache() throws IOException {
		flushDeleteCache0();
		flushInsertCache0();
	}

	/**
	 * After the insert reaches target, the read cache is remapped. If it starts at or after the
	 * insert point it shifts by the inserted count. If it straddles the point, the head is
	 * dropped: cache 100 plus 50, inserting 10 at 120, keeps 30 samples now at 130.
	 */
	private void flushInsertCache0() throws IOException {
		if (insertCache.valid) {
			target.insert(insertCache.pos, insertCache.data, 0,
					insertCache.amount);
			if (readCache.valid) {
				if (readCache.pos >= insertCache.pos) {
					readCache.pos += insertCache.amount;
				} else if (readCache.pos + readCache.amount > insertCache.pos) {
					int cropLeft = (int) (insertCache.pos - readCache.pos);
					readCache.pos += cropLeft;
					readCache.amount -= cropLeft;
					if (readCache.amount > 0) {
						System.arraycopy(readCache.data, cropLeft,
								readCache.data, 0, readCache.amount);
						readCache.pos += insertCache.amount;
					} else {
						readCache.valid = false;
					}
				}
			}
			insertCache.valid = false;
			insertCache.amount = 0;
		}
	}

	/**
	 * Remaps the read cache after the delete: a cache past the deleted range shifts down, an
	 * overlapping one loses everything up to the range end. Cache 100 plus 50, deleting 20 at 90,
	 * keeps 40 samples now at 90.
	 */
	private void flushDeleteCache0() throws IOException {
		if (deleteCache.amount > 0) {
			target.delete(deleteCache.pos, deleteCache.amount);
			if (readCache.valid) {
				if (readCache.pos >= deleteCache.pos + deleteCache.amount) {
					readCache.pos -= deleteCache.amount;
				} else if (readCache.pos + readCache.amount > deleteCache.pos) {
					int cropLeft = (int) (deleteCache.pos + deleteCache.amount - readCache.pos);
					readCache.pos = deleteCache.pos;
					readCache.amount -= cropLeft;
					if (readCache.amount > 0) {
						System.arraycopy(readCache.data, cropLeft,
								readCache.data, 0, readCache.amount);
					} else {
						readCache.valid = false;
					}
				}
			}
			deleteCache.amount = 0;
		}
	}

	/**
	 * Pending deletes and inserts reach target before the buffered write.
	 */
	private void flushAllWriteCaches() throws IOException {
		flushDeleteInsertCache();
		flushWriteCache();
	}

	private void flushAllCaches() throws IOException {
		flushAllWriteCaches();
		flushReadCache();
	}

	/**
	 * Frees the three sample buffers; the delete cache holds no array.
	 */
	private void cleanupAllCaches() {
		insertCache.cleanup();
		writeCache.cleanup();
		readCache.cleanup();
	}

	@Override
	public synchronized int read(long pos, float[] where, int offset, int length)
			throws IOException {

		// Only a write buffer that overlaps the requested range is flushed, so the read sees it
		// while other writes stay buffered.
		if (writeCache.valid && pos < writeCache.pos + writeCache.amount && pos + length > writeCache.pos)
			flushWriteCache();

		// adjust delete and insert cache
		long targetPos = pos;
		// A pending delete at or before pos means the wanted samples still sit further on in
		// target: deleting 10 at 100 maps read position 150 to 160. A read that starts before the
		// delete and reaches into it is rejected.
		if (deleteCache.amount > 0) {
			if (deleteCache.pos <= targetPos)
				targetPos += deleteCache.amount;
			else if (targetPos + length > deleteCache.pos)
				throw new IllegalArgumentException("read-after-delete detected");
		}
		// A pending insert at or before pos is not yet in target, so the position moves back:
		// inserting 10 at 100 maps 150 to 140. Position 105 maps to 95, inside the inserted data,
		// which is rejected.
		if (insertCache.valid) {
			if (insertCache.pos <= targetPos) {
				targetPos -= insertCache.amount;
				if (targetPos < insertCache.pos)
					throw new IllegalArgumentException(
							"read-after-insert detected");
			}
		}

		// read directly from target
		if (length > cacheSize / 2) {
			return target.read(targetPos, where, offset, length);
		}

		// read from cache, possibly with read ahead
		int remaining = length;
		// Clamps to target's end; a start at or past the end reads nothing and returns 0.
		if (targetPos + length > target.getLength())
			remaining = (int) (target.getLength() - targetPos);
		int result = 0;
		while (remaining > 0) {
			int amount;
			if (!readCache.valid || targetPos < readCache.pos
					|| targetPos >= readCache.pos + readCache.amount) {
				// empty or outside cache, refill, with read ahead
				readCache.init(cacheSize);
				readCache.pos = targetPos;
				readCache.amount = 0;

				int blockIndex = blocks.indexOfBlock(targetPos);
				Block next = blocks.getBlock(blockIndex);
				int blockOffset = (int) (targetPos - next.getSrcPos());
				Block block;
				int readable = 0;
				// Read-ahead adds the rest of each block while the next block's dstPos continues
				// the previous one, stopping before cacheSize is exceeded. With 8192 samples,
				// blocks of 4096 and a start 1000 into the first block, it reads 3096 plus 4096.
				do {
					block = next;
					int toBlockEnd = (int) (block.getLength() - blockOffset);
					if (readable + toBlockEnd > cacheSize)
						break;
					readable += toBlockEnd;
					blockIndex++;
					next = blocks.getBlock(blockIndex);
					blockOffset = 0;
				} while (next != null
						&& block.getDstPos() + block.getLength() == next
								.getDstPos());

				// read and copy
				readCache.amount = target.read(targetPos, readCache.data, 0,
						readable);
				assert (targetPos >= readCache.pos && targetPos < readCache.pos
						+ readCache.amount);
				amount = Math.min(remaining,
						(int) (readCache.pos + readCache.amount - targetPos));
				System.arraycopy(readCache.data, (int) (targetPos - readCache.pos),
						where, offset, amount);
			} else {
				// cache hit
				amount = Math.min(remaining,
						(int) (readCache.pos + readCache.amount - targetPos));
				System.arraycopy(readCache.data, (int) (targetPos - readCache.pos),
						where, offset, amount);
			}

			// plan next
			result += amount;
			remaining -= amount;

			// seek caller
			pos += amount;

			// seek next
			targetPos += amount;
			offset += amount;
		}
		return result;
	}

	@Override
	public synchronized int delete(long pos, int count) throws IOException {
		long unadjustedPos = pos;
		flushWriteCache();

		if (insertCache.valid) {
			if (insertCache.pos < pos)
				pos -= insertCache.amount;
			if (insertCache.pos < pos) {
				flushDeleteInsertCache();
				pos = unadjustedPos; // try again new
			}
		}

		count = (int) Math.min(count, target.getLength() - pos);

		// Deletes coalesce only when repeated at one position: delete(100,10) then delete(100,5)
		// leaves 15 pending at 100.
		if (deleteCache.amount > 0 && pos != deleteCache.pos
				) {
			// position changed, flush cache
			flushDeleteInsertCache();
			pos = unadjustedPos; // try again new
		}
		int remaining = count;
		while (remaining > 0) {

			deleteCache.pos = pos;

			int amount = remaining;

			// limit amount to current block end
			long aheadPos = pos + deleteCache.amount;
			Block block = blocks.blockFor(aheadPos);
			int toBlockEnd = (int) (block.getLength() - (aheadPos - block
					.getSrcPos()));
			amount = Math.min(amount, toBlockEnd);

			assert amount > 0;

			boolean endsAtBlockBoundary = amount == toBlockEnd;
			deleteCache.amount += amount;
			remaining -= amount;

			// Flushes only on a block boundary once a full buffer is pending, so batches end at
			// block ends.
			if ((endsAtBlockBoundary && deleteCache.amount >= cacheSize)) {
				// flush deletes and try same pos again
				flushDeleteInsertCache();
				pos = unadjustedPos; // try again new
			}
		}

		return count;
	}

	@Override
	public synchronized void insert(long pos, float[] data, int offset,
			int length) throws IOException {
		flushWriteCache();

		// Inserts coalesce only when each continues right after the pending data: 10 at 100, then
		// data at 110, gives 20 pending at 100.
		if (insertCache.valid && insertCache.pos + insertCache.amount != pos) {
			// position changed, flush cache
			flushDeleteInsertCache();
		}

		int remaining = length;
		while (remaining > 0) {
			if (!insertCache.valid) {
				insertCache.init(cacheSize);
				insertCache.pos = pos;
				insertCache.amount = 0;
			}

			int amount = Math.min(remaining, cacheSize - insertCache.amount);
			System.arraycopy(data, offset, insertCache.data, insertCache.amount,
					amount);
			pos += amount;
			offset += amount;
			remaining -= amount;
			insertCache.amount += amount;

			// A full buffer is sent at once; the next pass starts a fresh one at the advanced pos.
			if ((insertCache.amount >= cacheSize)) {
				flushDeleteInsertCache();
			}
		}
	}

	@Override
	public synchronized void write(long pos, float[] data, int offset,
			int length) throws IOException {
		// apply pending deletes and inserts before the written range
		flushDeleteInsertCache(pos + length);

		int remaining = length;
		while (remaining > 0) {

			// cache outside or nearly full -> flush
			if (writeCache.valid
					&& (pos < writeCache.pos
							|| pos != writeCache.pos + writeCache.amount || (cacheSize
							- writeCache.amount < blockSize))) {
				flushWriteCache();
			}

			// cache invalid, reinit
			if (!writeCache.valid) {
				writeCache.init(cacheSize);
				writeCache.pos = pos;
				writeCache.amount = 0;
			}

			int amount = Math.min(remaining, cacheSize - writeCache.amount);

			// limit amount to current block end
			Block block = null;
			// Within target, a chunk never crosses a block end: writing 200 at 4000 into block
			// [0,4096) takes 96, then the rest. Writes past the end are not split by blocks.
			if (pos < target.getLength()) {
				block = blocks.blockFor(pos);
				amount = Math.min(amount,
						(int) (block.getLength() - (pos - block.getSrcPos())));
			}

			assert amount > 0;
			System.arraycopy(data, offset, writeCache.data, writeCache.amount,
					amount);
			pos += amount;
			offset += amount;
			remaining -= amount;
			writeCache.amount += amount;

			if ((writeCache.amount >= cacheSize)) {
				flushWriteCache();
			}
		}
	}

	@Override
	public synchronized long getLength() {
		// Length as the caller sees it, including pending deletes and inserts and a write buffer
		// that extends past the end.
		long result = target.getLength();
		if (deleteCache.amount > 0)
			result -= deleteCache.amount;
		if (insertCache.valid)
			result += insertCache.amount;
		if (writeCache.valid) {
			result = Math.max(result, writeCache.pos + writeCache.amount);
		}
		return result;
	}

	@Override
	public synchronized void flush() throws IOException {
		// Buffers are freed after flushing; later operations reallocate them through init.
		flushAllCaches();
		cleanupAllCaches();
		target.flush();
	}

	@Override
	public synchronized void dispose() {
		// I/O errors while flushing are logged and target is disposed anyway.
		try {
			flushAllWriteCaches();
			cleanupAllCaches();
		} catch (IOException ex) {
			Debug.error(ex);
		}
		target.dispose();
	}

	@Override
	public synchronized void commit() throws IOException {
		// Operations that change target content, such as commit, rollback, undo and redo, drop the
		// read cache as well; the queries below flush only pending writes.
		flushAllCaches();
		target.commit();
	}

	@Override
	public synchronized void rollback(IProgressMonitor progress,
			LongRange range) throws IOException {
		flushAllCaches();
		target.rollback(progress, range);
	}

	@Override
	public synchronized boolean canUndo() throws IOException {
		flushAllWriteCaches();
		return target.canUndo();
	}

	@Override
	public synchronized boolean canRedo() throws IOException {
		flushAllWriteCaches();
		return target.canRedo();
	}

	@Override
	public synchronized void undo(IProgressMonitor progress,
			LongRange range) throws IOException {
		flushAllCaches();
		target.undo(progress, range);
	}

	@Override
	public synchronized void redo(IProgressMonitor progress,
			LongRange range) throws IOException {
		flushAllCaches();
		target.redo(progress, range);
	}

	@Override
	public synchronized void savePoint() throws IOException {
		flushAllWriteCaches();
		target.savePoint();
	}

	@Override
	public synchronized void baseUndoRedoPoint() throws IOException {
		flushAllWriteCaches();
		target.baseUndoRedoPoint();
	}

	@Override
	public synchronized boolean isModified() throws IOException {
		flushAllWriteCaches();
		return target.isModified();
	}

	@Override
	public synchronized AudioStatistics getStatistics(IUndoRedoFloatFile urFile,
			long pos, long length) throws IOException {
		flushAllWriteCaches();
		return target.getStatistics(urFile, pos, length);
	}

	@Override
	public synchronized long getExtremumSample(long startPos, long stopPos,
			IUndoRedoFloatFile urFile, IExtremum extremum) throws IOException {
		flushAllWriteCaches();
		return target.getExtremumSample(startPos, stopPos, urFile, extremum);
	}

	@Override
	public synchronized String toString() {
		try {
			// Flushes pending operations as a side effect, so the text reflects them.
			flushDeleteInsertCache();
			flushWriteCache();
		} catch (IOException ex) {
			Debug.error(ex);
		}
		return target.toString();
	}

}
