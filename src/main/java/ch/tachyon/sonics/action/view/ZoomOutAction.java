package ch.tachyon.sonics.action.view;

import ch.tachyon.sonics.data.Session;
import ch.tachyon.sonics.data.audio.AudioFile;
import ch.tachyon.sonics.data.view.AudioDataView;

import java.awt.event.KeyEvent;

import org.welrano.common.gui.AwtTools;

/**
 * Zoom out, widening the visible range on both sides.
 * When pressed with the Shift key, it zooms out in finer steps.
 */
public class ZoomOutAction extends ViewActionBase {

	
	//----------------------------
	// CONSTRUCTORS
	//----------------------------
		
	/**
     * Default constructor. Required by the JavaBeans specs.
     */
    public ZoomOutAction() {
        
        this(null, null);
    }
	
	
	/**
	 * Creates a zoom out action.
	 * 
	 * @param session the session that this action will be associated with
	 * @param file the audio file that this action will be connected with.
	 */
	public ZoomOutAction(Session session, AudioFile file) {

		super(session, file);
		
        super.setDetails("Zoom Out", KeyEvent.VK_O);
        super.addKeyboardShortcut(KeyEvent.VK_O);

        // Starts disabled even when a file is given.
        setEnabled(false);
	}


	 
	/**
	 * Overriden to define the business logic of this action.
	 */
	@Override
	protected boolean getEnabled(AudioFile file, AudioDataView view) {
		
		// disabled when the whole file is already visible
		long startPos = view.getStartPosition();
		long stopPos = view.getStopPosition();
		
		// Disabled once the view covers the whole file.
		if (startPos <= 0 && stopPos >= file.getLength())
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
		
		int factor = AwtTools.isShiftClick(getModifiers()) ? 30 : 2;
		
		// Each side grows by half the span, which doubles it, or by a 30th with Shift: a span of
		// 1000 becomes 2000, or 1066 with Shift.
		long delta = (stopPos-startPos)/factor;
		
		// At least one frame per side, so spans too short for the division still grow.
		if (delta < 1)
			delta = 1;
		
		startPos -= delta;
		stopPos += delta;
		
		// make sure we are in frame range
		if (startPos < 0) {
			// Slide right by the overshoot, keeping the width. The clamps below cut any range
			// wider than the file.
			stopPos -= startPos;
			startPos = 0;
		}
		else if (stopPos > file.getLength()) {
			startPos -= stopPos-file.getLength();
			stopPos = file.getLength();
		}

		startPos = Math.max(0, startPos);
		stopPos = Math.min(file.getLength(), stopPos);
			
		view.setVisibleRange(startPos, stopPos);
	}
}
