package ch.tachyon.sonics.action.view;

import ch.tachyon.sonics.data.Session;
import ch.tachyon.sonics.data.audio.AudioFile;
import ch.tachyon.sonics.data.view.AudioDataView;

import java.awt.event.KeyEvent;

import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

import org.welrano.common.audio.AudioMath;
import org.welrano.common.gui.AwtTools;

/**
 * Zoom in vertically, keeping always the center of the window.
 * 
 */
public class ZoomInVertAction extends ViewActionBase {

	
	//---------------------------
	// CONSTANTS
	//---------------------------

	/**
	 * The mininimum vertical span displayed
	 */
	private static final float  MIN_VERT_SPAN = (float) AudioMath.dbToLevel(-144.0);
	
	
	//---------------------------
	// PRIVATE MEMBERS
	//---------------------------

	/**
	 * Indicates if the last time that this action was checked, was vertically filled.
	 * This is used in order to be able to create the effect of constant focus even on tool-buttons
	 * when they become disabled.
	 */
	private boolean lastVerticalFit = true;
	

	//---------------------------
	// CONSTRUCTORS
	//---------------------------
	
	/**
     * Default constructor. Required by the JavaBeans specs.
     */
    public ZoomInVertAction() {
    	
    	this(null, null);
    }

    
    /**
     * Creates a zoom in action.
     * 
     * @param audioFile the audio file on which we will apply the view
     */
    public ZoomInVertAction(Session session, AudioFile audioFile) {
        
    	super(session, audioFile);

        super.setText("Zoom In Vertically");
        super.setMnemonic(KeyEvent.VK_V);
        super.addKeyboardShortcut(KeyStroke.getKeyStroke(KeyEvent.VK_I, KeyEvent.SHIFT_DOWN_MASK));
        
        // --- disabled if no file is passed
        setEnabled(audioFile != null);
    }


	/**
	 * Overriden to define the business logic of this action.
	 */
	@Override
	protected boolean getEnabled(AudioFile file, AudioDataView view) {
		
		// Enabled only while the span is above twice MIN_VERT_SPAN, the level of -144 dB. process
		// itself stops at one MIN_VERT_SPAN.
		if (view.getVerticalCeil()-view.getVerticalFloor() > MIN_VERT_SPAN*2)
		    return true;
		
		return false;
	}
	
	
	/**
	 * Overriden, to update the vertical fit indicator before the run.
	 */
	@Override
	protected void updateEnabledStatus() {
		
		super.updateEnabledStatus();
		
		if (getToolbarButton() == null)
			return;
		
		boolean verticalFit = isVerticalFit();
		
		// As with horizontal zoom, focus returns to the button only when the view changes back to
		// the full -1..1 range.
		if (lastVerticalFit == false && verticalFit == true) {
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					getToolbarButton().requestFocusInWindow();
				}
			});
		}
		
		lastVerticalFit = verticalFit;
	}
	
	
	/**
	 * Returns true when we don't have any vertical zoom set.
	 * 
	 * @return true when vertically fit.
	 */
	private boolean isVerticalFit() {
		
		AudioFile file = getAudioFile();
		
		if (file == null)
			return false;
		
		AudioDataView view = file.getView();
		
		// Exact float comparison: fit means the floor is exactly -1 and the ceil exactly 1.
		if (view.getVerticalFloor() != -1.0f || view.getVerticalCeil() != 1.0f)
			return false;
		
		return true;
	}


	/**
	 * Overriden to define the business logic of this action.
	 */
	@Override
    protected void process(AudioFile file, AudioDataView view) {

	    float floor = view.getVerticalFloor();
	    float ceil = view.getVerticalCeil();
	    
	    if (ceil-floor <= MIN_VERT_SPAN)
	    	return;
		
		int factor = AwtTools.isShiftClick(getModifiers()) ? 8 : 2;

		// Each side loses span*(1-sqrt(0.5))/factor, so a plain step scales the span by sqrt(0.5)
		// and two steps halve it: 2.0 becomes about 1.414. With Shift (factor 8), 2.0 becomes
		// about 1.854.
		float delta = (ceil-floor)*(1-(float)Math.sqrt(0.5))/factor;
		
		// shrink region
		floor += delta;
		ceil -= delta;
			
		// The arguments are ceil first, then floor. Both edges move by the same amount, so the
		// centre stays put.
		view.setVerticalRange(ceil, floor);
    }
}
