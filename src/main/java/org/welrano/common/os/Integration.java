package org.welrano.common.os;

import java.awt.Desktop;
import java.awt.event.ActionEvent;
import java.awt.desktop.AboutEvent;
import java.awt.desktop.AboutHandler;
import java.awt.desktop.AppReopenedEvent;
import java.awt.desktop.AppReopenedListener;
import java.awt.desktop.OpenFilesEvent;
import java.awt.desktop.OpenFilesHandler;
import java.awt.desktop.PreferencesEvent;
import java.awt.desktop.PreferencesHandler;
import java.awt.desktop.QuitEvent;
import java.awt.desktop.QuitHandler;
import java.awt.desktop.QuitResponse;
import java.io.File;

import javax.swing.Action;
import javax.swing.JFrame;
import javax.swing.JMenuItem;
import javax.swing.SwingUtilities;

/**
 * Finds the integration with the desktop: the application menu and file handlers of
 * {@link Desktop}, where the platform offers them.
 */
public class Integration {

    private Integration() {
        // prevents instantiation of this utility class
    }

    /**
     * @return The integrator, or null if the platform offers none of the application handlers
     */
    public static Integrator getIntegrator() {
        if (!Desktop.isDesktopSupported()) {
            return null;
        }
        Desktop desktop = Desktop.getDesktop();
        if (!desktop.isSupported(Desktop.Action.APP_ABOUT) && !desktop.isSupported(Desktop.Action.APP_PREFERENCES)
                && !desktop.isSupported(Desktop.Action.APP_QUIT_HANDLER)
                && !desktop.isSupported(Desktop.Action.APP_OPEN_FILE)) {
            return null;
        }
        return new DesktopIntegrator(desktop);
    }

    /**
     * Sets each handler the desktop supports. An entry the desktop shows itself (about, preferences,
     * quit in the application menu) is hidden from the application's own menus.
     */
    private static class DesktopIntegrator implements Integrator {
        private final Desktop desktop;

        DesktopIntegrator(Desktop desktop) {
            this.desktop = desktop;
        }

        public void integrate(final ApplicationDetails application) {
            if (desktop.isSupported(Desktop.Action.APP_ABOUT)) {
                desktop.setAboutHandler(new AboutHandler() {
                    public void handleAbout(AboutEvent e) {
                        perform(application.getAboutAction());
                    }
                });
                hide(application.getAboutMenuItem());
            }
            if (desktop.isSupported(Desktop.Action.APP_PREFERENCES)) {
                desktop.setPreferencesHandler(new PreferencesHandler() {
                    public void handlePreferences(PreferencesEvent e) {
                        perform(application.getPreferenceAction());
                    }
                });
                hide(application.getPreferenceMenuItem());
            }
            if (desktop.isSupported(Desktop.Action.APP_QUIT_HANDLER)) {
                desktop.setQuitHandler(new QuitHandler() {
                    public void handleQuitRequestWith(QuitEvent e, QuitResponse response) {
                        // The application's quit action asks about unsaved files and ends the
                        // program itself; the desktop's own quit is called off.
                        response.cancelQuit();
                        perform(application.getQuitAction());
                    }
                });
                hide(application.getQuitMenuItem());
            }
            if (desktop.isSupported(Desktop.Action.APP_OPEN_FILE)) {
                desktop.setOpenFileHandler(new OpenFilesHandler() {
                    public void openFiles(final OpenFilesEvent e) {
                        SwingUtilities.invokeLater(new Runnable() {
                            public void run() {
                                for (File file : e.getFiles()) {
                                    application.handleOpenFile(file);
                                }
                            }
                        });
                    }
                });
            }
            if (desktop.isSupported(Desktop.Action.APP_EVENT_REOPENED)) {
                desktop.addAppEventListener(new AppReopenedListener() {
                    public void appReopened(AppReopenedEvent e) {
                        application.handleReopen();
                    }
                });
            }
        }

        public void setModifiedStatus(JFrame frame, boolean modified) {
            // Read by the Mac OS X window decorations (the dot in the close button)
            frame.getRootPane().putClientProperty("Window.documentModified", modified);
        }

        private static void perform(final Action action) {
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    action.actionPerformed(new ActionEvent(Desktop.getDesktop(), ActionEvent.ACTION_PERFORMED, null));
                }
            });
        }

        private static void hide(JMenuItem item) {
            if (item != null) {
                item.setVisible(false);
            }
        }
    }
}
