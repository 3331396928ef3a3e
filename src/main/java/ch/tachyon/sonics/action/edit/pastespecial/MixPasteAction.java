/*
 * Mixes the clipboard audio into the current file by adding it sample by sample, starting at the
 * cursor. getEnabled delegates to isSuitableForPaste, and process fetches the clipboard content,
 * checks that channel counts match, and calls mixClipboardContent. When the clip runs past the end
 * of a channel, the remaining samples are inserted and the channel grows. On success the changes
 * are committed and the mixed range becomes the new selection; on an exception both the file and
 * the clipboard data are rolled back.
 */
package ch.tachyon.sonics.action.edit.pastespecial;

import ch.tachyon.sonics.action.edit.ClipboardActionBase;
import ch.tachyon.sonics.data.AudioClipboard;
import ch.tachyon.sonics.data.CacheSizes;
import ch.tachyon.sonics.data.audio.AudioChannels;
import ch.tachyon.sonics.data.audio.AudioFile;
import ch.tachyon.sonics.data.selection.SelectionInfo;
import ch.tachyon.sonics.data.selection.TimeRangeSelection;
import ch.tachyon.sonics.gui.message.Message;
import ch.tachyon.tunnel.utils.Debug;

import java.awt.event.ActionEvent;
import java.util.BitSet;

import org.welrano.common.utils.IProgressMonitor;
import org.welrano.common.utils.OperationAbortedException;

/**
 * Mix the clipbaord with the current file.
 * 
 */
public class MixPasteAction extends ClipboardActionBase {

   /**
    * Constructor.
    */
   public MixPasteAction() {
      super.setDetails("Mix Paste", 109, 77);
      super.setTooltip("Mix the clipboard content with current file, starting from the cursor position.");
   }

   @Override
   protected boolean getEnabled(AudioFile file, SelectionInfo selInfo, AudioClipboard clipboard) {
      return isSuitableForPaste(clipboard, file);
   }

   /**
    * Needs clipboard audio and an open file, and the channel counts must match whenever the
    * clipboard content is available locally.
    */
   private boolean isSuitableForPaste(AudioClipboard clipboard, AudioFile file) {
      if (!clipboard.hasAudioContent() || file == null) {
         return false;
      }
      AudioFile localContent = clipboard.getLocalContent();
      if (localContent != null) {
         if (localContent.getNbChannels() == file.getNbChannels()) {
            return true;
         } else {
            return false;
         }
      }
      // If getLocalContent returns null, the channel count cannot be compared here, so the action
      // stays enabled and process repeats the check after loading the content.
      return true;
   }

   @Override
   protected boolean process(ActionEvent e, IProgressMonitor progress) throws Exception {

      progress.setAbortable(false, true);

      // get the data from the clipboard
      AudioFile clipboard = session.getClipboard().getContent(progress);
      if (clipboard == null) {
         return false;
      }

      // check number of channels
      if (clipboard.getNbChannels() != getAudioFile().getNbChannels()) {
         Message.error("Cannot paste audio clip because the number of channels does not match");
         return false;
      }

      // set progress monitor
      progress.setText("Mixing clipboard content...");

      // get current file and its selection
      AudioFile file = getAudioFile();
      AudioChannels audio = file.getData();
      SelectionInfo sInfo = file.getSelection();

      // compute progress before writing data
      long done = 0;
      // Each channel is processed separately over the full clip length, so a stereo clip of 1000
      // samples gives a total of 2000 progress units.
      long total = clipboard.getLength() * clipboard.getNbChannels();

      try {
         mixClipboardContent(audio, clipboard, sInfo.getCursorPosition(), progress, done, total);

         // Commit is reached only after every channel has been written; any exception skips it and
         // goes to a rollback below.
         audio.commit();

         // clear selection and add a new one
         sInfo.clear();
         // The selection covers the whole mixed range on all channels; for example, a cursor at
         // 500 and a 300-sample clip select 500 to 800.
         TimeRangeSelection trSel = new TimeRangeSelection(sInfo, sInfo.getCursorPosition(), sInfo.getCursorPosition()
               + clipboard.getLength(), file.getAllChannelsMask());
         sInfo.addSelection(trSel);

      } catch (OperationAbortedException ex) {
         audio.rollback(progress);
         clipboard.getData().rollback(progress);

      } catch (Exception ex) {
         Debug.error(ex);
         audio.rollback(progress);
         clipboard.getData().rollback(progress);
      }

      return true;
   }

   private void mixClipboardContent(AudioChannels audio, AudioFile clipboard, long startPos, IProgressMonitor progress,
         long done, long total) throws Exception {
      int stepSize = CacheSizes.getAudioProcessBlockSize();
      // The buffers hold a single row because every read and write uses a one-channel mask
      // (curChan).
      float[][] srcBuffer = new float[1][stepSize];
      float[][] dstBuffer = new float[1][stepSize];
      
      BitSet chanSet = clipboard.getAllChannelsMask();
      // Clipboard channel indices address the same channels in the file, which relies on the equal
      // channel count checked in process.
      for (int chan = chanSet.nextSetBit(0); chan >= 0; chan = chanSet.nextSetBit(chan + 1)) {
         BitSet curChan = new BitSet();
         curChan.set(chan);

         long clipPos = 0;
         long filePos = startPos;
         long maxPos = audio.getChannel(chan, true).getLength();
         long length = clipboard.getLength();

         while (length > 0) {
            int amount = (int) Math.min(length, stepSize);
            // Each block either mixes or inserts, never both. For example, with maxPos 1000,
            // startPos 900, length 300 and stepSize 256, the first amount of 256 is cut to 100.
            // The next pass starts at 1000 and inserts the remaining 200.
            if (filePos < maxPos && filePos + amount > maxPos) {
               // cut if the number of samples to write goes beyond the max length
               amount = (int) (maxPos - filePos);
            }

            clipboard.getData().read(curChan, clipPos, srcBuffer, amount);
            if (filePos < maxPos) {
               audio.read(curChan, filePos, dstBuffer, amount);
               for (int i=0 ; i<amount ; ++i) {
                  // Mixing is plain addition of sample values, and the sum overwrites the file
                  // samples in place.
                  srcBuffer[0][i] += dstBuffer[0][i];
               }
               audio.write(curChan, filePos, srcBuffer, amount);
               
            } else {
               // Past the channel end nothing remains to mix, so the clipboard samples are
               // inserted and the channel gets longer.
               audio.insert(curChan, filePos, srcBuffer, amount);
            }

            filePos += amount;
            clipPos += amount;
            length -= amount;
            done += amount;
            progress.setProgress(done, total);
         }
      }
   }
}
