package ch.tachyon.sonics.action.edit.pastespecial;

import ch.tachyon.sonics.action.edit.ClipboardActionBase;
import ch.tachyon.sonics.data.AudioClipboard;
import ch.tachyon.sonics.data.audio.AudioChannels;
import ch.tachyon.sonics.data.audio.AudioFile;
import ch.tachyon.sonics.data.selection.ISelection;
import ch.tachyon.sonics.data.selection.SelectionInfo;
import ch.tachyon.sonics.data.selection.TimeRangeSelection;
import ch.tachyon.sonics.gui.message.Message;
import ch.tachyon.tunnel.utils.Debug;

import java.awt.event.ActionEvent;

import org.welrano.common.utils.IProgressMonitor;
import org.welrano.common.utils.OperationAbortedException;

/**
 * Swap the clipbaord content with the current file selection.
 * 
 */
public class SwapAction extends ClipboardActionBase {

   /**
    * Constructor.
    */
   public SwapAction() {
      super.setDetails("Swap", 66, 83);
      super.setTooltip("Swap current selection with clipboard content");
   }

   @Override
   protected boolean getEnabled(AudioFile file, SelectionInfo selInfo, AudioClipboard clipboard) {
      if (isSuitableForPaste(clipboard, file) && isSuitableForCut(file, selInfo)) {
         return true;
      } else {
         return false;
      }
   }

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
      return true;
   }

   /**
    * Swap needs exactly one selection covering every channel of the file; any other selection
    * disables the action.
    */
   private boolean isSuitableForCut(AudioFile file, SelectionInfo sInfo) {
      if (file == null || sInfo == null) {
         return false;
      }

      // check a selection has been done
      if (sInfo.getSelections().size() != 1) {
         return false;
      }

      // check selection is complete in all channels
      ISelection selection = sInfo.getSelections().get(0);
      if (!selection.getChannels().equals(file.getAllChannelsMask())) {
         return false;
      }

      // ok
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
      progress.setText("Swapping selection with clipboard content...");

      // get current file and its selection
      AudioFile file = getAudioFile();
      AudioChannels audio = file.getData();
      SelectionInfo sInfo = file.getSelection();
      // isSuitableForCut allows only one selection over all channels; it must be a
      // TimeRangeSelection or the cast throws.
      TimeRangeSelection selection = (TimeRangeSelection) sInfo.getSelections().get(0);

      // compute progress before writing data
      long done = 0;
      // Both the insert and the cut count per channel sample: a clipboard of 500, a selection of
      // 300 and two channels give (500 + 300) * 2 = 1600.
      long total = (clipboard.getLength() + (selection.getStopPosition() - selection.getStartPosition()))
            * clipboard.getNbChannels();

      // get pasted data length in samples
      long clipboardLength = clipboard.getLength();

      try {
         // insert clipboard content at the end of the selection
         done = insertClipboardContent(audio, clipboard, selection.getStopPosition(), progress, done, total);
         audio.flush();

         // delete section from the file to the clipboard
         cutSelection(file, selection, done, total, progress);

         audio.commit();

         // clear selection and add a new one
         sInfo.clear();

         // create a new selection
         TimeRangeSelection trSel = new TimeRangeSelection(sInfo, sInfo.getCursorPosition(), sInfo.getCursorPosition()
               + clipboardLength, file.getAllChannelsMask());
         // The new selection spans clipboardLength, taken before cutSelection gave the clipboard
         // new content, so it matches the inserted audio.
         sInfo.addSelection(trSel);

      } catch (OperationAbortedException ex) {
         audio.rollback(progress);
         clipboard.getData().rollback(progress);

      } catch (Exception ex) {
         Debug.error(ex);
         audio.rollback(progress);
         clipboard.getData().rollback(progress);
      }

      // Runs after both success and rollback.
      session.getClipboard().contentUpdated(progress);

      return true;
   }
}
