/*
 * Selects the time range currently shown in the file's view, on every channel, and moves the
 * cursor to the view's start. It registers as a view listener on the current file, so scrolling,
 * zooming or a channel size change recomputes its enabled state. The action is disabled when the
 * only selection is already a time range equal to the view bounds.
 */
package ch.tachyon.sonics.action.edit;

import ch.tachyon.sonics.data.audio.AudioChannel;
import ch.tachyon.sonics.data.audio.AudioFile;
import ch.tachyon.sonics.data.selection.ISelection;
import ch.tachyon.sonics.data.selection.SelectionInfo;
import ch.tachyon.sonics.data.selection.TimeRangeSelection;
import ch.tachyon.sonics.data.view.AudioDataView;
import ch.tachyon.sonics.data.view.AudioFileViewListener;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

public class SelectVisibleAction extends SelectionActionBase implements AudioFileViewListener
{
   // file whose view this action currently listens to
   private AudioFile viewFile = null;

   public SelectVisibleAction()
   {
      super.setDetails("Select Visible", KeyEvent.VK_V, KeyEvent.VK_V);
      super.setTooltip("Select the currently displayed audio range");
      
      setEnabled(false);
   }

   /**
    * Called from the base class whenever the current file switches, so the view listener moves
    * with it. Removing it from the old file's view first keeps a previous file from still updating
    * this action.
    */
   @Override
   protected void currentFileChanged(AudioFile audioFile)
   {
      if (viewFile != null)
      {
         viewFile.getView().removeViewListener(this);
      }
      
      viewFile = audioFile;

      if (viewFile != null)
      {
         viewFile.getView().addViewListener(this);
      }
   }

   @Override
   public void viewChanged(AudioDataView view)
   {
      updateEnabledStatus();
   }

   @Override
   public void channelSizeChanged(AudioChannel channel, long oldSize, long newSize)
   {
      updateEnabledStatus();
   }

   @Override
   protected boolean getEnabled(AudioFile file, SelectionInfo selInfo)
   {
      if (file == null || selInfo == null)
      {
         return false;
      }

      AudioDataView view = file.getView();
      
      if (selInfo.getSelections().size() == 1)
      {
         ISelection selection = selInfo.getSelections().get(0);
         if (selection instanceof TimeRangeSelection)
         {
            TimeRangeSelection trs = (TimeRangeSelection)selection;
            // Compared against the raw view bounds, before the clamping applied in guiPreProcess.
            if (trs.getStartPosition() == view.getStartPosition() && trs.getStopPosition() == view.getStopPosition())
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
      AudioDataView view = currentFile.getView();
      SelectionInfo info = currentFile.getSelection();
      info.clear();
      // The view bounds are clamped to the file, from 0 to its length. For example, a view from
      // -200 to 50000 on a 48000-sample file yields a selection from 0 to 48000.
      TimeRangeSelection selection = new TimeRangeSelection(info, Math.max(0, view.getStartPosition()), Math.min(currentFile.getLength(), view.getStopPosition()), currentFile.getAllChannelsMask());
      info.addSelection(selection);
      // The cursor takes the unclamped view start, even when that start lies before 0.
      info.setCursorPosition(view.getStartPosition());
      return false;
   }
}
