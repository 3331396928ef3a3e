package ch.tachyon.sonics.action.edit;

import ch.tachyon.sonics.data.AudioClipboard;
import ch.tachyon.sonics.data.CacheSizes;
import ch.tachyon.sonics.data.audio.AudioChannels;
import ch.tachyon.sonics.data.audio.AudioFile;
import ch.tachyon.sonics.data.selection.SelectionInfo;
import ch.tachyon.sonics.data.selection.TimeRangeSelection;
import ch.tachyon.tunnel.utils.Debug;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.util.BitSet;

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
      long length = selection.getStopPosition() - start;
      BitSet chanSet = selection.getChannels();
      // The copy and the deletion both count one sample of one channel, so a selection of 300 in
      // stereo gives 1200.
      long total = length * chanSet.cardinality() * 2;

      try
      {
         long done = copyToClipboard(file, selection, progress, 0, total);

         // Deleting shifts the following samples down, so every block is removed at start.
         int blockSize = CacheSizes.getAudioProcessBlockSize();
         while (length > 0)
         {
            int amount = (int)Math.min(length, blockSize);
            audio.delete(chanSet, start, amount);
            length -= amount;
            done += amount * chanSet.cardinality();
            progress.setProgress(done, total);
         }

         audio.commit();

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
         Debug.error(ex);
         audio.rollback(progress);
         session.getClipboard().clear();
         return false;
      }

      session.getClipboard().contentUpdated(progress);
      return true;
   }
}
