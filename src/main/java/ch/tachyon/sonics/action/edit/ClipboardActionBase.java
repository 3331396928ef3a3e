package ch.tachyon.sonics.action.edit;

import ch.tachyon.sonics.data.AudioClipboard;
import ch.tachyon.sonics.data.CacheSizes;
import ch.tachyon.sonics.data.ClipboardListener;
import ch.tachyon.sonics.data.audio.AudioChannels;
import ch.tachyon.sonics.data.audio.AudioFile;
import ch.tachyon.sonics.data.selection.ISelection;
import ch.tachyon.sonics.data.selection.SelectionInfo;
import ch.tachyon.sonics.data.selection.TimeRangeSelection;

import java.util.BitSet;

import org.welrano.common.utils.IProgressMonitor;

/**
 * Base of the actions that depend on both the selection and the clipboard content. The enabled
 * state is recomputed when either changes.
 */
public abstract class ClipboardActionBase extends SelectionActionBase
{
   private final ClipboardListener clipboardListener = new ClipboardListener()
   {
      @Override
      public void clipboardChanged(AudioClipboard clipboard)
      {
         updateEnabledStatus();
      }
   };

   @Override
   protected void init()
   {
      super.init();
      // The clipboard keeps a single entry of the listener, however often init runs.
      session.getClipboard().addClipboardListener(clipboardListener);
   }

   /**
    * These actions change the file data, so the selection is recorded for undo, as ActionBase does
    * by default.
    */
   @Override
   protected void preProcessSelection(AudioFile audioFile)
   {
      audioFile.addCurrentSelectionToHistory();
   }

   @Override
   protected final boolean getEnabled(AudioFile file, SelectionInfo selInfo)
   {
      return getEnabled(file, selInfo, session.getClipboard());
   }

   protected abstract boolean getEnabled(AudioFile file, SelectionInfo selInfo, AudioClipboard clipboard);

   /**
    * Returns the range to copy or cut: the only selection, if it is a non-empty time range over
    * every channel of the file, otherwise null.
    */
   protected TimeRangeSelection getCopyRange(AudioFile file, SelectionInfo sInfo)
   {
      if (file == null || sInfo == null || sInfo.getSelections().size() != 1)
      {
         return null;
      }
      ISelection selection = sInfo.getSelections().get(0);
      if (!(selection instanceof TimeRangeSelection) || selection.isEmpty()
            || !selection.getChannels().equals(file.getAllChannelsMask()))
      {
         return null;
      }
      return (TimeRangeSelection)selection;
   }

   /**
    * Replaces the clipboard content with a copy of the range, channel by channel, and commits it.
    * Progress counts one sample of one channel.
    * 
    * @return Samples done after the copy.
    */
   protected long copyToClipboard(AudioFile file, TimeRangeSelection trSel, IProgressMonitor progress, long done,
         long total) throws Exception
   {
      AudioFile clipboard = session.getClipboard().newContent(file);
      AudioChannels audio = file.getData();
      int stepSize = CacheSizes.getAudioProcessBlockSize();
      float[][] buffer = new float[1][stepSize];

      BitSet chanSet = trSel.getChannels();
      for (int chan = chanSet.nextSetBit(0); chan >= 0; chan = chanSet.nextSetBit(chan + 1))
      {
         BitSet curChan = new BitSet();
         curChan.set(chan);

         long pos = trSel.getStartPosition();
         long clipPos = 0;
         long length = trSel.getStopPosition() - trSel.getStartPosition();

         while (length > 0)
         {
            int amount = (int)Math.min(length, stepSize);

            audio.read(curChan, pos, buffer, amount);
            clipboard.getData().write(curChan, clipPos, buffer, amount);

            pos += amount;
            clipPos += amount;
            length -= amount;
            done += amount;
            progress.setProgress(done, total);
         }
      }

      clipboard.getData().commit();
      return done;
   }

   /**
    * Insert clipboard content into the file.
    * 
    * @param audio
    *           Target file.
    * @param clipboard
    *           Clipboard content.
    * @param pos
    *           Insert position.
    * @param progress
    *           Progress monitor.
    * @param done
    *           Samples done.
    * @param total
    *           Samples total.
    * @return Samples done after the insertion.
    */
   protected long insertClipboardContent(AudioChannels audio, AudioFile clipboard, long pos, IProgressMonitor progress,
         long done, long total) throws Exception {
      int stepSize = CacheSizes.getAudioProcessBlockSize();
      float[][] buffer = new float[1][stepSize];

      // The loop uses the clipboard's channel mask; process has already checked that the file has
      // the same channel count.
      BitSet chanSet = clipboard.getAllChannelsMask();
      for (int chan = chanSet.nextSetBit(0); chan >= 0; chan = chanSet.nextSetBit(chan + 1)) {
         BitSet curChan = new BitSet();
         curChan.set(chan);

         long clipPos = 0;
         long filePos = pos;
         long length = clipboard.getLength();

         while (length > 0) {
            int amount = (int) Math.min(length, stepSize);

            clipboard.getData().read(curChan, clipPos, buffer, amount);
            audio.insert(curChan, filePos, buffer, amount);

            filePos += amount;
            clipPos += amount;
            length -= amount;
            done += amount;
            progress.setProgress(done, total);
         }
      }

      return done;
   }

   /**
    * Cut the selected range from the file into a new clipboard content.
    * 
    * @param file
    *           Source file.
    * @param trSel
    *           Selection to cut.
    * @param done
    *           Current amount of work done
    * @param total
    *           Total amount of work to do.
    * @param progress
    *           Progress monitor
    */
   protected void cutSelection(AudioFile file, TimeRangeSelection trSel, long done, long total, IProgressMonitor progress)
         throws Exception {
      AudioFile clipboard = session.getClipboard().newContent(file);
      AudioChannels audio = file.getData();

      // process every channel of the selection
      BitSet chanSet = trSel.getChannels();
      int stepSize = CacheSizes.getAudioProcessBlockSize();
      float[][] buffer = new float[1][stepSize];

      for (int chan = chanSet.nextSetBit(0); chan >= 0; chan = chanSet.nextSetBit(chan + 1)) {
         BitSet curChan = new BitSet();
         curChan.set(chan);

         long pos = trSel.getStartPosition();
         long length = trSel.getStopPosition() - trSel.getStartPosition();
         long clipPos = 0;

         while (length > 0) {
            int amount = (int) Math.min(length, stepSize);

            audio.read(curChan, pos, buffer, amount);
            // Deleting shifts the following samples down to pos, so pos stays fixed while each
            // block is read, removed and appended to the new clipboard content.
            audio.delete(curChan, pos, amount);
            clipboard.getData().write(curChan, clipPos, buffer, amount);

            clipPos += amount;
            length -= amount;
            done += amount;
            progress.setProgress(done, total);
         }
      }

      // Commits the new clipboard content once every channel has been cut.
      clipboard.getData().commit();
   }
}
