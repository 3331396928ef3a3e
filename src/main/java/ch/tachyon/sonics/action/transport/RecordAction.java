/*
 * Declares the Record action with label, mnemonic and code, icon size 20 and toggle display, and
 * overrides no event handler.
 */
package ch.tachyon.sonics.action.transport;

import ch.tachyon.sonics.action.ActionDisplayType;

public class RecordAction extends TransportActionBase
{
	public RecordAction()
	{
		super.setDetails("Record", 'r', 82);
	}
	
	@Override
	protected int getIconSize()
	{
		return 20;
	}
	
	@Override
	public ActionDisplayType getDisplayType()
	{
		return ActionDisplayType.TOGGLE;
	}
}
