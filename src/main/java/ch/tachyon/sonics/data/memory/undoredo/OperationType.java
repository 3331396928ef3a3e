package ch.tachyon.sonics.data.memory.undoredo;

/**
 * Type of Operation
 */
public enum OperationType {
	/**
	 * Change sample data in place
	 */
	WRITE,
	
	/**
	 * Insert sample data
	 */
	INSERT,
	
	/**
	 * Delete sample data
	 */
	DELETE;
}
