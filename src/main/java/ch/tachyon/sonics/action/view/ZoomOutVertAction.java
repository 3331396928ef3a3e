package ch.tachyon.sonics.action.view;

import ch.tachyon.sonics.data.Session;
import ch.tachyon.sonics.data.audio.AudioFile;
import ch.tachyon.sonics.data.view.AudioDataView;

import java.awt.event.KeyEvent;

import javax.swing.KeyStroke;

import org.welrano.common.gui.AwtTools;

/**
 * Zoom out vertically, keeping always the center of the window.
 * 
 */
public class ZoomOutVertAction extends ViewActionBase {

	
	//---------------------------
	// CONSTANTS
	//---------------------------

	private static final float MIN_FLOOR = -2.0f;
	/**
	 * The vertical range never grows beyond -2..2.
	 */
	private static final float MAX_CEIL = 2.0f;
	

	//---------------------------
	// CONSTRUCTORS
	//---------------------------
	
	/**
     * Default constructor. Required by the JavaBeans specs.
     */
    public ZoomOutVertAction() {
    	
    	this(null, null);
    }

    
    /**
     * Creates a zoom out action.
     * 
     * @param audioFile the audio file on which we will apply the view
     */
    public ZoomOutVertAction(Session session, AudioFile audioFile) {
        
    	super(session, audioFile);

        super.setText("Zoom Out Vertically");
        super.setMnemonic(KeyEvent.VK_E);
        super.addKeyboardShortcut(KeyStroke.getKeyStroke(KeyEvent.VK_O, KeyEvent.SHIFT_DOWN_MASK));
        
        // --- disabled if no file is passed
        setEnabled(audioFile != null);
    }


	/**
	 * Overriden to define the business logic of this action.
	 */
	@Override
	protected boolean getEnabled(AudioFile file, AudioDataView view) {
		
		// Enabled while either edge has not yet reached its limit.
		if (view.getVerticalFloor() > MIN_FLOOR || view.getVerticalCeil() < MAX_CEIL)
		    return true;
		
		return false;
	}


	/**
	 * Overriden to define the business logic of this action.
	 */
	@Override
    protected void process(AudioFile file, AudioDataView view) {

	    float floor = view.getVerticalFloor();
	    float ceil = view.getVerticalCeil();
	    float factor = AwtTools.isShiftClick(getModifiers()) ? 10.414f : 2.0f;

		// Each side grows by span*(sqrt(2)-1)/factor, so a plain step scales the span by sqrt(2):
		// 1.414 becomes about 2.0. With Shift the span grows by about 8 percent.
		float delta = (ceil-floor)*((float)Math.sqrt(2)-1.0f)/factor;
		
		// grow region
		floor -= delta;
		ceil += delta;
			
		// check bounds
		if (floor < MIN_FLOOR) {
			
			// Shift the whole range up by the overshoot, keeping its span.
			ceil += (MIN_FLOOR-floor);
			floor = MIN_FLOOR;
		}
		else if (ceil > MAX_CEIL) {
			
			floor -= (ceil-MAX_CEIL);
			ceil = MAX_CEIL;
		}
		
		// safety checks
		if (floor < MIN_FLOOR)
			floor = MIN_FLOOR;
		
		// A span over 4 cannot fit even after sliding, so both edges end up clamped to -2..2.
		if (ceil > MAX_CEIL)
			ceil = MAX_CEIL;
			
		// The arguments are ceil first, then floor.
		view.setVerticalRange(ceil, floor);
    }
}
