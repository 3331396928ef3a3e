package ch.tachyon.sonics.action.edit;

import ch.tachyon.sonics.data.audio.AudioFile;
import ch.tachyon.sonics.data.selection.ISelection;
import ch.tachyon.sonics.data.selection.SelectionInfo;
import ch.tachyon.sonics.data.selection.TimeRangeSelection;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.List;

public class ToggleSelectionAction extends SelectionActionBase
{
   public ToggleSelectionAction()
   {
      super.setDetails("Toggle Selection", 'g', KeyEvent.VK_G);
      super.setTooltip("Select all deselected parts");
      
      setEnabled(false);
   }

   @Override
   protected boolean getEnabled(AudioFile file, SelectionInfo selInfo)
   {
      // Enabled whenever a file is open. With no selection, toggling selects the whole file.
      if (file != null)
      {
         return true;
      }
      
      return false;
   }

   @Override
   protected boolean guiPreProcess(ActionEvent e) throws Exception
   {
      // get the current selection positions
      SelectionInfo info = currentFile.getSelection();
      List<ISelection> selections = info.getSelections();

      // collect the new selections first, the current ones are cleared afterwards
      List<ISelection> newSelections = new ArrayList<ISelection>();
      
      // select from the beginning
      long curStart = 0;
      
      // while there is some space to cover
      while (curStart < currentFile.getLength())
      {
         // get the next safe position to add the current selection
         long curStop = getNextHotPos(selections, curStart);
         
         // create a selection if current chunk is not selected
         if (!isSelected(selections, curStart, curStop))
         {
            TimeRangeSelection trs = new TimeRangeSelection(info, curStart, curStop, currentFile.getAllChannelsMask());
            newSelections.add(trs);
         }
         
         // move to next position
         curStart = curStop;
      }

      // The walk above reads the existing selections, so they are cleared only after it ends.
      info.clear();

      // add the new selections
      for (ISelection selection : newSelections)
      {
         info.addSelection(selection);
      }
      
      return false;
   }

   /**
    * Returns the smallest selection boundary strictly after fromPos, capped at the file length.
    * While fromPos is below the length the result is greater than fromPos, so the loop always
    * advances.
    */
   private long getNextHotPos(List<ISelection> selections, long fromPos)
   {
      long result = currentFile.getLength();
      
      for (ISelection selection : selections)
      {
         if (selection.getBoundingStartPosition() > fromPos)
         {
            result = Math.min(result, selection.getBoundingStartPosition());
         }
         
         if (selection.getBoundingStopPosition() > fromPos)
         {
            result = Math.min(result, selection.getBoundingStopPosition());
         }
      }
      
      return result;
   }

   /**
    * Half-open overlap test on bounding ranges; ranges that only touch, such as [0,100) and
    * [100,200), do not overlap. Channels are ignored.
    */
   private boolean isSelected(List<ISelection> selections, long start, long stop)
   {
      for (ISelection selection : selections)
      {
         long selStart = selection.getBoundingStartPosition();
         long selStop = selection.getBoundingStopPosition();
         if (selStart < stop && selStop > start)
         {
            // There is an overlap with some selection
            return true;
         }
      }
      
      return false;
   }
}
