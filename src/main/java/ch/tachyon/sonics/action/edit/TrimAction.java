/*
 * Declares the Trim action's label, mnemonic and tooltip, disabled at start, with no processing of
 * its own.
 */
package ch.tachyon.sonics.action.edit;

import ch.tachyon.sonics.action.ActionBase;

import java.awt.event.KeyEvent;

public class TrimAction extends ActionBase
{

   public TrimAction()
   {
      super.setDetails("Trim", 't', KeyEvent.VK_M);
      super.setTooltip("Keep the selection only");
      setEnabled(false);
   }
}
