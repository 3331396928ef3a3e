package ch.tachyon.sonics.action.transport;

import ch.tachyon.sonics.action.ActionBase;
import ch.tachyon.sonics.data.audio.AudioFile;

/**
 * Base Action for Transport Actions
 * 
 *
 */
public abstract class TransportActionBase extends ActionBase {

	/**
	 * Disable default pre-process selection behaviour for transport actions
	 */
	@Override
	protected void preProcessSelection(AudioFile audioFile) {
		// Do nothing
	}
	
}
