/*
 * Sets the Import action's text and character codes and adds nothing else.
 */
package ch.tachyon.sonics.action.file;

import ch.tachyon.sonics.action.ActionBase;

public class ImportAction extends ActionBase {

	public ImportAction() {
		super.setDetails("Import...", 'i', 'I');
	}

}
