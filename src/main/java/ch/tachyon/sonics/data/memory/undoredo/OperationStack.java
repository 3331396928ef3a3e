/*
 * Keeps undo-redo operations and the blocks they refer to in two disk-backed lists, each stored in
 * a buffered file ("blocks" and "operations"). Adding an operation first appends its old and new
 * blocks to the shared block list and records where they start and how many there are. Operations
 * are only removed from the top, so the removed operation's blocks are always the tail of the
 * block list and the indices stored by the remaining operations stay valid.
 */
package ch.tachyon.sonics.data.memory.undoredo;

import ch.tachyon.sonics.data.memory.BufferedByteFile;
import ch.tachyon.sonics.data.memory.ISimpleByteFile;
import ch.tachyon.sonics.data.memory.SimpleByteFile;
import ch.tachyon.sonics.data.memory.raw.DiskList;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

import org.welrano.common.utils.IDisposable;

/**
 * Disk-backed stack of operations. The blocks of all operations are kept
 * in a shared block pool.
 */
public class OperationStack implements IDisposable {
	private List<Block> blocks;
	private List<Operation> operations;
	
	public OperationStack() {
		try {
			ISimpleByteFile blockFile = new SimpleByteFile("blocks");
			blockFile = new BufferedByteFile(blockFile);
			this.blocks = new DiskList<Block>(blockFile, new Block(0, 0, 0));
			ISimpleByteFile operationFile = new SimpleByteFile("operations");
			operationFile = new BufferedByteFile(operationFile);
			// Operations hold only indices into the block list, so right after creation the
			// operation list is given the block list as context to resolve them.
			this.operations = new DiskList<Operation>(operationFile, new Operation());
			((DiskList)this.operations).setContext(this.blocks);
		}
		catch (IOException ex) {
			// Construction cannot throw a checked exception, so a failure to open either file
			// becomes unchecked.
			throw new RuntimeException(ex);
		}
	}
	
	public Operation get(int index) {
		return operations.get(index);
	}
	
	public void add(Operation operation) {
		// This must run before the add: it moves the blocks into the pool and fills the index and
		// count fields that get serialized.
		operation.beforeAdd(blocks);
		operations.add(operation);		
	}
	
	public Operation remove() {
		Operation operation = operations.remove(operations.size() - 1);
		// The new blocks were appended after the old ones, so afterRemove deletes the new range
		// first and the old one second.
		operation.afterRemove(blocks);
		return operation;
	}
	
	public void clear() {
		operations.clear();
		// Both lists are cleared together because every stored operation indexes into the block
		// list.
		blocks.clear();
	}
	
	public int size() {
		return operations.size();
	}
	
	public List<Block> getBlockList() {
		return Collections.unmodifiableList(blocks);
	}

	public void flush() {
		if (operations instanceof DiskList) {
			((DiskList)operations).flush();
		}
		if (blocks instanceof DiskList) {
			((DiskList)blocks).flush();
		}
	}
	
	@Override
	public void dispose() {
		if (operations instanceof IDisposable) {
			((IDisposable)operations).dispose();
		}
		if (blocks instanceof IDisposable) {
			((IDisposable)blocks).dispose();
		}
	}
}
