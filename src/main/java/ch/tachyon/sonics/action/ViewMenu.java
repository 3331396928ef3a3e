/*
 * Builds the View menu group from five clusters, in this order: view type and appearance settings,
 * fit actions, zoom-to-selection start and stop, horizontal zoom, and vertical zoom. Each action
 * is appended to the inherited item list in call order, with null separators between the clusters.
 * addItem gives every action the controller passed to the super constructor and sets this menu as
 * parent. The fields keep the same instances, and the getters return them so callers can reach one
 * action without walking getItems().
 */
package ch.tachyon.sonics.action;

import ch.tachyon.sonics.Controller;
import ch.tachyon.sonics.action.view.ConfigureViewAction;
import ch.tachyon.sonics.action.view.FitFileAction;
import ch.tachyon.sonics.action.view.FitHorzAction;
import ch.tachyon.sonics.action.view.FitSelectionAction;
import ch.tachyon.sonics.action.view.FitVertAction;
import ch.tachyon.sonics.action.view.LookAndFeelAction;
import ch.tachyon.sonics.action.view.ViewTypeAction;
import ch.tachyon.sonics.action.view.ZoomInAction;
import ch.tachyon.sonics.action.view.ZoomInVertAction;
import ch.tachyon.sonics.action.view.ZoomOutAction;
import ch.tachyon.sonics.action.view.ZoomOutVertAction;
import ch.tachyon.sonics.action.view.ZoomSelectionStartAction;
import ch.tachyon.sonics.action.view.ZoomSelectionStopAction;

import java.awt.event.KeyEvent;

/**
 * View menu.
 */
public class ViewMenu extends MenuGroupBase {
    /**
     * Each field is assigned once, in the constructor, and refers to the object also stored in the
     * item list.
     */
    private ViewTypeAction viewTypeAction;
    private ConfigureViewAction configureViewAction;
    private LookAndFeelAction lookAndFeelAction;
    private FitFileAction fitFileAction;
    private FitSelectionAction fitSelectionAction;
    private ZoomSelectionStartAction zoomSelectionStartAction;
    private ZoomSelectionStopAction zoomSelectionStopAction;
    private ZoomInAction zoomInAction;
    private ZoomOutAction zoomOutAction;
    private FitHorzAction fitHorzAction;
    private ZoomInVertAction zoomInVertAction;
    private ZoomOutVertAction zoomOutVertAction;
    private FitVertAction fitVertAction;

    /**
     * Create <code>ViewMenu</code>.
     */
    public ViewMenu(Controller controller) {
        // Stores the controller in the final field that every later addItem call copies into its
        // action.
        super(controller);

        // Passes the label text and the AWT key code for V on to setDetails.
        super.setDetails("View", KeyEvent.VK_V);

        // View type and look-and-feel also take the controller in their constructors; the other
        // actions get it from addItem alone.
        viewTypeAction = new ViewTypeAction(controller);
        super.addItem(viewTypeAction);

        configureViewAction = new ConfigureViewAction();
        super.addItem(configureViewAction);

        lookAndFeelAction = new LookAndFeelAction(controller);
        super.addItem(lookAndFeelAction);

        // Separators are null entries: the four here give 17 entries in getItems(), of which
        // getChildren() returns the 13 actions.
        super.addSeparator();

        fitFileAction = new FitFileAction();
        super.addItem(fitFileAction);

        fitSelectionAction = new FitSelectionAction();
        super.addItem(fitSelectionAction);

        super.addSeparator();

        zoomSelectionStartAction = new ZoomSelectionStartAction();
        super.addItem(zoomSelectionStartAction);

        zoomSelectionStopAction = new ZoomSelectionStopAction();
        super.addItem(zoomSelectionStopAction);

        super.addSeparator();

        // Horizontal zoom in, zoom out and fit form one cluster. The vertical counterparts below
        // form the last cluster, with no separator after it.
        zoomInAction = new ZoomInAction();
        super.addItem(zoomInAction);

        zoomOutAction = new ZoomOutAction();
        super.addItem(zoomOutAction);

        fitHorzAction = new FitHorzAction();
        super.addItem(fitHorzAction);

        super.addSeparator();

        zoomInVertAction = new ZoomInVertAction();
        super.addItem(zoomInVertAction);

        zoomOutVertAction = new ZoomOutVertAction();
        super.addItem(zoomOutVertAction);

        fitVertAction = new FitVertAction();
        super.addItem(fitVertAction);
    }

    public ViewTypeAction getViewTypeAction() {
        return viewTypeAction;
    }

    public ConfigureViewAction getConfigureViewAction() {
        return configureViewAction;
    }

    public LookAndFeelAction getLookAndFeelAction() {
        return lookAndFeelAction;
    }

    public FitFileAction getFitFileAction() {
        return fitFileAction;
    }

    public FitSelectionAction getFitSelectionAction() {
        return fitSelectionAction;
    }

    public ZoomSelectionStartAction getZoomSelectionStartAction() {
        return zoomSelectionStartAction;
    }

    public ZoomSelectionStopAction getZoomSelectionStopAction() {
        return zoomSelectionStopAction;
    }

    public ZoomInAction getZoomInAction() {
        return zoomInAction;
    }

    public ZoomOutAction getZoomOutAction() {
        return zoomOutAction;
    }

    public FitHorzAction getFitHorzAction() {
        return fitHorzAction;
    }

    public ZoomInVertAction getZoomInVertAction() {
        return zoomInVertAction;
    }

    public ZoomOutVertAction getZoomOutVertAction() {
        return zoomOutVertAction;
    }

    public FitVertAction getFitVertAction() {
        return fitVertAction;
    }
}
