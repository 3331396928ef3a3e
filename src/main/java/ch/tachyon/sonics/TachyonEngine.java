/*
 * Runs the application without a window. It sets up logging, the app name, the plugin jars and the
 * AWT tools, then keeps a Controller with a fresh Session and no frame. Each execute gives an
 * action this controller, runs it, and blocks until ActionPool has no registered actions left.
 */
package ch.tachyon.sonics;

import ch.tachyon.sonics.action.ActionBase;
import ch.tachyon.sonics.data.Session;

import java.io.File;

import org.welrano.common.gui.AwtTools;
import org.welrano.common.log.LogFormatter;
import org.welrano.common.utils.AppUtils;
import org.welrano.common.utils.ClassLoaderUtils;
import org.welrano.common.utils.IDisposable;

public class TachyonEngine implements IDisposable {

    private static final String PLUGINS_DIRECTORY = "plugins";

    private final Controller controller;

    public TachyonEngine() {

        // Logging
        LogFormatter.setup();

        // Application name
        AppUtils.setAppName(Config.APP_NAME);

        // Add all plugins
        ClassLoaderUtils.addAllJarsToClassPath(new File(AppUtils.getApplicationDirectory(TachyonSonics.class), PLUGINS_DIRECTORY));

        // AWT tools
        AwtTools.init();

        // Build controller
        Session session = new Session();
        // A null frame makes Controller.quit dispose only the transport and the session.
        this.controller = new Controller(session, null);
    }

    public Controller getController() {
        return controller;
    }

    public Session getSession() {
        return controller.getSession();
    }

    public <A extends ActionBase> void execute(Class<A> actionType) throws InstantiationException, IllegalAccessException, InterruptedException {
        A action = actionType.newInstance();
        action.setController(controller);
        action.actionPerformed(null);
        // With a null self, waitForAllActions only waits, so this returns once the pool is empty,
        // including any actions the run started.
        ActionPool.waitForAllActions(null, false);
    }

    public void execute(ActionBase action) {
        action.setController(controller);
        action.actionPerformed(null);
        ActionPool.waitForAllActions(null, false);
    }

    // ====================== DISPOSE ============================== //

    @Override
    public void dispose() {
        controller.getSession().dispose();
    }

}
