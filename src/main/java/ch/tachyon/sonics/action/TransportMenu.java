/*
 * Builds the Transport menu group: the constructor creates the playback and seek actions, then
 * loop, play-selection and scrolling, then record. It appends each one in order to the inherited
 * item list and puts null separators between the clusters. addItem gives each action the
 * controller passed to the super constructor and sets this menu as its parent; no action here
 * takes the controller in its own constructor. The fields hold the same instances as the list, and
 * the getters return them for direct access.
 */
package ch.tachyon.sonics.action;

import ch.tachyon.sonics.Controller;
import ch.tachyon.sonics.action.transport.LoopAction;
import ch.tachyon.sonics.action.transport.PauseAction;
import ch.tachyon.sonics.action.transport.PlayAction;
import ch.tachyon.sonics.action.transport.PlaySelectionAction;
import ch.tachyon.sonics.action.transport.RecordAction;
import ch.tachyon.sonics.action.transport.ScrollingAction;
import ch.tachyon.sonics.action.transport.SeekBackwardAction;
import ch.tachyon.sonics.action.transport.SeekForwardAction;
import ch.tachyon.sonics.action.transport.SkipToEndAction;
import ch.tachyon.sonics.action.transport.SkipToStartAction;
import ch.tachyon.sonics.action.transport.StopAction;

import java.awt.event.KeyEvent;

/**
 * Transport menu.
 */
public class TransportMenu extends MenuGroupBase {
    private StopAction stopAction;
    private SkipToStartAction skipToStartAction;
    private SeekBackwardAction seekBackwardAction;
    private PlayAction playAction;
    private PauseAction pauseAction;
    private SeekForwardAction seekForwardAction;
    private SkipToEndAction skipToEndAction;
    private LoopAction loopAction;
    private PlaySelectionAction playSelectionAction;
    private ScrollingAction scrollingAction;
    private RecordAction recordAction;

    /**
     * Create <code>TransportMenu</code>.
     */
    public TransportMenu(Controller controller) {
        // Stores the controller in the final field that every later addItem call copies into its
        // action.
        super(controller);

        // Passes the label text and the AWT key code for T on to setDetails.
        super.setDetails("Transport", KeyEvent.VK_T);

        // The first seven actions form one cluster in this order. Because addItem appends, moving
        // a call here moves its entry in getItems().
        stopAction = new StopAction();
        super.addItem(stopAction);

        skipToStartAction = new SkipToStartAction();
        super.addItem(skipToStartAction);

        seekBackwardAction = new SeekBackwardAction();
        super.addItem(seekBackwardAction);

        playAction = new PlayAction();
        super.addItem(playAction);

        pauseAction = new PauseAction();
        super.addItem(pauseAction);

        seekForwardAction = new SeekForwardAction();
        super.addItem(seekForwardAction);

        skipToEndAction = new SkipToEndAction();
        super.addItem(skipToEndAction);

        // With two null separators the list holds 13 entries, 11 actions and 2 nulls, and
        // getChildren() returns the 11 actions.
        super.addSeparator();

        loopAction = new LoopAction();
        super.addItem(loopAction);

        playSelectionAction = new PlaySelectionAction();
        super.addItem(playSelectionAction);

        scrollingAction = new ScrollingAction();
        super.addItem(scrollingAction);

        super.addSeparator();

        recordAction = new RecordAction();
        super.addItem(recordAction);
    }

    public StopAction getStopAction() {
        return stopAction;
    }

    public SkipToStartAction getSkipToStartAction() {
        return skipToStartAction;
    }

    public SeekBackwardAction getSeekBackwardAction() {
        return seekBackwardAction;
    }

    public PlayAction getPlayAction() {
        return playAction;
    }

    public PauseAction getPauseAction() {
        return pauseAction;
    }

    public SeekForwardAction getSeekForwardAction() {
        return seekForwardAction;
    }

    public SkipToEndAction getSkipToEndAction() {
        return skipToEndAction;
    }

    public LoopAction getLoopAction() {
        return loopAction;
    }

    public PlaySelectionAction getPlaySelectionAction() {
        return playSelectionAction;
    }

    public ScrollingAction getScrollingAction() {
        return scrollingAction;
    }

    public RecordAction getRecordAction() {
        return recordAction;
    }
}
