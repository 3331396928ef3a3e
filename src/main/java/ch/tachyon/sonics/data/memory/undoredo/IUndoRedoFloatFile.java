/*
 * Extends IFloatFile with history control: commit and rollback, undo and redo with a progress
 * monitor and an @Out LongRange, save and base points, a modified flag, and statistics or extremum
 * queries over a sample range.
 */
package ch.tachyon.sonics.data.memory.undoredo;

import ch.tachyon.sonics.data.memory.audio.IFloatFile;
import ch.tachyon.sonics.data.stats.AudioStatistics;
import ch.tachyon.sonics.data.stats.IExtremum;

import java.io.IOException;

import org.welrano.common.utils.IProgressMonitor;
import org.welrano.common.utils.Out;

public interface IUndoRedoFloatFile extends IFloatFile {
	
	void commit() throws IOException;

	void rollback(IProgressMonitor progress, @Out LongRange range) throws IOException;
	
	boolean canUndo() throws IOException;
	
	boolean canRedo() throws IOException;

	void undo(IProgressMonitor progress, @Out LongRange range) throws IOException;

	void redo(IProgressMonitor progress, @Out LongRange range) throws IOException;

	void savePoint() throws IOException;

	void baseUndoRedoPoint() throws IOException;
	
	boolean isModified() throws IOException;

	/**
	 * The buffered wrapper flushes pending writes before forwarding these queries.
	 */
	AudioStatistics getStatistics(IUndoRedoFloatFile urFile, long pos, long length) throws IOException;
	
	long getExtremumSample(long startPos, long stopPos, IUndoRedoFloatFile urFile, IExtremum extremum) throws IOException;
	
}
