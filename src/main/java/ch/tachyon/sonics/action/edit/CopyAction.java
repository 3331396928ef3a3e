/*
 * Copies the only selection of the current file into new clipboard content, without changing the
 * file. The action starts disabled, and getEnabled accepts only a non-empty time range over every
 * channel, as getCopyRange returns it. process checks the range again, copies it block by block
 * and publishes the content with contentUpdated only after a complete copy.
 */
package ch.tachyon.sonics.action.edit;

import ch.tachyon.sonics.data.AudioClipboard;
import ch.tachyon.sonics.data.audio.AudioFile;
import ch.tachyon.sonics.data.selection.SelectionInfo;
import ch.tachyon.sonics.data.selection.TimeRangeSelection;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import org.welrano.common.utils.IProgressMonitor;
import org.welrano.common.utils.OperationAbortedException;

public class CopyAction extends ClipboardActionBase
{
   public CopyAction()
   {
      super.setDetails("Copy", 'c', KeyEvent.VK_C);
      super.setTooltip("Copy the selection to the clipboard");
      super.addKeyboardShortcut(KeyEvent.VK_COPY);

      setEnabled(false);
   }

   @Override
   protected boolean getEnabled(AudioFile file, SelectionInfo selInfo, AudioClipboard clipboard)
   {
      return getCopyRange(file, selInfo) != null;
   }

   /**
    * Copying leaves the file unchanged, so nothing is recorded for undo.
    */
   @Override
   protected void preProcessSelection(AudioFile audioFile)
   {
   }

   @Override
   protected boolean process(ActionEvent e, IProgressMonitor progress) throws Exception
   {
      progress.setAbortable(false, true);

      AudioFile file = getAudioFile();
      TimeRangeSelection selection = getCopyRange(file, file.getSelection());
      if (selection == null)
      {
         return false;
      }

      progress.setText("Copying selection to clipboard...");
      // Because getCopyRange requires every channel, this count matches what copyToClipboard
      // reports: 1000 frames of stereo give a total of 2000.
      long total = (selection.getStopPosition() - selection.getStartPosition()) * file.getNbChannels();

      try
      {
         copyToClipboard(file, selection, progress, 0, total);
      }
      catch (OperationAbortedException ex)
      {
         // The previous content was already replaced, so a partial copy leaves the clipboard
         // empty.
         session.getClipboard().clear();
         return false;
      }

      session.getClipboard().contentUpdated(progress);
      return true;
   }
}
