/*
 * Declares an empty public class with no fields or methods.
 */
package ch.tachyon.sonics.gui.icon;

public class Icons {
}
