/*
 * Checkbox that limits playback to the current file's selection through
 * Transport.setSelectionOnly. It follows the session's current file, moving its selection listener
 * from the old file to the new one. It is enabled only when that file has a non-empty selection.
 * Cursor moves and finished selection changes also set the tick automatically, but only while the
 * transport is not playing.
 */
package ch.tachyon.sonics.action.transport;

import ch.tachyon.sonics.action.ActionDisplayType;
import ch.tachyon.sonics.core.PlayState;
import ch.tachyon.sonics.core.Transport;
import ch.tachyon.sonics.data.Session;
import ch.tachyon.sonics.data.SessionAdapter;
import ch.tachyon.sonics.data.audio.AudioFile;
import ch.tachyon.sonics.data.selection.ISelection;
import ch.tachyon.sonics.data.selection.SelectionAdapter;
import ch.tachyon.sonics.data.selection.SelectionInfo;

import java.awt.event.ActionEvent;

public class PlaySelectionAction extends TransportActionBase
{
	/**
	 * Keeping a single instance lets the same object be removed from the previous file's
	 * selection.
	 */
	private final SelectionAdapter selAdapter = new SelAdapter();
	private AudioFile currentFile;
	
	public PlaySelectionAction()
	{
		super.setDetails("Play Selection Only", 'k', 79);
		super.setTooltip("Limit playback to the selected audio");
		setEnabled(false);
		setSelected(false);
	}
	
	@Override
	protected void init()
	{
		session.addSessionListener(new SessionAdapter()
		{
			@Override
			public void currentFileChanged(Session session, AudioFile audioFile)
			{
				if (currentFile != null)
				{
					currentFile.getSelection().removeSelectionListener(
						selAdapter);
				}
				
				currentFile = audioFile;
				
				if (currentFile != null)
				{
					currentFile.getSelection().addSelectionListener(selAdapter);
				}
				
				refreshState();
			}
		});
	}
	
	@Override
	protected int getIconSize()
	{
		return 20;
	}
	
	@Override
	public void setEnabled(boolean enabled)
	{
		// Disabling also unticks the box and restores full-range playback on the transport.
		if (!enabled)
		{
			setSelected(false);
			Transport transport = Transport.getInstance();
			transport.setSelectionOnly(false);
			transport.initRangeAndLoop();
		}
		super.setEnabled(enabled);
	}
	
	@Override
	protected boolean guiPreProcess(ActionEvent e) throws Exception
	{
		boolean checked = super.isSelected();
		Transport transport = Transport.getInstance();
		transport.setSelectionOnly(checked);
		transport.initRangeAndLoop();
		
		if (checked)
		{
			SelectionInfo info = currentFile.getSelection();
			
			long cursor = info.getCursorPosition();
			long selStart = info.getBoundingStartPosition();
			long selStop = info.getBoundingStopPosition();
			
			// The stop is exclusive. With a selection from 1000 to 2000, a cursor at 2500 or at
			// 2000 moves to 1000, while one at 1500 stays.
			if (cursor < selStart || cursor >= selStop)
			{
				info.setCursorPosition(selStart);
			}
		}
		
		return false;
	}
	
	@Override
	public ActionDisplayType getDisplayType()
	{
		return ActionDisplayType.CHECKBOX;
	}
	
	private void refreshState()
	{
		AudioFile currentFile = session.getCurrentFile();
		setEnabled(currentFile != null
			&& !currentFile.getSelection().isEmpty());
		setSelected(Transport.getInstance().isSelectionOnly());
	}
	
	private void autoRefreshSelected()
	{
		AudioFile currentFile = session.getCurrentFile();
		setEnabled(currentFile != null
			&& !currentFile.getSelection().isEmpty());
		
		// Tri-state: true when the cursor sits on a selection start, null (leave the state alone)
		// when it lies inside a selection past its start, and false otherwise. Later selections
		// overwrite earlier ones. For example, with selections 0 to 100 and 50 to 200 and the
		// cursor at 50, the first gives null and the second true.
		Boolean selected = false;
		if (currentFile != null)
		{
			SelectionInfo info = currentFile.getSelection();
			if (!info.isEmpty())
			{
				long cursorPosition = info.getCursorPosition();
				for (ISelection selection : info.getSelections())
				{
					long selStart = selection.getBoundingStartPosition();
					long selStop = selection.getBoundingStopPosition();
					
					if (cursorPosition == selStart)
					{
						selected = true;
						continue;
					}
					if (cursorPosition >= selStart
						&& cursorPosition < selStop)
					{
						selected = null;
					}
				}
			}
		}
		
		if (selected == null)
		{
			return;
		}
		
		// Update state only when not playing
		Transport transport = Transport.getInstance();
		// The tick and transport change only when the result differs from the current tick and the
		// transport is not playing.
		if (selected != isSelected()
			&& !transport.getPlayState().equals(PlayState.PLAY))
		{
			setSelected(selected);
			Transport.getInstance().setSelectionOnly(selected);
			Transport.getInstance().initRangeAndLoop();
		}
	}
	
	private class SelAdapter extends SelectionAdapter
	{
		@Override
		public void selectionChanged(SelectionInfo selectionInfo,
			ISelection oldSelection, ISelection newSelection,
			boolean isAdjusting)
		{
			// Intermediate events during an adjustment are skipped, and the state is re-evaluated
			// once the selection settles.
			if (!isAdjusting)
			{
				autoRefreshSelected();
			}
		}
		
		@Override
		public void cursorPositionChanged(SelectionInfo selectionInfo)
		{
			autoRefreshSelected();
		}
	}
}
