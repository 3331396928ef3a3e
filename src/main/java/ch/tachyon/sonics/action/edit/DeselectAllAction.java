/*
 * Clears every selection of the current file; it is enabled only while a file is current and has a
 * non-empty selection.
 */
package ch.tachyon.sonics.action.edit;

import ch.tachyon.sonics.data.audio.AudioFile;
import ch.tachyon.sonics.data.selection.SelectionInfo;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

public class DeselectAllAction extends SelectionActionBase
{
   public DeselectAllAction()
   {
      super.setDetails("Deselect All", 'A', KeyEvent.VK_E);
      super.setTooltip("Remove all selections");
      setEnabled(false);
   }

   @Override
   protected boolean getEnabled(AudioFile file, SelectionInfo selInfo)
   {
      // Enabled as long as something is selected.
      if (file == null || selInfo == null || selInfo.isEmpty())
      {
         return false;
      }
      
      return true;
   }

   @Override
   protected boolean guiPreProcess(ActionEvent e) throws Exception
   {
      // Clearing changes no file data, so it is done here directly and false is returned.
      currentFile.getSelection().clear();
      return false;
   }
}
