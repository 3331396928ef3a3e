package ch.tachyon.sonics.action.edit;

import ch.tachyon.sonics.action.ActionBase;
import ch.tachyon.sonics.data.Session;
import ch.tachyon.sonics.data.SessionAdapter;
import ch.tachyon.sonics.data.audio.AudioFile;
import ch.tachyon.sonics.data.selection.ISelection;
import ch.tachyon.sonics.data.selection.SelectionAdapter;
import ch.tachyon.sonics.data.selection.SelectionInfo;
import ch.tachyon.sonics.data.selection.TimeRangeSelection;

public abstract class SelectionActionBase extends ActionBase
{
   private final SelectionAdapter selAdapter = new SelAdapter();
   protected AudioFile currentFile = null;
   private SessionAdapter sessionAdapter = null;

   
   @Override
   protected void preProcessSelection(AudioFile audioFile)
   {
   }

   @Override
   protected void init()
   {
      // On a file switch the selection listener moves from the old file to the new one.
      // currentFile is updated before the subclass hook runs, and the enabled state is recomputed
      // last. The adapter is made once, so running init again (menu, toolbox) adds no second
      // entry, and it is told the current file at once, for an action made after the file opened.
      if (sessionAdapter == null) sessionAdapter = new SessionAdapter() 
      {
         @Override
         public void currentFileChanged(Session session, AudioFile audioFile)
         {
            if (currentFile != null)
            {
               currentFile.getSelection().removeSelectionListener(selAdapter);
            }
            
            currentFile = audioFile;
            
            if (currentFile != null)
            {
               currentFile.getSelection().addSelectionListener(selAdapter);
            }
            
            SelectionActionBase.this.currentFileChanged(audioFile);
            updateEnabledStatus();
         }
      };
      session.addSessionListener(sessionAdapter);
      sessionAdapter.currentFileChanged(session, session.getCurrentFile());
   }

   /**
    * Hook for subclasses, called after currentFile has been set; it may be null.
    */
   protected void currentFileChanged(AudioFile audioFile) 
   {
   }

   /**
    * With no current file, getEnabled receives null for both arguments, so every override must
    * accept nulls.
    */
   protected final void updateEnabledStatus()
   {
      SelectionInfo selInfo = null;
      if (currentFile != null)
      {
         selInfo = currentFile.getSelection();
      }
      
      boolean enabled = getEnabled(currentFile, selInfo);
      setEnabled(enabled);
   }

   protected abstract boolean getEnabled(AudioFile file, SelectionInfo selInfo);

   /**
    * Whether there is at least one selection and every selection is a time range.
    */
   protected static boolean hasOnlyTimeRanges(AudioFile file, SelectionInfo selInfo)
   {
      if (file == null || selInfo == null || selInfo.isEmpty())
      {
         return false;
      }

      for (ISelection selection : selInfo.getSelections())
      {
         if (!(selection instanceof TimeRangeSelection))
         {
            return false;
         }
      }
      
      return true;
   }


   private class SelAdapter extends SelectionAdapter
   {
      @Override
      public void selectionChanged(SelectionInfo selectionInfo, ISelection oldSelection, ISelection newSelection, boolean isAdjusting)
      {
         // Events sent while a selection is still being adjusted are skipped; only the final state
         // updates the enabled flag.
         if (!isAdjusting)
         {
            updateEnabledStatus();
         }
      }
   }
}
