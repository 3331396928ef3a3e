/*
 * Keeps one shared menu bar that owns the File, Edit, View, Transport and Help groups, all built
 * for one controller when the instance is first created. getInstance(controller) must run first;
 * getInstance() only returns what that call stored.
 */
package ch.tachyon.sonics.action;

import ch.tachyon.sonics.Controller;

public class MenuBar {

    /**
     * Null until the first getInstance(controller) call. Both accessors synchronize on the class,
     * so two concurrent first calls cannot build two bars.
     */
    private static MenuBar instance;

    private Controller controller;

    private FileMenu fileMenu;
    private EditMenu editMenu;
    private ViewMenu viewMenu;
    private TransportMenu transportMenu;
    private HelpMenu helpMenu;


    /**
     * Create menu bar.
     *
     * @param controller
     *            controller to operate on
     */
    private MenuBar(Controller controller) {
        this.controller = controller;

        fileMenu = new FileMenu(controller);
        editMenu = new EditMenu(controller);
        viewMenu = new ViewMenu(controller);
        transportMenu = new TransportMenu(controller);
        helpMenu = new HelpMenu(controller);
    }

    /**
     * After the first call the argument is used only by the assert, which runs only when
     * assertions are enabled and checks that the same controller is passed again.
     */
    public static synchronized MenuBar getInstance(Controller controller) {
        if (instance == null) {
            instance = new MenuBar(controller);
        }
        assert instance.getController() == controller;
        return instance;
    }

    /**
     * Returns null if getInstance(controller) has not yet run.
     */
    public static synchronized MenuBar getInstance() {
        return instance;
    }

    public Controller getController() {
        return controller;
    }

    public FileMenu getFileMenu() {
        return fileMenu;
    }

    public EditMenu getEditMenu() {
        return editMenu;
    }

    public ViewMenu getViewMenu() {
        return viewMenu;
    }

    public TransportMenu getTransportMenu() {
        return transportMenu;
    }

    public HelpMenu getHelpMenu() {
        return helpMenu;
    }
}
