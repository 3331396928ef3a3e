/*
 * Holds the mutable state attached to one audio file: a cursor clamped to the file length, a
 * playback position and pause flag, and a list of selections. It also notifies the listeners
 * registered on it. Setters change state under the instance lock and fire events only when a value
 * actually changed. Listener lists are copied under the lock and then iterated outside it, so a
 * callback may add or remove listeners without disturbing the loop in progress. TimeRangeSelection
 * calls fireSelectionChanged directly when its own range is modified.
 */
package ch.tachyon.sonics.data.selection;

import ch.tachyon.sonics.data.audio.AudioFile;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

/**
 * An {@link AudioFile} contextual information: selection and playtime.
 * 
 * <p>
 * This class holds volatile information about an {@link AudioFile}, such as
 * the cursor position, the playback position and the selections.
 * </p>
 */
public class SelectionInfo {

    private final AudioFile audioFile;
    
    private long cursorPosition;
    /**
     * Starts at -1 before any position is set; unlike the cursor, this value is never clamped.
     */
    private long playbackPosition = -1;
    
    private boolean playbackPaused;
    
    private List<ISelection> selections = new ArrayList<ISelection>();
    /**
     * Receives both selection and cursor events; playback events go to the separate list below.
     */
    private List<SelectionAdapter> adapters = new ArrayList<SelectionAdapter>();
    private List<PlaybackListener> playbackListeners = new ArrayList<PlaybackListener>();
    
    public SelectionInfo(AudioFile audioFile) {
        this.audioFile = audioFile;
    }

    public AudioFile getAudioFile() {
        return audioFile;
    }

    
    //
    // Cursor position
    //
    
    public synchronized long getCursorPosition() {
        return cursorPosition;
    }
    
    /**
     * Sets the cursor position, clamped to the length of the audio file.
     * 
     * @param position
     *                The <b>exclusive</b> position of the cursor.
     */
    public void setCursorPosition(long position) {
        // The event is fired after the lock is released, so listeners never run while this
        // instance is locked. For example, with a file length of 1000, an input of 1500 becomes
        // 1000 and an input of -5 becomes 0.
        boolean changes = false;
        synchronized (this) {
            if (position < 0l) {
                position = 0l;
            }
            if (position > audioFile.getLength()) {
                position = audioFile.getLength();
            }
            if (this.cursorPosition != position) {
                this.cursorPosition = position;
                changes = true;
            }
        }
        if (changes) {
            fireCursorPositionChanged();
        }
    }
    
    
    //
    // Playback position
    //
    
    public synchronized long getPlaybackPosition() {
        return playbackPosition;
    }
    
    /**
     * 
     * @param position
     *                The playback position.
     */
    public void setPlaybackPosition(long position) {
        boolean changes = false;
        synchronized (this) {
            if (this.playbackPosition != position) {
                this.playbackPosition = position;
                changes = true;
            }
        }
        if (changes) {
            firePlaybackPositionChanged();
        }
    }
    
    public synchronized boolean isPlaybackPaused() {
        return playbackPaused;
    }
    
    public synchronized void setPlaybackPaused(boolean bool) {
        this.playbackPaused = bool;
    }
    
    
    //
    // Selection stuff
    //
    
    /**
     * Returns the bounding start position of selections.
     * <p>
     * Returns <code>-1</code> if selection is empty.
     * </p>
     * 
     * @return The bounding start position of selections or <code>-1</code> if selection is empty.
     */
    public synchronized long getBoundingStartPosition() {
        // Empty selections are skipped only by this check. Once at least one selection is
        // non-empty, every entry takes part in the minimum, seeded with the file length.
        if (isEmpty()) {
            return -1;
        }
        long result = audioFile.getLength();
        for (ISelection selection : selections) {
            result = Math.min(result, selection.getBoundingStartPosition());
        }
        return result;
    }
    
    /**
     * Returns the bounding stop position of selections.
     * <p>
     * Returns <code>-1</code> if selection is empty.
     * </p>
     * 
     * @return The bounding stop position of selections or <code>-1</code> if selection is empty.
     */
    public synchronized long getBoundingStopPosition() {
        if (isEmpty()) {
            return -1;
        }
        // Seeded with 0, so the result is the largest exclusive stop position among all entries.
        long result = 0l;
        for (ISelection selection : selections) {
            result = Math.max(result, selection.getBoundingStopPosition());
        }
        return result;
    }
    
    public void addSelection(ISelection selection) {
        synchronized (this) {
            // The selection is stored even when empty, but listeners hear about it only if it is
            // non-empty.
            selections.add(selection);
        }
        if (!selection.isEmpty()) {
            fireSelectionChanged(null, selection, false);
        }
    }
    
    /**
     * Because this method holds the lock across the loop, each addSelection call fires its event
     * while the instance is still locked.
     */
    public synchronized void addSelections(Collection<ISelection> selections) {
        for (ISelection selection : selections) {
            addSelection(selection);
        }
    }
    
    public void removeSelection(ISelection selection) {
        boolean changes = false;
        synchronized (this) {
            // Membership and removal are decided by equals; the event fires only if an element was
            // actually removed.
            if (selections.contains(selection)) {
                selections.remove(selection);
                changes = true;
            }
        }
        if (changes) {
            fireSelectionChanged(selection, null, false);
        }
    }
    
    public synchronized List<ISelection> getSelections() {
        // Returns a read-only snapshot copy, so later additions or removals do not show up in the
        // returned list.
        return Collections.unmodifiableList(new ArrayList<ISelection>(selections));
    }
    
    public synchronized List<ISelection> getSortedSelections() {
        // Returns a modifiable copy sorted by start position; ties keep their list order because
        // Collections.sort is stable.
        List<ISelection> result = new ArrayList<ISelection>(selections);
        Collections.sort(result, new Comparator<ISelection>() {
            public int compare(ISelection o1, ISelection o2) {
                return new Long(o1.getBoundingStartPosition())
                    .compareTo(new Long(o2.getBoundingStartPosition()));
            }
        });
        return result;
    }
    
    public synchronized void clear() {
        boolean changes = false;
        synchronized (this) {
            if (!selections.isEmpty()) {
                // Replaces the list rather than emptying it, so any earlier iterators stay bound
                // to the old list; null for both old and new signals a clear.
                selections = new ArrayList<ISelection>();
                changes = true;
            }
        }
        if (changes) {
            fireSelectionChanged(null, null, false);
        }
    }
    
    public synchronized boolean isEmpty() {
        // Also true when the list has no entries at all.
        for (ISelection selection : selections) {
            if (!selection.isEmpty()) {
                return false;
            }
        }
        return true;
    }

    public synchronized long getLength() {
        long result = 0;
        for (ISelection selection : selections) {
            // The channel count comes from the audio file, not from each selection's channel set.
            // Two spans of 100 and 50 samples in a 2-channel file give (100 + 50) * 2 = 300.
            result += selection.getBoundingStopPosition() - selection.getBoundingStartPosition();
        }
        return result * audioFile.getNbChannels();
    }
    
    public void cleanup() {
        List<ISelection> toFire = new ArrayList<ISelection>();
        synchronized (this) {
            // Brings selections back within the audio length, for example after the file has
            // shrunk. With a length of 1000, [1200-1500] is removed and [800-1500] is trimmed to
            // [800-1000]. Trimming fires its event at once through setStopPosition, while the lock
            // is held.
            long max = audioFile.getLength();
            for (Iterator<ISelection> iter = selections.iterator(); iter.hasNext();) {
                ISelection item = iter.next();
                if (item.getBoundingStopPosition() > max) {
                    if (item instanceof TimeRangeSelection) {
                        TimeRangeSelection trSel = (TimeRangeSelection) item;
                        if (trSel.getStartPosition() >= max) {
                            // out of bounds
                            iter.remove();
                            toFire.add(item);
                        } else {
                            // adjust range
                            trSel.setStopPosition(max);
                        }
                    } else {
                        // can't adjust, remove it
                        iter.remove();
                        toFire.add(item);
                    }
                }
            }
            // Re-entering the lock through setCursorPosition works because Java monitors are
            // reentrant, so its event fires while this lock is still held.
            if (this.cursorPosition > max) {
                setCursorPosition(0);
            }
        }
        // Removed selections are reported only after the lock is released, each as an old
        // selection with a null replacement.
        for (ISelection item : toFire) {
            fireSelectionChanged(item, null, false);
        }
    }
    
    public synchronized void addSelectionListener(SelectionAdapter adapter) {
        adapters.add(adapter);
    }
    
    public synchronized void removeSelectionListener(SelectionAdapter adapter) {
        adapters.remove(adapter);
    }
    
    private synchronized List<SelectionAdapter> adapters() {
        // This copy lets a callback add or remove adapters while fireSelectionChanged or
        // fireCursorPositionChanged is iterating.
        return new ArrayList<SelectionAdapter>(adapters);
    }
    
    public synchronized void addPlaybackListener(PlaybackListener playbackAdapter) {
        playbackListeners.add(playbackAdapter);
    }
    
    public synchronized void removePlaybackListener(PlaybackListener adapter) {
        playbackListeners.remove(adapter);
    }
    
    private synchronized List<PlaybackListener> playbackListeners() {
        return new ArrayList<PlaybackListener>(playbackListeners);
    }

    /**
     * This method is public so that a selection can report its own range changes; it passes this
     * instance as the event source.
     */
    public void fireSelectionChanged(ISelection oldSelection, ISelection newSelection, boolean isAdjusting) {
        for (SelectionAdapter adapter : adapters()) {
            adapter.selectionChanged(this, oldSelection, newSelection, isAdjusting);
        }
    }
    
    private void fireCursorPositionChanged() {
        for (SelectionAdapter adapter : adapters()) {
            adapter.cursorPositionChanged(this);
        }
    }
    
    private void firePlaybackPositionChanged() {
        for (PlaybackListener listener : playbackListeners()) {
            listener.playbackPositionChanged(this);
        }
    }
    
    public synchronized void clearListeners() {
        playbackListeners.clear();
        adapters.clear();
    }
    
    @Override
    public String toString() {
        // Reads the fields without taking the lock.
        return new StringBuilder("Cursor:").append(cursorPosition).append(",selection:")
            .append(selections.toString()).toString();
    }
    
}
