package ch.tachyon.sonics.action.view;

import ch.tachyon.sonics.data.Session;
import ch.tachyon.sonics.data.audio.AudioFile;
import ch.tachyon.sonics.data.selection.SelectionInfo;
import ch.tachyon.sonics.data.view.AudioDataView;

import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;

/**
 * A view action that centers the view on the end of the selection and zooms in there
 */
public class ZoomSelectionStopAction extends ViewSelectionActionBase {


	//--------------------------
	// CONSTANTS
	//--------------------------

	/**
	 * The mininimum number of points displayed
	 */
	private static final int MIN_VIEW_SPAN = 8;

	
	//----------------------------
	// CONSTRUCTORS
	//----------------------------
		
	/**
     * Default constructor. Required by the JavaBeans specs.
     */
    public ZoomSelectionStopAction() {
        
        this(null, null);
    }
	
    
	/**
	 * Creates an action
	 * 
	 * @param session the session that this action will be associated with
	 * @param file the audio file that this action will be connected with.
	 */
	public ZoomSelectionStopAction(Session session, AudioFile file) {

		super(session, file);
        super.setDetails("Zoom End", KeyEvent.VK_E);
        super.setTooltip("Zoom in at the end of the selection or file");
        super.addKeyboardShortcut(KeyEvent.VK_E);
        
        // Sets the initial state from getEnabled rather than from file != null.
        updateEnabledStatus();
	}


	 
	/**
	 * Overriden to define the business logic of this action.
	 */
	@Override
	protected boolean getEnabled(AudioFile file, AudioDataView view) {
	
		// At MIN_VIEW_SPAN or less the action still recentres without zooming, so it stays enabled
		// until the centre already sits on the selection end.
		if (view.getStopPosition()-view.getStartPosition() > MIN_VIEW_SPAN)
		    return true;
		
		long startPos = view.getStartPosition();
		long stopPos = view.getStopPosition();
		SelectionInfo selInfo = file.getSelection();
		
		// Integer midpoint, rounded down: 100..109 gives 104.
		long middlePos = (startPos+stopPos)/2;
		long stopSel = getStopSel(file, selInfo);
		
		if (middlePos != stopSel)
			return true;
		
		return false;
	}
	
	
	/**
	 * Overriden to define the business logic of this action.
	 * Performs the scroll.
	 */ 
	@Override
	protected void process(AudioFile file, AudioDataView view) {
	
		long startPos = view.getStartPosition();
		long stopPos = view.getStopPosition();
		SelectionInfo selInfo = file.getSelection();
		
		long middlePos = (startPos+stopPos)/2;
		long stopSel = getStopSel(file, selInfo);
		// Moving both ends by this offset puts the selection end in the centre at the same width.
		long offset = stopSel-middlePos;

		// move the region
		startPos += offset;
		stopPos += offset;

		// check if we can modify the view span
		if (stopPos-startPos > MIN_VIEW_SPAN) {
	
			// finer steps with Shift
			int factor = (getModifiers() & InputEvent.SHIFT_MASK) == 0 ? 4 : 32;
			// A quarter of the span comes off each side, or a 32nd with Shift.
			long delta = (stopPos-startPos)/factor;
		
			// shrink region unless Ctrl or Alt is held
			if ((getModifiers() & (InputEvent.CTRL_MASK | InputEvent.ALT_MASK)) == 0) {
				// With Ctrl or Alt held the action only recentres.
				startPos += delta;
				stopPos -= delta;
			}
		}
		
		// make sure we are in frame range
		if (startPos < 0) {
			stopPos -= startPos;
			startPos = 0;
		}
		else if (stopPos > file.getLength()) {
			// Near the file end the slide keeps the width, so the selection end is then no longer
			// centred.
			startPos -= stopPos-file.getLength();
			stopPos = file.getLength();
		}

		startPos = Math.max(0, startPos);
		stopPos = Math.min(file.getLength(), stopPos);

		// update the view
		view.setVisibleRange(startPos, stopPos);
	}

	
	/**
	 * Returns the end of the selection, or a position near the file end if nothing is selected.
	 * 
	 * @param file the audio file selection we want to adjust
	 * @param selInfo the SelectionInfo we want to adjust
	 * @return the stop position of the selection
	 */
	private long getStopSel(AudioFile file, SelectionInfo selInfo) {
		
		// get the boundaries
		long stopSel = selInfo.getBoundingStopPosition();
		
		// nothing selected - use a position near the end of the file
		if (stopSel < 0)
			stopSel = file.getLength()-4;
		
		// A negative bounding stop means nothing is selected and becomes length-4, the centre of
		// an 8-frame view ending at the file length.
		return stopSel;
	}
}
