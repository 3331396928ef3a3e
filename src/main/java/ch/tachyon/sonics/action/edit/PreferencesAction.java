/*
 * Menu action for the application settings; its constructor sets only the menu details and
 * tooltip.
 */
package ch.tachyon.sonics.action.edit;

import ch.tachyon.sonics.action.ActionBase;

import java.awt.event.KeyEvent;

public class PreferencesAction extends ActionBase
{
   public PreferencesAction()
   {
      super.setDetails("Preferences...", ',', KeyEvent.VK_F);
      super.setTooltip("Change the settings of the application");
   }
}
