/*
 * Replaces the current file's selection with a single time range covering the whole file on every
 * channel. The action is enabled when a file and selection exist, unless the selection is already
 * exactly that one full range.
 */
package ch.tachyon.sonics.action.edit;

import ch.tachyon.sonics.data.audio.AudioFile;
import ch.tachyon.sonics.data.selection.ISelection;
import ch.tachyon.sonics.data.selection.SelectionInfo;
import ch.tachyon.sonics.data.selection.TimeRangeSelection;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

public class SelectAllAction extends SelectionActionBase
{
   public SelectAllAction()
   {
      super.setDetails("Select All", 'a', KeyEvent.VK_A);
      super.addKeyboardShortcut(KeyEvent.VK_A);
      setEnabled(false);
   }

   @Override
   protected boolean getEnabled(AudioFile file, SelectionInfo selInfo)
   {
      if (file == null || selInfo == null)
      {
         return false;
      }

      // Only the case of one time range is checked: with several selections, or one that is not a
      // time range, select-all would still change something, so the action stays enabled.
      if (selInfo.getSelections().size() == 1)
      {
         ISelection selection = selInfo.getSelections().get(0);
         if (selection instanceof TimeRangeSelection)
         {
            TimeRangeSelection trs = (TimeRangeSelection)selection;
            // For example, on a file of length 48000, a single range from 0 to 48000 disables the
            // action.
            if (trs.getStartPosition() == 0L && trs.getStopPosition() == currentFile.getLength())
            {
               return false;
            }
         }
      }
      
      return true;
   }

   @Override
   protected boolean guiPreProcess(ActionEvent e) throws Exception
   {
      SelectionInfo info = currentFile.getSelection();
      info.clear();
      // The range runs from 0 to the file length and uses the mask of all channels.
      TimeRangeSelection selection = new TimeRangeSelection(info, 0L, currentFile.getLength(), currentFile.getAllChannelsMask());
      info.addSelection(selection);
      return false;
   }
}
