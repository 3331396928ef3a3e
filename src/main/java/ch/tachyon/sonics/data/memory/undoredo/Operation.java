package ch.tachyon.sonics.data.memory.undoredo;

import ch.tachyon.sonics.data.memory.raw.IBlockSerializable;
import ch.tachyon.sonics.data.memory.raw.ISharedContext;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.List;

/**
 * DO NOT MODIFY OR RESORT THE FIELDS OF THIS CLASS. New fields must
 * be added at the end of the serialization
 */
public class Operation implements IBlockSerializable<Operation>, ISharedContext<Operation> {
	private OperationType type;
	private long pos;
	private int length;
	private int oldDataIndex;
	private int oldDataCount;
	private int newDataIndex;
	private int newDataCount;
	private int undoRedoIndex;
	private List<Block> oldData;
	private List<Block> newData;
	private List<Block> blockPool;

	/**
	 * No-argument form that OperationStack passes to DiskList as the element instance. Its
	 * deserialize builds each stored entry, so the type starts as WRITE until the stream
	 * overwrites it.
	 */
	Operation() {
		this.type = OperationType.WRITE;
	}
	
	/**
	 * Create an instance
	 * @param type operation type
	 * @param pos absolute position for the operation (e.g. insertion point)
	 * @param length maximum length for the operation
	 * @param oldData blocks replaced or removed by the operation, or null
	 * @param newData blocks written or inserted by the operation, or null
	 * @param undoRedoIndex undo-redo index of the transaction the operation belongs to
	 */
	public Operation(OperationType type, long pos, int length,
			List<Block> oldData, List<Block> newData, int undoRedoIndex) {
		this.type = type;
		this.pos = pos;
		this.length = length;
		this.oldData = oldData;
		this.newData = newData;
		this.undoRedoIndex = undoRedoIndex;
		assert(isCoherent());
	}
	
	/**
	 * Appends the old blocks, then the new blocks, to the end of the shared pool and keeps only
	 * their index and count. The lists are dropped afterwards, so the getters read from the pool.
	 * A null list leaves its count at 0, and its getter then returns null.
	 */
	void beforeAdd(List<Block> blockPool) {
		if (oldData != null) {
			this.oldDataIndex = blockPool.size();
			blockPool.addAll(oldData);
			this.oldDataCount = oldData.size();
		}
		if (newData != null) {
			this.newDataIndex = blockPool.size();
			blockPool.addAll(newData);
			this.newDataCount = newData.size();
		}
		this.blockPool = blockPool;
		this.oldData = null;
		this.newData = null;
	}
	
	/**
	 * Removes the new blocks, then the old blocks, each from the highest index down, so earlier
	 * indexes stay valid. Example: old at 10..11 and new at 12..14 removes 14, 13, 12, 11, 10.
	 * This assumes the blocks sit at the pool's tail, so operations must be removed in reverse
	 * order of adding.
	 */
	void afterRemove(List<Block> blockPool) {
		if (newDataCount > 0) {
			for (int i = newDataCount - 1; i >=  0; --i) {
				blockPool.remove(newDataIndex + i);
			}
		}
		if (oldDataCount > 0) {
			for (int i = oldDataCount - 1; i >= 0; --i) {
				blockPool.remove(oldDataIndex + i);
			}
		}
		this.blockPool = null;
	}
	
	/**
	 * Every non-empty block list must add up to exactly length. The sum is a long so it cannot
	 * overflow int. This is checked only through assert.
	 */
	boolean isCoherent() {
		long length = 0;
		if ((oldData != null) && (oldData.size() > 0)) {
			for (int i = 0; i < oldData.size(); ++i) {
				Block block = oldData.get(i);
				length += block.getLength();				
			}
			if (length != this.length) {
				return false;
			}
		}
		length = 0;
		if ((newData != null) && (newData.size() > 0)) {
			for (int i = 0; i < newData.size(); ++i) {
				Block block = newData.get(i);
				length += block.getLength();				
			}
			if (length != this.length) {
				return false;
			}
		}
		return true;
	}
	
	/**
	 * @return the type
	 */
	public OperationType getType() {
		return type;
	}
	
	/**
	 * @return the pos
	 */
	public long getPos() {
		return pos;
	}
	
	/**
	 * @return the length
	 */
	public int getLength() {
		return length;
	}
	
	/**
	 * Get list of old data blocks. Returns null if
	 * there is no old data
	 * 
	 * @return the oldData
	 */
	public List<Block> getOldData() {
		// Needs blockPool, set by beforeAdd or setContext. The view is unmodifiable but follows
		// later changes to the pool.
		if (oldDataCount == 0) {
			return null;
		}
		return Collections.unmodifiableList(
			blockPool.subList(oldDataIndex, oldDataIndex + oldDataCount)
		);
	}
	
	/**
	 * Get list of new data blocks. Returns null if
	 * there is no new data
	 * 
	 * @return the newData
	 */
	public List<Block> getNewData() {
		if (newDataCount == 0) {
			return null;
		}
		return Collections.unmodifiableList(
			blockPool.subList(newDataIndex, newDataIndex + newDataCount)
		);
	}
	
	/**
	 * @return the undo-redo index
	 */
	public int getUndoRedoIndex() {
		return undoRedoIndex;
	}	
	
	/* (non-Javadoc)
	 * @see ch.tachyon.sonics.data.memory.raw.IBlockSerializable#serialize(java.io.DataOutputStream)
	 */
	@Override
	public void serialize(DataOutputStream target) throws IOException {
		// Field order must match deserialize. The type is stored by ordinal, so reordering
		// OperationType breaks stored operations. Blocks are not written, only their pool indexes.
		target.writeInt(type.ordinal());
		target.writeLong(pos);
		target.writeInt(length);
		target.writeInt(oldDataIndex);
		target.writeInt(oldDataCount);
		target.writeInt(newDataIndex);
		target.writeInt(newDataCount);
		target.writeInt(undoRedoIndex);
	}
	
	/* (non-Javadoc)
	 * @see ch.tachyon.sonics.data.memory.raw.IBlockSerializable#deserialize(java.io.DataInputStream)
	 */
	@Override
	public Operation deserialize(DataInputStream source) throws IOException {
		// The result has no block pool until setContext is called.
		Operation result = new Operation();
		result.type = OperationType.values()[source.readInt()];
		result.pos = source.readLong();
		result.length = source.readInt();
		result.oldDataIndex = source.readInt();
		result.oldDataCount = source.readInt();
		result.newDataIndex = source.readInt();
		result.newDataCount = source.readInt();
		result.undoRedoIndex = source.readInt();
		return result;
	}

	@Override
	public void setContext(Object context) {
		// The context must be the List<Block> whose indexes were recorded in beforeAdd.
		this.blockPool = (List<Block>)context;
	}
	
	@Override
	public String toString() {
		StringBuilder result = new StringBuilder();
		result.append(type);
		result.append("@");
		result.append(pos);
		result.append(":");
		result.append(length);
		
		return result.toString();
	}
}
