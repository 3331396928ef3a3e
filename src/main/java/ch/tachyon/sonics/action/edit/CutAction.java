/*
 * Moves the only full-width time range of the current file into new clipboard content.
 * cutSelection reads, deletes and stores each block; after that the file data is committed and the
 * cursor goes to the range start. An abort or other failure rolls the file back and clears the
 * clipboard, because newContent has already replaced the previous content. Listeners hear of the
 * new content only through contentUpdated, after success.
 */
package ch.tachyon.sonics.action.edit;

import ch.tachyon.sonics.data.AudioClipboard;
import ch.tachyon.sonics.data.audio.AudioChannels;
import ch.tachyon.sonics.data.audio.AudioFile;
import ch.tachyon.sonics.data.selection.SelectionInfo;
import ch.tachyon.sonics.data.selection.TimeRangeSelection;
import ch.tachyon.tunnel.utils.Debug;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import org.welrano.common.utils.IProgressMonitor;
import org.welrano.common.utils.OperationAbortedException;

public class CutAction extends ClipboardActionBase
{
   public CutAction()
   {
      super.setDetails("Cut", 'x', KeyEvent.VK_T);
      super.setTooltip("Move the selection to the clipboard");
      super.addKeyboardShortcut(KeyEvent.VK_CUT);

      setEnabled(false);
   }

   @Override
   protected boolean getEnabled(AudioFile file, SelectionInfo selInfo, AudioClipboard clipboard)
   {
      return getCopyRange(file, selInfo) != null;
   }

   @Override
   protected boolean process(ActionEvent e, IProgressMonitor progress) throws Exception
   {
      progress.setAbortable(false, true);

      AudioFile file = getAudioFile();
      AudioChannels audio = file.getData();
      SelectionInfo sInfo = file.getSelection();
      TimeRangeSelection selection = getCopyRange(file, sInfo);
      if (selection == null)
      {
         return false;
      }

      progress.setText("Moving selection to clipboard...");
      long start = selection.getStartPosition();
      // The channel cardinality equals the file's channel count here, because getCopyRange only
      // returns ranges over every channel.
      long total = (selection.getStopPosition() - start) * selection.getChannels().cardinality();

      try
      {
         cutSelection(file, selection, 0, total, progress);

         audio.commit();

         // The old range no longer exists in the file, so the selection is dropped and the cursor
         // goes where the following audio now begins.
         sInfo.clear();
         sInfo.setCursorPosition(start);
      }
      catch (OperationAbortedException ex)
      {
         audio.rollback(progress);
         session.getClipboard().clear();
         return false;
      }
      catch (Exception ex)
      {
         // Other failures are logged, then handled like an abort.
         Debug.error(ex);
         audio.rollback(progress);
         session.getClipboard().clear();
         return false;
      }

      session.getClipboard().contentUpdated(progress);
      return true;
   }
}
