/*
 * Declares the Keyboard Shortcuts action with only its label and mnemonic.
 */
package ch.tachyon.sonics.action.help;

import ch.tachyon.sonics.action.ActionBase;

public class KeyboardShortcutsAction extends ActionBase
{
	public KeyboardShortcutsAction()
	{
		super.setDetails("Keyboard Shortcuts", 'K');
	}
}
