package ch.tachyon.sonics.data.selection;

/**
 * A playback adapter that will receive playback related events.
 */
public interface PlaybackListener {
    
    /**
     * The playback position has changed.
     * 
     * @param info The selection info fired by this event.
     */
    public void playbackPositionChanged(SelectionInfo info);
    
}
