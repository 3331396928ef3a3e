/*
 * A skip-list node whose links to its neighbours and to the node below are stored as file
 * addresses and resolved through the context's loadNode on each access. A getter that follows a
 * link also sets the reached node's source position from this node's position and coverage, so
 * positions are derived during traversal instead of stored. Each setter of width, element count,
 * coverage, links, item or aggregate marks the node dirty, which registers it in the context cache
 * for a later write-back. Serialization writes the counters, link addresses and an optional item;
 * the node's own address and source position are not written.
 */
package ch.tachyon.sonics.data.memory.raw;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import org.welrano.common.struct.skiplist.IHasCoverage;
import org.welrano.common.struct.skiplist.ISkipNode;

public class DiskSkipNode<E extends IBlockSerializable<E>> implements ISkipNode<E>, IBlockSerializable<DiskSkipNode<E>>, Cloneable {

	private final DiskSkipListContext<E> context;
	/**
	 * -1 until a slot is allocated; setAddress fixes it once.
	 */
	private long address = -1;
	private final int level;
	private int width;
	private int nbElements;
	private long coverage;
	/**
	 * Position recomputed while traversing; never serialized.
	 */
	private long srcPos = -1;
	/**
	 * Link addresses; -1 means no link.
	 */
	private long nextAddress = -1;
	private long prevAddress = -1;
	private long downAddress = -1;
	private E item;

	private boolean dirty = false;

	public DiskSkipNode(DiskSkipListContext<E> context, int level) {
		this.context = context;
		this.level = level;
	}

	/**
	 * Needs an allocated node; only the first change after a save puts the node into the cache,
	 * later changes skip the put.
	 */
	private void markDirty() {
		assert address >= 0;
		if (!dirty) {
			dirty = true;
			context.cache(this, context.keyOf(this));
		}
	}

	boolean isDirty() {
		return dirty;
	}

	void setSaved() {
		dirty = false;
	}

	@Override
	public int getLevel() {
		return level;
	}

	/**
	 * The address may be set once or set again to the same value; changing an assigned address
	 * throws, and dispose resets it to -1.
	 */
	public void setAddress(long address) {
		if (this.address >= 0 && this.address != address) {
			throw new IllegalStateException();
		}
		this.address = address;
	}

	public long getAddress() {
		return address;
	}

	@Override
	public int getWidth() {
		return width;
	}

	@Override
	public void setWidth(int width) {
		this.width = width;
		markDirty();
	}

	@Override
	public int getNbElements() {
		return nbElements;
	}

	@Override
	public void setNbElements(int nbElements) {
		this.nbElements = nbElements;
		markDirty();
	}

	@Override
	public long getCoverage() {
		return coverage;
	}

	@Override
	public void setCoverage(long coverage) {
		this.coverage = coverage;
		markDirty();
	}

	@Override
	public void setSrcPos(long value) {
		assert value >= 0;
		srcPos = value;
	}

	@Override
	public long getSrcPos() {
		return srcPos;
	}

	@Override
	public ISkipNode<E> getNext() {
		// The next node starts where this one ends; e.g. position 10 with coverage 4 gives next
		// position 14.
		ISkipNode<E> next = context.loadNode(nextAddress, level);
		if (next != null) {
			next.setSrcPos(srcPos + coverage);
		}
		return next;
	}

	@Override
	public void setNext(ISkipNode<E> next) {
		if (next == null) {
			nextAddress = -1;
		} else {
			nextAddress = ((DiskSkipNode<E>) next).getAddress();
			// Linking needs an allocated target, since only its address is stored.
			if (nextAddress < 0) {
				throw new IllegalArgumentException("Node has not been allocated yet");
			}
			next.setSrcPos(srcPos + coverage);
		}
		markDirty();
	}

	@Override
	public ISkipNode<E> getPrev() {
		// The previous node ends where this one starts; e.g. position 14 and previous coverage 4
		// give 10.
		ISkipNode<E> prev = context.loadNode(prevAddress, level);
		if (prev != null) {
			prev.setSrcPos(srcPos - prev.getCoverage());
		}
		return prev;
	}

	@Override
	public void setPrev(ISkipNode<E> prev) {
		if (prev == null) {
			prevAddress = -1;
		} else {
			prevAddress = ((DiskSkipNode<E>) prev).getAddress();
			if (prevAddress < 0) {
				throw new IllegalArgumentException("Node has not been allocated yet");
			}
			prev.setSrcPos(srcPos - prev.getCoverage());
		}
		markDirty();
	}

	@Override
	public ISkipNode<E> getDown() {
		ISkipNode<E> down = null;
		// The node below lives one level lower and starts at the same position; level -1 nodes
		// have no node below.
		if (level >= 0) {
			down = context.loadNode(downAddress, level - 1);
		}
		if (down != null) {
			down.setSrcPos(srcPos);
		}
		return down;
	}

	@Override
	public void setDown(ISkipNode<E> down) {
		if (down == null) {
			downAddress = -1;
		} else {
			downAddress = ((DiskSkipNode<E>) down).getAddress();
			if (downAddress < 0) {
				throw new IllegalArgumentException("Node has not been allocated yet");
			}
			down.setSrcPos(srcPos);
		}
		markDirty();
	}

	@Override
	public E getItem() {
		// Pushes the current position into items that track coverage.
		E result = item;
		if (result instanceof IHasCoverage) {
			((IHasCoverage) result).setSrcPos(srcPos);
		}
		return result;
	}

	@Override
	public void setItem(E item) {
		this.item = item;
		// Coverage comes from the item if it tracks coverage, else it is 1, which also covers a
		// null item.
		if (item instanceof IHasCoverage) {
			coverage = ((IHasCoverage) item).getCoverage();
			((IHasCoverage) item).setSrcPos(srcPos);
		} else {
			coverage = 1;
		}
		markDirty();
	}

	@Override
	public E getAggregate() {
		E result = item;
		if (result instanceof IHasCoverage) {
			((IHasCoverage) result).setSrcPos(srcPos);
		}
		return result;
	}

	@Override
	public void setAggregate(E item) {
		this.item = item;
		if (item instanceof IHasCoverage) {
			((IHasCoverage) item).setSrcPos(srcPos);
		}
		markDirty();
	}

	@Override
	public void dispose() {
		context.disposeNode(this);
		address = -1;
		dirty = false;
	}

	@Override
	public void serialize(DataOutputStream target) throws IOException {
		target.writeInt(level);
		target.writeInt(width);
		target.writeInt(nbElements);
		target.writeLong(coverage);
		target.writeLong(nextAddress);
		target.writeLong(prevAddress);
		target.writeLong(downAddress);
		if (item == null) {
			// A missing item still takes the item's room, written as the zero block.
			target.writeBoolean(false);
			context.appendNullItem(target);
		} else {
			target.writeBoolean(true);
			item.serialize(target);
		}
	}

	@Override
	public DiskSkipNode<E> deserialize(DataInputStream source) throws IOException {
		int level = source.readInt();
		DiskSkipNode<E> result = new DiskSkipNode<>(context, level);
		result.width = source.readInt();
		result.nbElements = source.readInt();
		result.coverage = source.readLong();
		result.nextAddress = source.readLong();
		result.prevAddress = source.readLong();
		result.downAddress = source.readLong();
		boolean hasItem = source.readBoolean();
		if (hasItem) {
			E item = context.getItemTemplate().deserialize(source);
			result.item = item;
		}
		return result;
	}

	@Override
	public DiskSkipNode<E> clone() {
		try {
			return (DiskSkipNode<E>) super.clone();
		} catch (CloneNotSupportedException ex) {
			throw new InternalError();
		}
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + (int) (address ^ (address >>> 32));
		result = prime * result + level;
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
		DiskSkipNode<?> other = (DiskSkipNode<?>) obj;
		if (address != other.address)
			return false;
		if (level != other.level)
			return false;
		return true;
	}

	@Override
	public String toString() {
		StringBuilder result = new StringBuilder();
		result.append(address);
		result.append("[");
		result.append("#elts=");
		result.append(nbElements);
		result.append(",width=");
		result.append(width);
		result.append(",coverage=");
		result.append(coverage);
		result.append(",next=");
		result.append(nextAddress);
		result.append(",prev=");
		result.append(prevAddress);
		result.append(",down=");
		result.append(downAddress);
		result.append("]: ");
		result.append(String.valueOf(item));
		return result.toString();
	}

}
