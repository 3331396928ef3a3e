package ch.tachyon.sonics.action.edit;

import ch.tachyon.sonics.Controller;
import ch.tachyon.sonics.action.ActionBase;
import ch.tachyon.sonics.data.Session;
import ch.tachyon.sonics.data.SessionAdapter;
import ch.tachyon.sonics.data.audio.AudioChannel;
import ch.tachyon.sonics.data.audio.AudioChannelAdapter;
import ch.tachyon.sonics.data.audio.AudioFile;
import ch.tachyon.sonics.data.audio.AudioFileAdapter;

import java.awt.event.ActionEvent;
import java.io.IOException;

import org.welrano.common.utils.IProgressMonitor;

/**
 * Base of the actions that depend on the history of the current file (undo, redo, save). The
 * enabled state is recomputed whenever the current file changes, its data is committed, undone or
 * redone, or it is saved.
 */
public abstract class HistoryActionBase extends ActionBase
{
   private final SessionAdapter sessionAdapter = new SessionAdapter()
   {
      @Override
      public void currentFileChanged(Session session, AudioFile audioFile)
      {
         follow(audioFile);
      }
   };

   private final FileAdapter fileAdapter = new FileAdapter();
   private AudioFile currentFile = null;

   protected HistoryActionBase(Session session)
   {
      this.session = session;
   }

   protected HistoryActionBase(Controller controller)
   {
      this.controller = controller;
      this.session = controller.getSession();
   }

   /**
    * Runs on every setController; the session keeps a single entry of the adapter, and the current
    * file is followed at once.
    */
   @Override
   protected void init()
   {
      session.addSessionListener(sessionAdapter);
      follow(session.getCurrentFile());
   }

   /**
    * The history leaves the selection alone; subclasses restore it themselves where needed.
    */
   @Override
   protected void preProcessSelection(AudioFile audioFile)
   {
   }

   private synchronized void follow(AudioFile audioFile)
   {
      if (currentFile != audioFile)
      {
         if (currentFile != null)
         {
            currentFile.removeAudioFileListener(fileAdapter);
            currentFile.removeAudioChannelListener(fileAdapter.channelAdapter);
         }
         currentFile = audioFile;
         if (currentFile != null)
         {
            currentFile.addAudioFileListener(fileAdapter);
            currentFile.addAudioChannelListener(fileAdapter.channelAdapter);
         }
      }
      updateEnabledStatus();
   }

   /**
    * Disabled when there is no current file, otherwise as the subclass decides for that file.
    */
   protected final void updateEnabledStatus()
   {
      AudioFile file = currentFile;
      setEnabled(file != null && getEnabled(file));
   }

   protected abstract boolean getEnabled(AudioFile file);

   @Override
   protected boolean process(ActionEvent e, IProgressMonitor progress) throws Exception
   {
      AudioFile file = getAudioFile();
      if (file == null)
      {
         return false;
      }
      process(file, progress);
      return true;
   }

   protected abstract void process(AudioFile file, IProgressMonitor progress) throws IOException;


   private class FileAdapter extends AudioFileAdapter
   {
      private final AudioChannelAdapter channelAdapter = new AudioChannelAdapter()
      {
         @Override
         public void transactionStateChanged(AudioChannel channel, boolean running)
         {
            updateEnabledStatus();
         }

         @Override
         public void dataModified(AudioChannel channel, long modStart, long modStop)
         {
            updateEnabledStatus();
         }
      };

      @Override
      public void fileSaved(AudioFile audio)
      {
         updateEnabledStatus();
      }
   }
}
