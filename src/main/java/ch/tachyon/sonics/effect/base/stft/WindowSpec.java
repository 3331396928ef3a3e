/*
 * Immutable cache key for a window, holding size, shrink factor and energy-correction flag, with
 * value equality and a matching hash.
 */
package ch.tachyon.sonics.effect.base.stft;

class WindowSpec {
	private final int size;
	private final float shrink;
	private final boolean energyCorrection;

	public WindowSpec(int size, float shrink, boolean energyCorrection) {
		super();
		this.size = size;
		this.shrink = shrink;
		this.energyCorrection = energyCorrection;
	}

	public int getSize() {
		return size;
	}

	public float getShrink() {
		return shrink;
	}

	public boolean isEnergyCorrection() {
		return energyCorrection;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + (energyCorrection ? 1231 : 1237);
		// Shrink is hashed and compared by bit pattern, so 0.0f and -0.0f are distinct keys and
		// NaN matches itself, keeping equals consistent with hashCode.
		result = prime * result + Float.floatToIntBits(shrink);
		result = prime * result + size;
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
		WindowSpec other = (WindowSpec) obj;
		if (energyCorrection != other.energyCorrection)
			return false;
		if (Float.floatToIntBits(shrink) != Float.floatToIntBits(other.shrink))
			return false;
		if (size != other.size)
			return false;
		return true;
	}

	@Override
	public String toString() {
		return "WindowSpec [size=" + size + ", shrink=" + shrink
				+ ", energyCorrection=" + energyCorrection + "]";
	}

}
