package ch.tachyon.sonics.action.view;

import ch.tachyon.sonics.data.Session;
import ch.tachyon.sonics.data.audio.AudioFile;
import ch.tachyon.sonics.data.selection.SelectionInfo;
import ch.tachyon.sonics.data.view.AudioDataView;

import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;

/**
 * A view action that centers the view on the start of the selection and zooms in there
 */
public class ZoomSelectionStartAction extends ViewSelectionActionBase {

	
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
    public ZoomSelectionStartAction() {
        
        this(null, null);
    }
	
	
	/**
	 * Creates an action
	 * 
	 * @param session the session that this action will be associated with
	 * @param file the audio file that this action will be connected with.
	 */
	public ZoomSelectionStartAction(Session session, AudioFile file) {

		super(session, file);
		
        super.setDetails("Zoom Begin", KeyEvent.VK_B);
        super.setTooltip("Zoom in at the beginning of the selection or file");
        super.addKeyboardShortcut(KeyEvent.VK_B);
        
        // Sets the initial state from getEnabled rather than from file != null.
        updateEnabledStatus();
	}


	 
	/**
	 * Overriden to define the business logic of this action.
	 */
	@Override
	protected boolean getEnabled(AudioFile file, AudioDataView view) {
	
		// At MIN_VIEW_SPAN or less the action still recentres without zooming, so it stays enabled
		// until the centre already sits on the selection start.
		if (view.getStopPosition()-view.getStartPosition() > MIN_VIEW_SPAN)
		    return true;
		
		long startPos = view.getStartPosition();
		long stopPos = view.getStopPosition();
		SelectionInfo selInfo = file.getSelection();
		
		// Integer midpoint, rounded down: 100..109 gives 104.
		long middlePos = (startPos+stopPos)/2;
		long startSel = getStartSel(selInfo);
		
		if (middlePos != startSel)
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
		long startSel = getStartSel(selInfo);
		// Moving both ends by this offset puts the selection start in the centre at the same
		// width.
		long offset = startSel-middlePos;

		// move the region
		startPos += offset;
		stopPos += offset;
		
		// only zoom when the span is large enough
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
			// Near the file start the slide keeps the width, so the selection start is then no
			// longer centred.
			stopPos -= startPos;
			startPos = 0;
		}
		else if (stopPos > file.getLength()) {
			startPos -= stopPos-file.getLength();
			stopPos = file.getLength();
		}

		startPos = Math.max(0, startPos);
		stopPos = Math.min(file.getLength(), stopPos);

		// update the view
		view.setVisibleRange(startPos, stopPos);
	}
	
	
	/**
	 * Returns the start of the selection, or a position near the file start if nothing is selected.
	 * 
	 * @param selInfo the SelectionInfo we want to adjust
	 * @return the start position of the selection
	 */
	private long getStartSel(SelectionInfo selInfo) {
		
		// get the boundaries
		long startSel = selInfo.getBoundingStartPosition();
		
		// nothing selected - use a position near the beginning of the file
		if (startSel < 0)
			startSel = 4;
		
		// A negative bounding start means nothing is selected and becomes frame 4, the centre of
		// an 8-frame view starting at frame 0.
		return startSel;
	}
}
