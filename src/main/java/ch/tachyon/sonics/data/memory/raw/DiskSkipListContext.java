/*
 * Keeps the nodes of a skip list in disk files, one DiskMemory per level, and hands them to the
 * skip list through SkipNodeManager. Nodes are identified by level and address; loadNode reads
 * through a cache of at most 500 entries, and dirty nodes are written back when evicted or on
 * flush. Head, first and last nodes are held only as addresses and resolved through loadNode on
 * each access. A node marks itself dirty on change, which puts it into the cache so the pending
 * write is kept until eviction or flush.
 */
package ch.tachyon.sonics.data.memory.raw;

import ch.tachyon.sonics.data.memory.BufferedByteFile;
import ch.tachyon.sonics.data.memory.ISimpleByteFile;
import ch.tachyon.sonics.data.memory.SimpleByteFile;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.welrano.common.struct.skiplist.ISkipNode;
import org.welrano.common.struct.skiplist.SkipNodeManager;
import org.welrano.common.utils.IDisposable;

public class DiskSkipListContext<E extends IBlockSerializable<E>> implements SkipNodeManager<E>, IDisposable {

	/**
	 * Largest cache size; the put that goes past it evicts one entry.
	 */
	private static final int CACHE_SIZE = 500;

	private final String filePrefix;
	private final E itemTemplate;
	/**
	 * Zero-filled block as long as the item template's size as DiskMemory measures it, written in
	 * place of a missing item so a node without an item takes the same room as one with an item.
	 */
	private final byte[] nullItem;
	/**
	 * Entry level+1 stores nodes of that level, so entry 0 holds the level -1 nodes used for first
	 * and last; entries are created on demand by memory().
	 */
	private final List<DiskMemory<DiskSkipNode<E>>> nodeMemories = new ArrayList<>();

	/**
	 * Entry i is the head of level i, stored as an address and loaded on each get with its source
	 * position reset to 0.
	 */
	private final List<ISkipNode<E>> headList = new AbstractList<ISkipNode<E>>() {

		private final List<Long> headAddresses = new ArrayList<>();

		@Override
		public ISkipNode<E> get(int index) {
			long address = headAddresses.get(index);
			ISkipNode<E> result = loadNode(address, index);
			if (result != null) {
				result.setSrcPos(0);
			}
			return result;
		}

		@Override
		public int size() {
			return headAddresses.size();
		}

		@Override
		public ISkipNode<E> set(int index, ISkipNode<E> element) {
			// Returns the previous head, loaded before its address is replaced; a null element
			// stores -1, which get then turns back into null because loadNode returns null for
			// negative addresses.
			ISkipNode<E> result = get(index);
			if (element != null) {
				headAddresses.set(index, ((DiskSkipNode<E>) element).getAddress());
			} else {
				headAddresses.set(index, -1L);
			}
			return result;
		}

		@Override
		public void add(int index, ISkipNode<E> element) {
			// The element must be a non-null DiskSkipNode, since its address is read through a
			// cast.
			headAddresses.add(index, ((DiskSkipNode<E>) element).getAddress());
		}

		@Override
		public ISkipNode<E> remove(int index) {
			// The node is loaded before its address is dropped so the caller still receives it.
			ISkipNode<E> result = get(index);
			headAddresses.remove(index);
			return result;
		}
	};

	/**
	 * Addresses of level -1 nodes; -1 means the list has no such node.
	 */
	private long firstAddress = -1;
	private long lastAddress = -1;

	/**
	 * Cache key: each level has its own file, so the same address can occur at several levels and
	 * only the pair is unique.
	 */
	static class AddressKey {
		public final int level;
		public final long address;

		public AddressKey(int level, long address) {
			this.level = level;
			this.address = address;
		}

		@Override
		public int hashCode() {
			// Folds both halves of the 64-bit address and mixes in the level.
			return (int) address ^ (int) (address >>> 32) ^ level;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj) {
				return true;
			}
			if (obj instanceof AddressKey) {
				AddressKey other = (AddressKey) obj;
				if (level != other.level || address != other.address) {
					return false;
				}
				return true;
			} else {
				return false;
			}
		}

		@Override
		public String toString() {
			return level + "@" + address;
		}

	}

	// LRU cache of loaded nodes; dirty nodes are written back when evicted
	private final Map<AddressKey, DiskSkipNode<E>> addressToNode = new LinkedHashMap<AddressKey, DiskSkipNode<E>>() {
		@Override
		protected boolean removeEldestEntry(Map.Entry<AddressKey, DiskSkipNode<E>> eldest) {
			// Called after each put; once size reaches 501 the eldest entry in insertion order
			// (the map is built without access order) is saved if dirty and then removed.
			boolean result = size() > CACHE_SIZE;
			if (result) {
				DiskSkipNode<E> oldestNode = eldest.getValue();
				if (oldestNode.isDirty()) {
					saveNode(oldestNode);
				}
			}
			return result;
		}
	};

	/**
	 * No file is created here; memory() creates them when a level is first used.
	 */
	public DiskSkipListContext(E itemTemplate, String filePrefix) {
		this.itemTemplate = itemTemplate;
		int itemSize = DiskMemory.getItemSize(itemTemplate);
		this.nullItem = new byte[itemSize];
		this.filePrefix = filePrefix;
	}

	private DiskMemory<DiskSkipNode<E>> memory(int level) {
		// Shift so level -1 maps to entry 0.
		int index = level + 1;
		// Creates every missing entry up to the index, each file named with the prefix, its entry
		// number and '-'; e.g. a first call for level 2 creates entries 0 to 3, with template
		// levels -1 to 2.
		while (nodeMemories.size() <= index) {
			try {
				ISimpleByteFile file = new SimpleByteFile(filePrefix + nodeMemories.size() + "-");
				file = new BufferedByteFile(file);
				DiskSkipNode<E> template = new DiskSkipNode<>(this, nodeMemories.size() - 1);
				DiskMemory<DiskSkipNode<E>> memory = new DiskMemory<>(file, template);
				nodeMemories.add(memory);
			} catch (IOException ex) {
				// IOException becomes the unchecked DiskMemoryException.
				throw new DiskMemoryException("Cannot create temporary file", ex);
			}
		}
		return nodeMemories.get(index);
	}

	/**
	 * Reserves a slot in the level's file and fixes the node's address; the node enters the cache
	 * only when a setter marks it dirty.
	 */
	public synchronized DiskSkipNode<E> newNode(int level) {
		DiskSkipNode<E> result = new DiskSkipNode<>(this, level);
		long address = memory(level).allocate(result);
		result.setAddress(address);
		return result;
	}

	@Override
	public List<ISkipNode<E>> headList() {
		return headList;
	}

	@Override
	public ISkipNode<E> getFirst() {
		if (firstAddress < 0) {
			return null;
		}
		// First and last nodes are stored at level -1.
		ISkipNode<E> node = loadNode(firstAddress, -1);
		node.setSrcPos(0);
		return node;
	}

	@Override
	public void setFirst(ISkipNode<E> node) {
		if (node == null) {
			firstAddress = -1;
		} else {
			firstAddress = ((DiskSkipNode<E>) node).getAddress();
		}
	}

	@Override
	public ISkipNode<E> getLast() {
		if (lastAddress < 0) {
			return null;
		}
		ISkipNode<E> node = loadNode(lastAddress, -1);
		return node;
	}

	@Override
	public void setLast(ISkipNode<E> node) {
		if (node == null) {
			lastAddress = -1;
		} else {
			lastAddress = ((DiskSkipNode<E>) node).getAddress();
		}
	}

	AddressKey keyOf(DiskSkipNode<E> node) {
		return new AddressKey(node.getLevel(), node.getAddress());
	}

	/**
	 * Unallocated nodes are ignored; otherwise the node leaves the cache without being written and
	 * its slot is freed, so unsaved changes are dropped.
	 */
	synchronized void disposeNode(DiskSkipNode<E> node) {
		if (node.getAddress() < 0) {
			return;
		}
		long address = node.getAddress();
		AddressKey key = keyOf(node);
		addressToNode.remove(key);
		memory(node.getLevel()).free(address);
	}

	/**
	 * Only allocated nodes are cached; a put past the limit evicts through removeEldestEntry, so
	 * the size stays at most 500.
	 */
	synchronized void cache(DiskSkipNode<E> node, AddressKey key) {
		if (node.getAddress() < 0) {
			throw new IllegalArgumentException();
		}
		addressToNode.put(key, node);
		assert addressToNode.size() <= CACHE_SIZE;
	}

	/**
	 * Clears the dirty flag even when nothing was written.
	 */
	private void saveNode(DiskSkipNode<E> node) {
		if (node.isDirty()) {
			memory(node.getLevel()).write(node.getAddress(), node);
		}
		node.setSaved();
	}

	synchronized DiskSkipNode<E> loadNode(long address, int level) {
		// Negative addresses stand for missing links.
		if (address < 0) {
			return null;
		}
		AddressKey key = new AddressKey(level, address);
		DiskSkipNode<E> result = addressToNode.get(key);
		// A hit returns the cached instance so all holders share its state; a miss reads a fresh
		// node, gives it the address (not part of the record) and caches it.
		if (result == null) {
			result = memory(level).read(address);
			result.setAddress(address);
			assert result.getLevel() == level;
			assert result.getAddress() == address;
			cache(result, key);
		}
		return result;
	}

	void appendNullItem(DataOutputStream output) throws DiskMemoryException {
		try {
			output.write(nullItem);
		} catch (IOException ex) {
			throw new DiskMemoryException(ex);
		}
	}

	E getItemTemplate() {
		return itemTemplate;
	}

	@Override
	public synchronized void flush() {
		for (DiskSkipNode<E> node : addressToNode.values()) {
			if (node.isDirty()) {
				saveNode(node);
			}
		}
		addressToNode.clear();
		for (DiskMemory<DiskSkipNode<E>> memory : nodeMemories) {
			memory.flush();
		}
	}

	@Override
	public void dispose() {
		for (DiskMemory<DiskSkipNode<E>> memory : nodeMemories) {
			memory.dispose();
		}
		nodeMemories.clear();
		addressToNode.clear();
	}

}
