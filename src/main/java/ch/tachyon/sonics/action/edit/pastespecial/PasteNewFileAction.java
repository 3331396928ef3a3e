/*
 * Pastes the clipboard audio into a newly created file rather than the current one. process builds
 * an empty file with the clipboard's attributes and one channel per clipboard channel, then points
 * newFile at it. That makes the overridden getAudioFile redirect the inherited paste into the new
 * file. The file is then added to the session as the current file.
 */
package ch.tachyon.sonics.action.edit.pastespecial;

import ch.tachyon.sonics.action.edit.PasteAction;
import ch.tachyon.sonics.data.AudioClipboard;
import ch.tachyon.sonics.data.Session;
import ch.tachyon.sonics.data.audio.AudioFile;

import java.awt.event.ActionEvent;

import org.welrano.common.utils.IProgressMonitor;

/**
 * Paste the clipboard content into a new file.
 * 
 */
public class PasteNewFileAction extends PasteAction {

   /**
    * Non-null only while process runs; it is reset afterwards so getAudioFile falls back to the
    * inherited file.
    */
   private AudioFile newFile = null;

   /**
    * Constructor.
    */
   public PasteNewFileAction() {
      super(false);
      super.setDetails("Paste Into New File", 70, 70);
      super.setTooltip("Create a new audio file with the clipboard content");
   }

   @Override
   protected AudioFile getAudioFile() {
      if (newFile != null) {
         return newFile;
      } else {
         return super.getAudioFile();
      }
   }

   @Override
   protected boolean isSuitableForPaste(AudioClipboard clipboard, AudioFile file) {
      // The file argument is ignored, so the action is enabled even when no file is open.
      if (!clipboard.hasAudioContent()) {
         return false;
      }
      return true;
   }

   @Override
   protected boolean process(ActionEvent e, IProgressMonitor progress) throws Exception {

      // create a new file in the session
      AudioFile clipboardFile = AudioClipboard.getInstance().getContent(progress);
      if (clipboardFile == null) {
         return false;
      }
      // The new file takes its attributes from the clipboard content, so no channel-count check is
      // needed.
      newFile = new AudioFile();
      newFile.copyAttributesFrom(clipboardFile);
      for (int i = 0; i < clipboardFile.getNbChannels(); ++i) {
         newFile.getData().addChannel(i);
      }

      // write audio data
      super.paste(progress, clipboardFile);
      newFile.getData().baseUndoRedoPoint();

      // select the file
      Session session = controller.getSession();
      session.setCurrentFile(newFile);
      session.addFile(newFile);

      // clear new file
      newFile = null;

      return true;
   }
}
