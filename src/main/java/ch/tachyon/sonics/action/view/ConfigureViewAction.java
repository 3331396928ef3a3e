/*
 * Menu action that only sets its label "Configure View..." and mnemonic C; it overrides nothing
 * else.
 */
package ch.tachyon.sonics.action.view;

import ch.tachyon.sonics.action.ActionBase;

import java.awt.event.KeyEvent;

public class ConfigureViewAction extends ActionBase {

	public ConfigureViewAction() {
		super.setDetails("Configure View...", KeyEvent.VK_C);
	}

}
