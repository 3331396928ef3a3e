package ch.tachyon.sonics.action.edit;

import ch.tachyon.sonics.Controller;
import ch.tachyon.sonics.action.MenuGroupBase;
import ch.tachyon.sonics.action.edit.pastespecial.MixPasteAction;
import ch.tachyon.sonics.action.edit.pastespecial.PasteNewFileAction;
import ch.tachyon.sonics.action.edit.pastespecial.SwapAction;

import java.awt.event.KeyEvent;

/**
 * Submenu of the other ways to paste: mix paste, paste into a new file and swap.
 */
public class PasteSpecialAction extends MenuGroupBase
{
   public PasteSpecialAction(Controller controller)
   {
      super(controller);
      super.setDetails("Paste Special", KeyEvent.VK_L);
      super.setTooltip("Other ways to use the clipboard content");

      super.addItem(new MixPasteAction());
      super.addItem(new PasteNewFileAction());
      super.addItem(new SwapAction());
   }
}
