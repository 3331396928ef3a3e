package ch.tachyon.sonics.action.view;

import ch.tachyon.sonics.core.PlayState;
import ch.tachyon.sonics.core.Transport;
import ch.tachyon.sonics.data.Session;
import ch.tachyon.sonics.data.audio.AudioFile;
import ch.tachyon.sonics.data.selection.ISelection;
import ch.tachyon.sonics.data.selection.SelectionInfo;
import ch.tachyon.sonics.data.view.AudioDataView;

import java.awt.event.KeyEvent;

import javax.swing.SwingUtilities;

import org.welrano.common.gui.AwtTools;

/**
 * Zoom in, keeping, as much as possible, the cursor still in the screen.
 * 
 */
public class ZoomInAction extends ViewActionBase {

	
	//--------------------------
	// PUBLIC CONSTANTS
	//--------------------------

	/**
	 * The mininimum number of points displayed
	 */
	public static final int MIN_VIEW_SPAN = 8;
	
	
	//--------------------------
	// PRIVATE MEMBERS
	//--------------------------

	/**
	 * Indicates if the last time that this action was checked, was horizontally filled.
	 * This is used in order to be able to create the effect of constant focus even on tool-buttons
	 * when they become disabled.
	 */
	private boolean lastHorizontalFit = true;
	
	
	//--------------------------
	// CONSTRUCTORS
	//--------------------------

	/**
     * Default constructor. Required by the JavaBeans specs.
     */
    public ZoomInAction() {
        
        this(null, null);
    }
	
    
	/**
	 * Creates a zoom in action.
	 * 
	 * @param session the session that this action will be associated with
	 * @param file the audio file that this action will be connected with.
	 */
	public ZoomInAction(Session session, AudioFile file) {

		super(session, file);
		
        super.setDetails("Zoom In", KeyEvent.VK_I);
        super.addKeyboardShortcut(KeyEvent.VK_I);

        // --- disabled if no file is passed
        setEnabled(file != null);
	}


	 
	/**
	 * Overriden to define the business logic of this action.
	 */
	@Override
	protected boolean getEnabled(AudioFile file, AudioDataView view) {
		
		// Enabled only while more than MIN_VIEW_SPAN frames are visible. process applies the same
		// limit.
		if (view.getStopPosition()-view.getStartPosition() > MIN_VIEW_SPAN)
			return true;
		
		return false;
	}
	
	
	/**
	 * Overriden, to update the Horizontal fit indicator before the run.
	 */
	@Override
	protected void updateEnabledStatus() {
		
		super.updateEnabledStatus();
		
		// Without a toolbar button there is no focus to restore, so the fit state is not tracked
		// either.
		if (getToolbarButton() == null)
			return;
		
		boolean horizontalFit = isHorizontalFit();
		
		// Focus is requested only on the change from zoomed to fit, for example after zooming out
		// to the whole file. invokeLater defers the request until the current event has been
		// handled.
		if (lastHorizontalFit == false && horizontalFit == true) {
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					getToolbarButton().requestFocusInWindow();
				}
			});
		}
		
		lastHorizontalFit = horizontalFit;
	}
	
	
	/**
	 * Returns true when we don't have any horizontal zoom set.
	 * 
	 * @return true when horizontaly fit.
	 */
	private boolean isHorizontalFit() {
		
		AudioFile file = getAudioFile();
		
		if (file == null)
			return false;
		
		AudioDataView view = file.getView();
		
		long startPos = view.getStartPosition();
		long stopPos = view.getStopPosition();
		
		// Fit means the view covers exactly frame 0 to the file length.
		if (startPos != 0 || stopPos != file.getLength())
			return false;	
		
		return true;
	}
	
	
	/**
	 * Overriden to define the business logic of this action.
	 */
	@Override
	protected void process(AudioFile file, AudioDataView view) {

		long startPos = view.getStartPosition();
		long stopPos = view.getStopPosition();
		// Half the current span, used to recentre on a cursor at the same width: a view of
		// 1000..3000 with the cursor at 5000 becomes 4000..6000.
		long viewSpan = (stopPos-startPos)/2;
		
		if (stopPos-startPos <= MIN_VIEW_SPAN)
			return;
		
		long cursorPos = file.getSelection().getCursorPosition();
		
		// Each side loses a quarter of the span, or a 32nd with Shift. A span of 3200 becomes
		// 1600, or 3000 with Shift.
		int factor = AwtTools.isShiftClick(getModifiers()) ? 32 : 4;

		long delta = (stopPos-startPos)/factor;
		
        // The edit cursor wins over the playback cursor. When neither is visible, the zoom keeps
        // the current centre.
        if (isCursorAloneAndVisible(file, view)){

            // --- shift the start and stop position according to the location of the cursor
			startPos = cursorPos - viewSpan;
			stopPos = cursorPos + viewSpan;
		}
        else if (isPlaybackCursorVisible(file, view)){
        	long playbackPos = file.getSelection().getPlaybackPosition();
        	startPos = playbackPos - viewSpan;
			stopPos = playbackPos + viewSpan;
        }
		
		// shrink region
		startPos += delta;
		// Recentring can push the range past either end of the file.
		stopPos -= delta;
		
		// make sure we are in frame range
		if (startPos < 0) {
			// Slide right by the overshoot, keeping the width: -300..1300 becomes 0..1600.
			stopPos -= startPos;
			startPos = 0;
		}
		else if (stopPos > file.getLength()) {
			startPos -= stopPos-file.getLength();
			stopPos = file.getLength();
		}

		// After sliding, a range wider than the file can still overshoot, so both ends are
		// clamped.
		startPos = Math.max(0, startPos);
		stopPos = Math.min(file.getLength(), stopPos);
			
		view.setVisibleRange(startPos, stopPos);
	}
	
	
	/**
	 * Returns true if the cursor is inside visible range and does not lie on any selection edge.
	 * 
	 * @param file the file we are examining
	 * @param view the view we use to check the visible range
	 * @return true if we only have a cursor
	 */
	private boolean isCursorAloneAndVisible(AudioFile file, AudioDataView view) {
		
		SelectionInfo selection = file.getSelection();
		long cursorPos = selection.getCursorPosition();
		long visStartPos = view.getStartPosition();
		long visStopPos = view.getStopPosition();
		
		// A cursor at or before frame 0 is never used for centring.
		if (cursorPos <= 0)
			return false;
		
		if (cursorPos < visStartPos || cursorPos > visStopPos)
			return false;
		
		// A cursor on an edge of any selection counts as part of that selection, not as a lone
		// cursor.
		for (ISelection sel: selection.getSelections()) {
			long startPos = sel.getBoundingStartPosition();
			long stopPos = sel.getBoundingStopPosition();
			
			if (cursorPos == startPos || cursorPos == stopPos)
				return false;
		}
		
		return true;
	}
	
    
    /**
     * Analyzes if the playback cursor is visible according to the current view.
     * 
     * @param file the audio file that we are analyzing
     * @param view the view in use
     * @return true when the playback cursor is visible
     */
    private boolean isPlaybackCursorVisible(AudioFile file, AudioDataView view){
    	
    	Transport transport = Transport.getInstance();
    	
    	// The playback position is used only while the transport is not stopped.
    	if (transport.getPlayState() == PlayState.STOP)
    		return false;
    	
    	SelectionInfo selection = file.getSelection();
		long cursorPos = selection.getPlaybackPosition();
		long visStartPos = view.getStartPosition();
		long visStopPos = view.getStopPosition();
		
		if (cursorPos <= 0)
			return false;
		
		if (cursorPos < visStartPos || cursorPos > visStopPos)
			return false;
    	
		return true;
    }
}
