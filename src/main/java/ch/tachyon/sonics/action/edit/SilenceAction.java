/*
 * Overwrites each time-range selection of the current file with zero samples in blocks, then
 * commits the change to the audio data. The action is enabled only when at least one selection
 * exists and every selection is a time range. process runs the per-channel variant, while
 * processAllChansTogether writes all channels of a selection in one pass. Both keep the range
 * written so far: a cancel rolls everything back, while any other abort commits what was written
 * and reselects it.
 */
package ch.tachyon.sonics.action.edit;

import ch.tachyon.sonics.data.CacheSizes;
import ch.tachyon.sonics.data.audio.AudioChannels;
import ch.tachyon.sonics.data.audio.AudioFile;
import ch.tachyon.sonics.data.selection.ISelection;
import ch.tachyon.sonics.data.selection.SelectionInfo;
import ch.tachyon.sonics.data.selection.TimeRangeSelection;
import ch.tachyon.sonics.gui.message.Message;
import ch.tachyon.tunnel.utils.Debug;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.List;

import javax.swing.KeyStroke;

import org.welrano.common.utils.IProgressMonitor;
import org.welrano.common.utils.OperationAbortedException;

public class SilenceAction extends SelectionActionBase
{
   public SilenceAction()
   {
      super.setDetails("Silence", KeyEvent.VK_S);
      // Delete with the platform menu modifier triggers the action.
      super.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_DELETE , getMenuModifier()));
      super.setTooltip("Replace the selection with silence");
      
      setEnabled(false);
   }

   @Override
   protected boolean getEnabled(AudioFile file, SelectionInfo selInfo)
   {
      return hasOnlyTimeRanges(file, selInfo);
   }

   @Override
   protected boolean process(ActionEvent e, IProgressMonitor progress) throws Exception
   {
      return processIterateOnChans(e, progress);
   }

   protected boolean processIterateOnChans(ActionEvent e, IProgressMonitor progress) throws Exception
   {
      // The block size caps each write and sets the width of the zero buffer.
      int blockSize = CacheSizes.getAudioProcessBlockSize();

      // get the audio data and the selection info subsystems
      AudioFile file = session.getCurrentFile();
      AudioChannels audio = file.getData();
      SelectionInfo sInfo = file.getSelection();
      
      // total is the selection length reported by SelectionInfo, while done grows by the samples
      // written on each channel. Both are passed to the progress monitor.
      long total = sInfo.getLength();
      long done = 0L;
      
      // The selections already finished go into processed, while processedStart, processedStop and
      // processedChanSet describe the one being written. They are declared outside the try so the
      // abort handler can rebuild the partial range.
      List<ISelection> processed = new ArrayList<ISelection>();
      long processedStart = 0L;
      long processedStop = 0L;
      BitSet processedChanSet = new BitSet();
      
      try
      {
         // process each selection
         for (ISelection selection : sInfo.getSelections())
         {
            if (selection instanceof TimeRangeSelection)
            {
               TimeRangeSelection trSel = (TimeRangeSelection)selection;

               // get the selection boundaries
               long start = trSel.getStartPosition();
               // Stop is used as exclusive: a selection from 1000 to 4000 zeroes 3000 samples
               // starting at 1000.
               long length = trSel.getStopPosition() - trSel.getStartPosition();
               BitSet chanSet = trSel.getChannels();

               processedStart = start;
               processedStop = start;
               // Each selection starts a fresh channel set, so channels from an earlier selection
               // are not counted in the partial range.
               processedChanSet = new BitSet();

               // create a buffer of zeros
               float[][] zeros = new float[1][blockSize];
               
               // for each channel
               for (int chan = chanSet.nextSetBit(0); chan >= 0; chan = chanSet.nextSetBit(chan + 1))
               {
                  // mask for 1 channel only
                  BitSet curChan = new BitSet();
                  // A one-channel mask matches the single-row zero buffer, so each write touches
                  // exactly one channel.
                  curChan.set(chan);
                  
                  // add the channel to the processed set
                  processedChanSet.set(chan);
                  
                  long pos = start;
                  long remaining = length;
                  
                  // process all samples
                  while (remaining > 0)
                  {
                     // we can process only blockSize samples
                     int amount = (int)Math.min(blockSize, remaining);
                     
                     // Writes amount zeros from the shared buffer. For example, with a block size
                     // of 1024 and a length of 3000, the writes are 1024, 1024 and 952 samples.
                     audio.write(curChan, pos, zeros, amount);
                     
                     // update counters
                     pos += amount;
                     remaining -= amount;
                     done += amount;
                     // processedStop follows the write position of the channel being written, and
                     // it drops back toward start when the next channel begins. An abort after one
                     // block of the second channel, on a selection from 0 to 3000, leaves a range
                     // from 0 to 1024 over both channels.
                     processedStop = pos;

                     // Any OperationAbortedException thrown inside the loop reaches the handler
                     // below with the counters as of the last finished block.
                     progress.setProgress(done, total);
                  }
               }
               
               // build the processed selection
               TimeRangeSelection curProcessed = new TimeRangeSelection(sInfo, processedStart, processedStop, processedChanSet);
               // The finished ranges are only read by the abort handler, which uses them to
               // rebuild the selection.
               processed.add(curProcessed);
            }
         }
         
         // A single commit covers all selections.
         audio.commit();
         
         Message.success("Silence applied");
         
         return false;
      }
      catch (OperationAbortedException ex)
      {
         // A cancel undoes every write of this run. The monitor is passed so the rollback can
         // report its own progress.
         if (ex.isCancel())
         {
            audio.rollback(progress);
         }
         else
         {
            // A non-cancel abort keeps the writes done so far. The selection is then replaced by
            // the finished ranges, plus the partial range if it is not empty.
            audio.commit();
            
            // update the resulting selection
            if (processedStop > processedStart)
            {
               // build the processed selection
               TimeRangeSelection curProcessed = new TimeRangeSelection(sInfo, processedStart, processedStop, processedChanSet);
               processed.add(curProcessed);
            }

            // The selection is cleared first so the new ranges replace the old ones rather than
            // adding to them.
            file.getSelection().clear();
            file.getSelection().addSelections(processed);
         }
      }
      catch (Exception ex)
      {
         // Any other failure is logged and all writes are rolled back. The exception is not
         // rethrown.
         Debug.error(ex);
         audio.rollback(progress);
      }
      
      return false;
   }

   protected boolean processAllChansTogether(ActionEvent e, IProgressMonitor progress) throws Exception
   {
      int blockSize = CacheSizes.getAudioProcessBlockSize();

      // get the audio data and the selection info subsystems
      AudioFile file = session.getCurrentFile();
      AudioChannels audio = file.getData();
      SelectionInfo sInfo = file.getSelection();
      
      long total = sInfo.getLength();
      long done = 0L;
      
      List<ISelection> processed = new ArrayList<ISelection>();
      long processedStart = 0L;
      long processedStop = 0L;
      BitSet processedChanSet = new BitSet();
      
      try
      {
         // process each selection
         for (ISelection selection : sInfo.getSelections())
         {
            if (selection instanceof TimeRangeSelection)
            {
               TimeRangeSelection trSel = (TimeRangeSelection)selection;

               // get the selection boundaries
               long start = trSel.getStartPosition();
               long length = trSel.getStopPosition() - trSel.getStartPosition();
               BitSet chanSet = trSel.getChannels();

               processedStart = start;
               processedStop = start;
               // Here the selection's own channel set is used directly, since all of its channels
               // are written together.
               processedChanSet = chanSet;

               // create a buffer of zeros
               int nbChannels = chanSet.cardinality();
               // The buffer has one row per selected channel, as needed for a single write
               // covering every channel in chanSet.
               float[][] zeros = new float[nbChannels][blockSize];
               
               // we process all channels from this selection with one pass
               long pos = start;
               long remaining = length;
               
               // process all samples
               while (remaining > 0)
               {
                  // we can process only blockSize samples
                  int amount = (int)Math.min(blockSize, remaining);
                  
                  audio.write(chanSet, pos, zeros, amount);
                  
                  // update counters
                  pos += amount;
                  remaining -= amount;
                  // done counts samples on all channels: 1024 samples on 2 channels add 2048,
                  // matching the per-channel counting.
                  done += amount * nbChannels;
                  processedStop = pos;

                  progress.setProgress(done, total);
               }
               
               // build the processed selection
               TimeRangeSelection curProcessed = new TimeRangeSelection(sInfo, processedStart, processedStop, processedChanSet);
               processed.add(curProcessed);
            }
         }
         
         // This variant commits without a success message and catches only aborts.
         audio.commit();
         return false;
      }
      catch (OperationAbortedException ex)
      {
         if (ex.isCancel())
         {
            audio.rollback(progress);
         }
         else
         {
            audio.commit();
            
            // update the resulting selection
            if (processedStop > processedStart)
            {
               // build the processed selection
               TimeRangeSelection curProcessed = new TimeRangeSelection(sInfo, processedStart, processedStop, processedChanSet);
               processed.add(curProcessed);
            }

            file.getSelection().clear();
            file.getSelection().addSelections(processed);
         }
      }
      
      return false;
   }
}
