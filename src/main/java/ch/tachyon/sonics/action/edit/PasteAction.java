package ch.tachyon.sonics.action.edit;

import ch.tachyon.sonics.data.AudioClipboard;
import ch.tachyon.sonics.data.audio.AudioChannels;
import ch.tachyon.sonics.data.audio.AudioFile;
import ch.tachyon.sonics.data.selection.SelectionInfo;
import ch.tachyon.sonics.data.selection.TimeRangeSelection;
import ch.tachyon.sonics.gui.message.Message;
import ch.tachyon.tunnel.utils.Debug;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import org.welrano.common.utils.IProgressMonitor;
import org.welrano.common.utils.OperationAbortedException;

/**
 * Inserts the clipboard content at the cursor position and selects it.
 */
public class PasteAction extends ClipboardActionBase
{
   public PasteAction()
   {
      this(true);
   }

   /**
    * @param details Whether the paste menu details and keys are set. Subclasses that set their own
    *           pass false, since a keyboard shortcut once added cannot be taken back.
    */
   protected PasteAction(boolean details)
   {
      if (details)
      {
         super.setDetails("Paste", 'v', KeyEvent.VK_P);
         super.setTooltip("Insert the clipboard content at the cursor position");
         super.addKeyboardShortcut(KeyEvent.VK_PASTE);
      }

      setEnabled(false);
   }

   @Override
   protected boolean getEnabled(AudioFile file, SelectionInfo selInfo, AudioClipboard clipboard)
   {
      return isSuitableForPaste(clipboard, file);
   }

   /**
    * Without local content the channel count cannot be checked here, so this returns true; process
    * checks it again after fetching the content.
    */
   protected boolean isSuitableForPaste(AudioClipboard clipboard, AudioFile file)
   {
      if (!clipboard.hasAudioContent() || file == null)
      {
         return false;
      }
      AudioFile localContent = clipboard.getLocalContent();
      if (localContent != null)
      {
         return localContent.getNbChannels() == file.getNbChannels();
      }
      return true;
   }

   @Override
   protected boolean process(ActionEvent e, IProgressMonitor progress) throws Exception
   {
      progress.setAbortable(false, true);

      AudioFile clipboard = session.getClipboard().getContent(progress);
      if (clipboard == null)
      {
         return false;
      }

      if (clipboard.getNbChannels() != getAudioFile().getNbChannels())
      {
         Message.error("Cannot paste audio clip because the number of channels does not match");
         return false;
      }

      progress.setText("Pasting clipboard content...");
      paste(progress, clipboard);
      return true;
   }

   /**
    * Inserts the clipboard content into the file of getAudioFile at its cursor position, channel by
    * channel, then selects the inserted range. An abort or a failure rolls the file back.
    */
   protected void paste(IProgressMonitor progress, AudioFile clipboard) throws Exception
   {
      AudioFile file = getAudioFile();
      AudioChannels audio = file.getData();
      SelectionInfo sInfo = file.getSelection();
      long pos = sInfo.getCursorPosition();

      long total = clipboard.getLength() * clipboard.getNbChannels();

      try
      {
         insertClipboardContent(audio, clipboard, pos, progress, 0, total);

         audio.commit();

         sInfo.clear();
         sInfo.addSelection(new TimeRangeSelection(sInfo, pos, pos + clipboard.getLength(), file.getAllChannelsMask()));
      }
      catch (OperationAbortedException ex)
      {
         audio.rollback(progress);
         throw ex;
      }
      catch (Exception ex)
      {
         Debug.error(ex);
         audio.rollback(progress);
         throw ex;
      }
   }
}
