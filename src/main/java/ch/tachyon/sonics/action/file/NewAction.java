/*
 * Sets the New action's text, character codes and tooltip, with no behaviour of its own.
 */
package ch.tachyon.sonics.action.file;

import ch.tachyon.sonics.action.ActionBase;

public class NewAction extends ActionBase {

	public NewAction() {
		super.setDetails("New...", 'n', 'N');
		super.setTooltip("Create a new, empty audio file...");
	}

}
