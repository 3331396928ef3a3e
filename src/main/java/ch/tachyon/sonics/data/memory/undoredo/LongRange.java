package ch.tachyon.sonics.data.memory.undoredo;

/**
 * A range of sample positions, start inclusive and stop exclusive, that grows to cover every
 * range added to it. A new range is empty: start Long.MAX_VALUE and stop 0, so that min and max
 * with it leave other bounds unchanged.
 */
public class LongRange {
	private long start = Long.MAX_VALUE;
	private long stop = 0;

	public long getStart() {
		return start;
	}

	public long getStop() {
		return stop;
	}

	public boolean isEmpty() {
		return start >= stop;
	}

	/**
	 * Grows this range to cover start..stop as well.
	 */
	public void extend(long start, long stop) {
		this.start = Math.min(this.start, start);
		this.stop = Math.max(this.stop, stop);
	}

	/**
	 * Grows this range to cover the other one; an empty range adds nothing.
	 */
	public void merge(LongRange other) {
		if (!other.isEmpty()) {
			extend(other.start, other.stop);
		}
	}
}
