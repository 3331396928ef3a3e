package ch.tachyon.sonics.action.transport;

import ch.tachyon.sonics.core.PlayState;
import ch.tachyon.sonics.core.Transport;
import ch.tachyon.sonics.core.TransportAdapter;
import ch.tachyon.sonics.data.Session;
import ch.tachyon.sonics.data.SessionAdapter;
import ch.tachyon.sonics.data.audio.AudioChannel;
import ch.tachyon.sonics.data.audio.AudioFile;
import ch.tachyon.sonics.data.selection.ISelection;
import ch.tachyon.sonics.data.selection.PlaybackListener;
import ch.tachyon.sonics.data.selection.SelectionAdapter;
import ch.tachyon.sonics.data.selection.SelectionInfo;
import ch.tachyon.sonics.data.view.AudioDataView;
import ch.tachyon.sonics.data.view.AudioFileViewListener;

/**
 * Base Action for Skip/Seek Transport Actions
 * 
 *
 */
public abstract class SeekActionBase extends TransportActionBase implements AudioFileViewListener {

	private AudioFile currentFile;
	private final StateAdapter selAdapter = new StateAdapter();
	private final TransportAdapter playbackAdapter = new PlaybackAdapter();
	
	// Last known playback state, so the state is only refreshed when the playback position
	// reaches zero, reaches or leaves the view start, or enters/leaves the view, not on every
	// position change
	private boolean playbackZero = true;
	private boolean playbackVisible = false;
	private boolean playbackAtViewStart = false;
	
	@Override
	protected void init() {
		this.session.addSessionListener(new SessionAdapter() {
			
			public void currentFileChanged(Session session, AudioFile newFile) {
				SeekActionBase.this.currentFileChanged(newFile);
			}
			
		});		
	}

	// Manage listeners when current audio file changes
	private void currentFileChanged(AudioFile newFile) {
		// Listeners are detached from the old file first, so its selection, view or transport
		// events no longer trigger refreshes for a file that is no longer current.
		if (this.currentFile != null) {
			// Unregister all listeners from old file
			currentFile.getView().removeViewListener(this);
			currentFile.getSelection().removePlaybackListener(selAdapter);
			currentFile.getSelection().removeSelectionListener(selAdapter);
			// The transport adapter is registered only while a file is current, so it is added at
			// most once per file switch.
			Transport.getInstance().removeTransportAdapter(playbackAdapter);
		}
		// Register all listeners for new file
		this.currentFile = newFile;
		if (this.currentFile != null) {
			currentFile.getSelection().addSelectionListener(selAdapter);
			currentFile.getSelection().addPlaybackListener(selAdapter);
			currentFile.getView().addViewListener(this);
			Transport.getInstance().addTransportAdapter(playbackAdapter);
		}
		// Refresh toolbar icon
		refreshState();
	}
	
	// Get cursor or playback position depending on playback state (-1 if there is no current file)
	protected long getCursorPosition() {
		// Returns the playback position whenever the transport is not stopped, so subclasses seek
		// relative to where audio is heard.
		if (this.currentFile == null) return -1L;
		else {
			if (Transport.getInstance().getPlayState() == PlayState.STOP) return this.currentFile.getSelection().getCursorPosition();
			else return this.currentFile.getSelection().getPlaybackPosition();
		}
	}
	
	// Listener for adjusting when (un)available
	private class StateAdapter extends SelectionAdapter implements PlaybackListener {

		@Override
		public void selectionChanged(SelectionInfo selectionInfo, ISelection oldSel, ISelection newSel, boolean adjusting) {
			refreshState();
		}

		@Override
		public void cursorPositionChanged(SelectionInfo selectionInfo) {
			refreshState();
		}

		@Override
		public void playbackPositionChanged(SelectionInfo selectionInfo) {
			// This uses getCursorPosition, so it is the playback position while playing.
			// currentFile is non-null here because this listener is only attached to the current
			// file.
			long playbackPos = SeekActionBase.this.getCursorPosition();
			long viewStart = currentFile.getView().getStartPosition();
			long viewStop = currentFile.getView().getStopPosition();
			boolean zero = playbackPos <= 0;
			boolean visible = playbackPos >= viewStart && playbackPos <= viewStop;
			boolean atViewStart = playbackPos <= viewStart;
			// Refreshes only on a transition. Moving from 1000 to 1001 inside a view of 0..5000
			// changes neither flag, so no refresh happens.
			if (playbackZero != zero || playbackVisible != visible || playbackAtViewStart != atViewStart) {
				playbackZero = zero;
				playbackVisible = visible;
				playbackAtViewStart = atViewStart;
				refreshState();
			}
		}
	}

	private class PlaybackAdapter extends TransportAdapter {

		@Override
		public void playStateChanged(Transport transport, PlayState oldState, PlayState newState) {
			refreshState();
		}

	
	}
	
	/**
	 * Called from every listener above; implementations must tolerate a null current file.
	 */
	protected abstract void refreshState();
	
	@Override
	public void viewChanged(AudioDataView audioDataView) {
		refreshState();
	}

	@Override
	public void channelSizeChanged(AudioChannel audioChannel, long oldSize, long newSize) {
		refreshState();
	}
}
