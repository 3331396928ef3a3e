/*
 * Presents an editable float sample file as a list of blocks that point into an append-only
 * history file, and records every write, insert and delete as an Operation so edits can be undone
 * and redone per transaction. Each edit appends its samples to the history file, updates the block
 * list, then pushes an operation tagged with the current undoRedoIndex; commit closes the
 * transaction by storing its operation count. Undo and redo walk the operation stack from
 * operationIndex for as long as operations carry the matching transaction index, while rollback
 * undoes only the open, uncommitted transaction. Most public methods synchronize on the instance.
 */
package ch.tachyon.sonics.data.memory.undoredo;

import ch.tachyon.sonics.data.memory.audio.ISimpleFloatFile;
import ch.tachyon.sonics.data.stats.AudioStatistics;
import ch.tachyon.sonics.data.stats.IExtremum;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.welrano.common.utils.IDisposable;
import org.welrano.common.utils.IProgressMonitor;
import org.welrano.common.utils.Out;

public class UndoRedoFloatFile implements IUndoRedoFloatFile {
	private final ISimpleFloatFile historyFile;
	private final FileBlockList blockList; 
	private final OperationStack operations;
	/**
	 * Entry i holds the number of operations in committed transaction i; right after a commit its
	 * size equals undoRedoIndex.
	 */
	private final List<Integer> transactions;
	/**
	 * Number of operations currently applied; operations at this index and above are the redo
	 * history.
	 */
	private int operationIndex;
	/**
	 * Value of operationIndex at the last savePoint, or -1 once that state has been discarded.
	 */
	private int saveIndex;
	/**
	 * Index of the transaction being built; each new operation is tagged with it.
	 */
	private int undoRedoIndex;
	private int baseUndoRedoIndex;
	/**
	 * Operations added since the last commit or rollback.
	 */
	private int curNbOperations;
	
	public UndoRedoFloatFile(ISimpleFloatFile historyFile) {
		// Defaults: skip list factor 8, blocks of at most 2048 samples.
		this(historyFile, 8, 2048);
	}
	/**
	 * Create an instance
	 * @param historyFile file to which all written sample data is appended
	 * @param minSkipListFactor skip list factor of the block list
	 * @param maxBlockSize maximum size of a block
	 */
	public UndoRedoFloatFile(ISimpleFloatFile historyFile, int minSkipListFactor, int maxBlockSize) {
		this.transactions = new ArrayList<Integer>();
		this.operationIndex = 0;
		this.saveIndex = 0;
		this.undoRedoIndex = 0;
		this.baseUndoRedoIndex = 0;
		this.curNbOperations = 0;		
		this.historyFile = historyFile;
		this.blockList = new FileBlockList(historyFile, minSkipListFactor, maxBlockSize);
		this.operations = new OperationStack();
	}
	
	FileBlockList getBlockList() {
		return blockList;
	}
		
	@Override
	public synchronized int read(long pos, float[] target, int offset, int length)
			throws IOException {
		if (length <= 0) {
			return 0;
		}
		return blockList.read(historyFile, pos, target, offset, length);
	}

	/**
	 * Delete any redo and save the operation
	 */
	private void saveOperation(Operation operation) {
		// Delete any redo; a saved state among them can no longer be reached
		if (saveIndex > operationIndex) {
			// Example: saved at operationIndex 5, undone to 3, then edited; operations 3 and 4 are
			// dropped, and -1 never equals operationIndex, so isModified stays true.
			saveIndex = -1;
		}
		while (operationIndex < operations.size()) {
			operations.remove();
		}
		// Add operation
		operations.add(operation);
		++operationIndex;
		++curNbOperations;
	}
	
	@Override
	public synchronized void write(long pos, float[] data, int offset,
			int length) throws IOException {
		if (length <= 0) {
			return;
		}
		// If sample data overlap the end of the file, this is an insertion
		long fileLength = getLength();
		// Example: file length 100, write at 90 of 20 samples: 10 samples are overwritten in place
		// at 90, and the remaining 10 are inserted at 100.
		if (pos + length > fileLength) {
			int writeAmount = (int)(fileLength - pos);
			if (writeAmount > 0) {
				write(pos, data, offset, writeAmount);
			}
			assert(writeAmount < length);
			insert(fileLength, data, offset + writeAmount, length - writeAmount);
			return;
		}
		// Append data to history file
		long historySize = historyFile.getLength();
		// Samples always go to the end of the history file, so the data of existing blocks is
		// never overwritten and undo can point back to it.
		Block newBlock = new Block(pos, historySize, length);
		historyFile.write(historySize, data, offset, length);
		// Prepare operation arguments
		List<Block> prevBlocks = new ArrayList<Block>();
		// blockList.write fills prevBlocks with the blocks it replaces; they become the
		// operation's old data for undo.
		List<Block> newBlocks = blockList.splitAndPrepare(
			newBlock, 
			data, 
			offset, 
			length
		);
		// Perform the operation on the file block list
		blockList.write(pos, length, newBlocks, prevBlocks);
		// Save the operation
		Operation operation = new Operation(
			OperationType.WRITE, 
			pos, 
			length, 
			prevBlocks, 
			newBlocks,
			undoRedoIndex
		);
		saveOperation(operation);
	}

	@Override
	public synchronized void insert(long pos, float[] data, int offset,
			int length) throws IOException {
		if (length <= 0) {
			return;
		}
		// Append data to history file
		long historySize = historyFile.getLength();
		Block newBlock = new Block(pos, historySize, length);
		historyFile.write(historySize, data, offset, length);
		// Prepare operation arguments
		List<Block> newBlocks = blockList.splitAndPrepare(
			newBlock, 
			data, 
			offset, 
			length
		);
		// Perform the operation on the file block list
		blockList.insert(pos, length, newBlocks);
		// Save the operation
		Operation operation = new Operation(
			OperationType.INSERT, 
			pos, 
			length, 
			null, 
			newBlocks,
			undoRedoIndex
		);
		saveOperation(operation);
	}

	@Override
	public synchronized int delete(long pos, int length) throws IOException {
		// Do not delete past end of file
		length = Math.min(length, (int)(getLength() - pos));
		// Example: file length 1000, delete 100 at 950: length is clamped to 50; a start at or
		// past the end gives zero or less and records nothing.
		if (length <= 0) {
			return 0;
		}
		// Prepare operation arguments
		List<Block> prevBlocks = new ArrayList<Block>();
		blockList.delete(pos, length, prevBlocks);
		// Save the operation
		Operation operation = new Operation(
			OperationType.DELETE, 
			pos, 
			length, 
			prevBlocks, 
			null,
			undoRedoIndex
		);
		saveOperation(operation);
		// Returns the number of samples actually removed, which can be smaller than requested.
		return length;
	}

	@Override
	public long getLength() {
		return blockList.getLength();
	}

	@Override
	public synchronized void commit() {
		// After undos, transactions still holds redo counts; example: counts for three
		// transactions, two undone (undoRedoIndex 1), then a commit overwrites entry 1 and drops
		// entry 2.
		if (undoRedoIndex < transactions.size()) {
			transactions.set(undoRedoIndex, curNbOperations);
			while (transactions.size() > undoRedoIndex + 1) {
				transactions.remove(transactions.size() - 1);
			}			
		} 
		else {
			transactions.add(curNbOperations);
		}
		curNbOperations = 0;
		++undoRedoIndex;
		assert(transactions.size() == undoRedoIndex);
		blockList.assertCoherency();
	}

	@Override
	public synchronized boolean canUndo() {
		// Undo needs a committed transaction above the base point, and is refused while the open
		// transaction has applied operations.
		boolean result = (undoRedoIndex > baseUndoRedoIndex) && (operationIndex > 0);
		if (operationIndex > 0) {
			Operation prevOperation = operations.get(operationIndex - 1);
			if (prevOperation.getUndoRedoIndex() == undoRedoIndex) {
				result = false;
			}
		}
		return result;
	}

	@Override
	public synchronized void undo(IProgressMonitor progress, @Out LongRange range) {
		if (!canUndo()) {
			throw new IllegalStateException();
		}
		// Check that we are not in the middle of an existing undo-redo operation
		Operation prevOperation = operations.get(operationIndex - 1);
		if (prevOperation.getUndoRedoIndex() == undoRedoIndex) {
			throw new IllegalStateException("Cannot undo in the middle of a transaction. Use rollback");
		}
		// Perform undo
		int nbSteps = transactions.get(undoRedoIndex - 1);
		int curStep = 0;
		// Decremented first so the loop matches operations tagged with the transaction being
		// undone.
		--undoRedoIndex;
		while (prevOperation.getUndoRedoIndex() == undoRedoIndex) {
			updateRange(prevOperation, range, true);			
			blockList.undo(prevOperation);
			--operationIndex;
			// Stops at the bottom of the stack so get(-1) is never called.
			if (operationIndex <= 0) {
				break;				
			}
			++curStep;
			if (progress != null) {
				progress.setNoAbortProgress(curStep, nbSteps);
			}
			prevOperation = operations.get(operationIndex - 1);			
		}
	}

	@Override
	public synchronized void rollback(IProgressMonitor progress, @Out LongRange range) {
		if (progress != null) {
			progress.reset();
		}
		// Nothing to roll back
		if (operationIndex <= 0) {
			// The counter is reset even when there is nothing to undo, so the next commit starts
			// from zero.
			curNbOperations = 0;
			return;
		}
		// Perform undo
		Operation prevOperation = operations.get(operationIndex - 1);
		int curStep = 0;
		// Unlike undo, undoRedoIndex is left as is: only operations of the still-open transaction
		// are undone.
		while (prevOperation.getUndoRedoIndex() == undoRedoIndex) {
			updateRange(prevOperation, range, true);			
			blockList.undo(prevOperation);
			--operationIndex;
			if (operationIndex <= 0) {
				break;				
			}
			++curStep;
			if (progress != null) {
				progress.setNoAbortProgress(curStep, curNbOperations);
			}
			prevOperation = operations.get(operationIndex - 1);			
		}
		// Rolled-back operations replaced any redo, so discard them and the undone transactions
		if (curNbOperations > 0) {
			while (operationIndex < operations.size()) {
				operations.remove();
			}
			// Redo counts past undoRedoIndex are trimmed as well, so canRedo turns false and
			// commit's size check holds.
			while (transactions.size() > undoRedoIndex) {
				transactions.remove(transactions.size() - 1);
			}
		}
		curNbOperations = 0;
	}
	
	@Override
	public synchronized boolean canRedo() {
		// Redo needs a recorded transaction beyond undoRedoIndex and no applied operations in the
		// open transaction.
		boolean result = undoRedoIndex < transactions.size();
		if (operationIndex > 0) {
			Operation prevOperation = operations.get(operationIndex - 1);
			if (prevOperation.getUndoRedoIndex() == undoRedoIndex) {
				result = false;
			}
		}
		return result;
	}

	@Override
	public synchronized void redo(IProgressMonitor progress, @Out LongRange range) {
		if (!canRedo()) {
			throw new IllegalStateException();
		}
		// Perform redo
		int nbSteps = transactions.get(undoRedoIndex);
		Operation operation = operations.get(operationIndex);
		int curStep = 0;
		while (operation.getUndoRedoIndex() == undoRedoIndex) {
			updateRange(operation, range, false);
			blockList.redo(operation);
			++operationIndex;
			// Stops at the top of the stack so get never reads past the last operation.
			if (operationIndex >= operations.size()) {
				break;				
			}
			++curStep;
			if (progress != null) {
				progress.setNoAbortProgress(curStep, nbSteps);
			}
			operation = operations.get(operationIndex);
		}
		++undoRedoIndex;
	}

	/**
	 * Called before the block list changes, so getLength() is the length before the step; example:
	 * redoing a 5-sample insert at 10 in a 100-sample file extends the range to 10..105.
	 */
	private void updateRange(Operation operation, LongRange range, boolean reverse) {
		if (range == null) {
			return;
		}
		OperationType type = operation.getType();
		// Undoing an insert removes samples and undoing a delete restores them, so the two types
		// swap.
		if (reverse) {
			if (type == OperationType.DELETE) {
				type = OperationType.INSERT;
			}
			else if (type == OperationType.INSERT) {
				type = OperationType.DELETE;
			}
		}
		if (type == OperationType.WRITE) {
			range.extend(operation.getPos(), operation.getPos() + operation.getLength());
		} 
		else if (type == OperationType.DELETE) {
			range.extend(operation.getPos(), getLength());
		}
		else if (type == OperationType.INSERT) {
			range.extend(operation.getPos(), getLength() + operation.getLength());
		}
	}
	
	@Override
	public synchronized void flush() throws IOException {
		// History samples are flushed before the block list and operations that refer to them.
		historyFile.flush();
		blockList.flush();
		operations.flush();
	}

	@Override
	public synchronized void dispose() {
		historyFile.dispose();
		blockList.dispose();
		if (operations instanceof IDisposable) {
			((IDisposable)operations).dispose();
		}
		transactions.clear();
		if (transactions instanceof IDisposable) {
			((IDisposable)transactions).dispose();
		}
	}
	
	@Override
	public String toString() {
		StringBuilder result = new StringBuilder();
		result.append("UndoRedoFloatFile (size:");
		result.append(getLength());
		result.append(", blocks:");
		result.append(blockList.getNbBlocks());
		result.append(", operations:");
		result.append(operations.size());
		result.append(")");
		return result.toString();
	}
	@Override
	public synchronized void savePoint() {
		// isModified compares this against operationIndex, so undoing back to this point counts as
		// unmodified.
		saveIndex = operationIndex;
	}

	@Override
	public synchronized void baseUndoRedoPoint() {
		// canUndo stops at this transaction, so earlier transactions can no longer be undone.
		baseUndoRedoIndex = undoRedoIndex;
	}

	@Override
	public synchronized boolean isModified() {
		if (saveIndex != operationIndex) {
			return true;
		}
		return false;
	}
	
	public float assertStatistics() throws IOException {
		int amount = blockList.assertStatistics(historyFile);
		// Average of the amount reported by the block list per block, as a float.
		return (float)amount / blockList.getNbBlocks(); 
	}
	
	@Override
	public synchronized AudioStatistics getStatistics(
		IUndoRedoFloatFile urFile, 
		long pos, 
		long length) throws IOException {
		// The history file is passed along because block contents are read from it.
		return blockList.getStatistics(urFile, historyFile, pos, length);
	}
	@Override
	public synchronized long getExtremumSample(long startPos, long stopPos, IUndoRedoFloatFile urFile, IExtremum extremum) throws IOException {
		return blockList.getExtremumSample(startPos, stopPos, urFile, historyFile, extremum);
	}
}
