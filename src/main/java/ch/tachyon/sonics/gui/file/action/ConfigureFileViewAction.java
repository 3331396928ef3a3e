/*
 * Declares an action that adds no members of its own to ActionBase.
 */
package ch.tachyon.sonics.gui.file.action;

import ch.tachyon.sonics.action.ActionBase;

public class ConfigureFileViewAction
    extends ActionBase
{
}
