/*
 * Enumerates the categories a tool can belong to.
 */
package ch.tachyon.sonics.core.tool;

public enum ToolType {
    SELECTOR, SELECTION_MODIFIER, EFFECT, INTERACTIVE, GENERATOR, ANALYSIS, PROPERTY
}
