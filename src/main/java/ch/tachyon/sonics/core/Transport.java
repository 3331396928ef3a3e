/*
 * Keeps the single, process-wide playback state: the audio file to play, the start, loop-start and
 * stop positions, the loop, selection-only and scrolling flags, and the Player thread doing the
 * playback. A caller sets the audio file, calls initRangeAndLoop to derive the positions from the
 * file's selection, then calls setPlayState to start. Stopping joins the player thread and clears
 * the audio file, so the file must be set again before the next start. TransportAdapter listeners
 * hear about play-state and loop-mode changes through a copied list, so they may add or remove
 * themselves while being notified.
 */
package ch.tachyon.sonics.core;

import ch.tachyon.sonics.data.audio.AudioFile;
import ch.tachyon.sonics.data.selection.SelectionInfo;
import ch.tachyon.tunnel.utils.ThreadUtils;

import java.util.ArrayList;
import java.util.List;

import org.welrano.common.utils.IDisposable;

public class Transport implements IDisposable
{
    /**
     * Created lazily by getInstance, under the class lock so that concurrent first calls share one
     * object.
     */
    private static Transport instance = null;

    /**
     * Playback thread; null while stopped, created by start and cleared by stop.
     */
    private Player player;
    private PlayState playState = PlayState.STOP;
    private boolean looping = false;
    private boolean selectionOnly = false;
    private boolean scrolling = false;

    private List<TransportAdapter> adapters = new ArrayList<TransportAdapter>();

    private AudioFile audioFile;
    private long startPosition;
    /**
     * Stays -1 until initRangeAndLoop or setLoopStartPosition assigns a position.
     */
    private long loopStartPosition = -1;
    private long stopPosition;

    private Transport()
    {
    }

    public synchronized static Transport getInstance()
    {
        if (instance == null)
        {
            instance = new Transport();
        }
        return instance;
    }

    public synchronized PlayState getPlayState()
    {
        return this.playState;
    }

    /**
     * Routes STOP to stop() and any other state to start(). Adapters are notified only when the
     * state really changed, and they receive the requested state as the new one. Exceptions thrown
     * by start propagate before any notification.
     */
    public void setPlayState(PlayState playState)
    {
        PlayState oldPlayState = this.playState;

        if (playState == PlayState.STOP)
        {
            stop();
        }
        else
        {
            start(playState);
        }

        if (oldPlayState != this.playState)
        {
            for (TransportAdapter adapter : adapters())
            {
                adapter.playStateChanged(this, oldPlayState, playState);
            }
        }
    }

    /**
     * Derives the play range from the file's selection. With a file of length 1000 and
     * selection-only on, cursor 100 and selection 200..500 give start 100, loop start 200 and stop
     * 500. Cursor 600 with the same selection gives stop 1000, because the selection end lies
     * before the cursor.
     */
    public void initRangeAndLoop()
    {
        if (audioFile == null) return;

        SelectionInfo selection = audioFile.getSelection();
        long cursor = selection.getCursorPosition();
        // A cursor outside 0..length-1 restarts from the beginning, e.g. cursor 1200 in a
        // 1000-long file gives start 0.
        if (cursor < 0) cursor = 0;
        if (cursor >= audioFile.getLength()) cursor = 0;
        setStartPosition(cursor);

        if (isSelectionOnly())
        {
            long start = selection.getBoundingStartPosition();
            if (start >= 0)
            {
                setLoopStartPosition(start);
            }
            else
            {
                setLoopStartPosition(0);
            }

            long stop = selection.getBoundingStopPosition();
            // Falls back to the file end when there is no selection end, or when that end would
            // leave nothing to play after the cursor or the selection start.
            if (stop < 0 || stop <= cursor || stop <= start)
            {
                setStopPosition(audioFile.getLength());
            }
            else
            {
                setStopPosition(stop);
            }
        }
        else
        {
            setLoopStartPosition(0);
            setStopPosition(audioFile.getLength());
        }
    }

    private void stop()
    {
        // Set under the lock, matching the synchronized getPlayState, before waiting on the player
        // thread.
        synchronized (this)
        {
            playState = PlayState.STOP;
        }
        Player player = this.player;
        if (player != null)
        {
            // Waits at most 3000 ms for the thread to end. The wait is skipped when stop runs on
            // the player thread itself, since that thread joining itself would only wait out the
            // timeout.
            if (Thread.currentThread() != player) ThreadUtils.join(player, 3000);
            this.player = null;
        }

        audioFile = null;
    }

    private void start(PlayState playState)
    {
        assert playState != PlayState.STOP;

        if (this.audioFile == null)
        {
            throw new IllegalStateException("No Audio file to play");
        }
        // Requires a non-empty range, e.g. start 100 with stop 100 is rejected.
        if (startPosition >= stopPosition)
        {
            throw new IllegalArgumentException("startPosition <= stopPosition");
        }

        // A player still bound to a different file is stopped, so that a new player is created
        // below for the current file.
        if (player != null && player.getAudioFile() != this.audioFile)
        {
            // stop() clears the audio file: keep the one to start
            AudioFile audioFile = this.audioFile;
            stop();
            this.audioFile = audioFile;
        }

        synchronized (this)
        {
            this.playState = playState;
        }

        // A player already running on the same file is reused, and only the state changes.
        if (player == null)
        {
            player = new Player(this, this.audioFile);
            player.start();
        }
    }

    public synchronized boolean isLooping()
    {
        return looping;
    }

    /**
     * Adapters are called while the Transport lock is held, and only when the flag really changes.
     */
    public synchronized void setLooping(boolean looping)
    {
        if (looping == this.looping) return;

        this.looping = looping;
        for (TransportAdapter adapter : adapters())
        {
            adapter.loopModeChanged(this, looping);
        }
    }

    /**
     * @return The selectionOnly.
     */
    public boolean isSelectionOnly()
    {
        return selectionOnly;
    }

    /**
     * @param selectionOnly The selectionOnly to set.
     */
    public void setSelectionOnly(boolean selectionOnly)
    {
        this.selectionOnly = selectionOnly;
    }

    public boolean isScrolling()
    {
        return scrolling;
    }

    public void setScrolling(boolean scroll)
    {
        this.scrolling = scroll;
    }

    /**
     * @return The audioFile.
     */
    public AudioFile getAudioFile()
    {
        return audioFile;
    }

    /**
     * @param audioFile The audioFile to set.
     */
    public void setAudioFile(AudioFile audioFile)
    {
        this.audioFile = audioFile;
    }

    /**
     * @return The startPosition.
     */
    public synchronized long getStartPosition()
    {
        return startPosition;
    }

    /**
     * @param startPosition The startPosition to set.
     */
    public synchronized void setStartPosition(long startPosition)
    {
        this.startPosition = startPosition;
    }

    /**
     * @return The loopStartPosition.
     */
    public synchronized long getLoopStartPosition()
    {
        return loopStartPosition;
    }

    /**
     * @param loopStartPosition The loopStartPosition to set.
     */
    public synchronized void setLoopStartPosition(long loopStartPosition)
    {
        this.loopStartPosition = loopStartPosition;
    }
    
    /**
     * @return The stopPosition.
     */
    public synchronized long getStopPosition()
    {
        return stopPosition;
    }

    /**
     * @param stopPosition The stopPosition to set.
     */
    public synchronized void setStopPosition(long stopPosition)
    {
        this.stopPosition = stopPosition;
    }
    /**
     * Copies under the list lock so that notifications run without holding it.
     */
    private List<TransportAdapter> adapters()
    {
        synchronized (adapters)
        {
            return new ArrayList<TransportAdapter>(this.adapters);
        }
    }

    public void addTransportAdapter(TransportAdapter adapter)
    {
        synchronized (adapters)
        {
            // Duplicates are ignored, so each adapter is notified once per event.
            if (!this.adapters.contains(adapter))
            {
                this.adapters.add(adapter);
            }
        }
    }

    public void removeTransportAdapter(TransportAdapter adapter)
    {
        if (this.adapters == null) return;
        synchronized (this.adapters)
        {
            this.adapters.remove(adapter);
        }
    }

    /**
     * Stops playback, drops the file and releases the adapter list.
     */
    public void dispose()
    {
        setPlayState(PlayState.STOP);
        setAudioFile(null);
        this.adapters = null;
    }

    /**
     * Reads the field once, so the null check and the call use the same player even if stop clears
     * the field meanwhile. Returns false when nothing is playing.
     */
    public boolean seek(long position)
    {
    	Player player = this.player;
    	if (player != null)
    	{
    		player.seek(position, true);
    	}
        return player != null;
    }
}
