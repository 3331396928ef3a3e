package ch.tachyon.sonics.data.view;

/**
 * Enum for the different view types available for different specific orders of visualisation.
 */
public enum ChannelViewType {
	WAVEFORM("Wave"),
	SPECTROGRAM("Spectrogram"),
	CEPSTROGRAM("Cepstrogram");

	/**
	 * Display label returned by toString; name() still returns the constant's name.
	 */
	private final String name;

	private ChannelViewType(String name) {
		this.name = name;
	}

	@Override
	public String toString() {
		return name;
	}
}
