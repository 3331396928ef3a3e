/*
 * Adapts the frame's about, preferences, quit and open actions to the OS integration interface,
 * handing out each action and its menu item. An open-file request from the OS becomes a run of the
 * open action.
 */
package ch.tachyon.sonics.gui;

import ch.tachyon.sonics.action.ActionBase;
import ch.tachyon.sonics.action.file.OpenAction;

import java.io.File;

import javax.swing.Action;
import javax.swing.JMenuItem;

import org.welrano.common.os.ApplicationDetails;

public class TachyonSonicsApp implements ApplicationDetails {

  private final ActionBase aboutAction;
  private final ActionBase preferenceAction;
  private final ActionBase quitAction;
  private final OpenAction openAction;

  /**
   * The actions come from the frame's menus, so any action the menus do not contain arrives here
   * as null.
   */
  public TachyonSonicsApp(ActionBase aboutAction, ActionBase preferenceAction,
          ActionBase quitAction, OpenAction openAction) {
    this.aboutAction = aboutAction;
    this.preferenceAction = preferenceAction;
    this.quitAction = quitAction;
    this.openAction = openAction;
  }

  @Override
  public Action getAboutAction() {
    return aboutAction;
  }

  @Override
  public JMenuItem getAboutMenuItem() {
    return aboutAction.getMenuItem();
  }

  @Override
  public Action getPreferenceAction() {
    return preferenceAction;
  }

  @Override
  public JMenuItem getPreferenceMenuItem() {
    return preferenceAction.getMenuItem();
  }

  @Override
  public Action getQuitAction() {
    return quitAction;
  }

  @Override
  public JMenuItem getQuitMenuItem() {
    return quitAction.getMenuItem();
  }

  @Override
  public boolean handleOpenFile(File file) {
    // The file is staged on the open action for this one call and then cleared, so a later open
    // from the menu does not pick it up again; the request always reports success.
    File[] files = {file};
    openAction.setFilesToOpen(files);
    openAction.actionPerformed(null);
    openAction.setFilesToOpen(null);
    return true;
  }

  @Override
  public boolean handleReopen() {
    // return false if you don't yet open a main window by default!
    return false;
  }
}
