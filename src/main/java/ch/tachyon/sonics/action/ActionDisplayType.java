/*
 * Component kinds an action asks for: plain, toggle, checkbox, radio.
 */
package ch.tachyon.sonics.action;

public enum ActionDisplayType {
   NORMAL,
   TOGGLE,
   CHECKBOX,
   RADIO
}
