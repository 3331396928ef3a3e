/*
 * A checkbox action that switches the shared audio clipboard between the system clipboard and its
 * default mode, following the checkbox state on each trigger.
 */
package ch.tachyon.sonics.action.edit;

import ch.tachyon.sonics.action.ActionBase;
import ch.tachyon.sonics.action.ActionDisplayType;
import ch.tachyon.sonics.data.AudioClipboard;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import org.welrano.common.utils.IProgressMonitor;

public class UseSystemClipboardAction extends ActionBase
{

   public UseSystemClipboardAction()
   {
      super.setDetails("Use System Clipboard", KeyEvent.VK_Y, KeyEvent.VK_Y);
      super.setTooltip("Allow Copying and Pasting audio from and to other applications\n(Slow, use only if necessary)");
   }
   
   @Override
   public ActionDisplayType getDisplayType()
   {
      // Being shown as a checkbox is what gives isSelected a meaning in process.
      return ActionDisplayType.CHECKBOX;
   }

   @Override
   protected boolean process(ActionEvent e, IProgressMonitor progress) throws Exception
   {
      // The singleton clipboard receives the checkbox state on every toggle, so the setting
      // applies everywhere at once.
      AudioClipboard.getInstance().setUseSystemClipboard(isSelected());
      return false;
   }

}
