package org.welrano.common.os;

import javax.swing.JFrame;

/**
 * Integration of an application with the desktop it runs on.
 * 
 * @see Integration#getIntegrator()
 */
public interface Integrator {

    /**
     * Hands the application's entries and file handling to the desktop.
     */
    void integrate(ApplicationDetails application);

    /**
     * Shows in the desktop's way whether the window holds unsaved changes.
     */
    void setModifiedStatus(JFrame frame, boolean modified);
}
