package ch.tachyon.tunnel.engine.gui;

import ch.tachyon.tunnel.host.IProcessingInfo;
import ch.tachyon.tunnel.host.effect.IParameter;

import javax.swing.JComponent;

/**
 * Builds the control that edits one parameter, according to its type.
 */
public class ParameterGuiBuilder {

    private ParameterGuiBuilder() {}

    /**
     * Returns a check box for a boolean, a combo box for an enum and a slider with a spinner for a
     * number.
     */
    public static JComponent createControl(IParameter parameter, IProcessingInfo info) {
        Class<?> type = parameter.getType();
        if (type == boolean.class || type == Boolean.class) {
            return new BooleanControl(parameter);
        } else if (type.isEnum()) {
            return new EnumControl(parameter);
        } else {
            return new DoubleControl(parameter, info);
        }
    }

    /**
     * Turns a text into HTML, escaping markup and keeping its line breaks, for use as a tooltip.
     */
    public static String formatMultiLineAsHtml(String text) {
        StringBuilder result = new StringBuilder("<html>");
        for (int i = 0; i < text.length(); i++) {
            char ch = text.charAt(i);
            if (ch == '\n') {
                result.append("<br>");
            } else if (ch == '<') {
                result.append("&lt;");
            } else if (ch == '>') {
                result.append("&gt;");
            } else if (ch == '&') {
                result.append("&amp;");
            } else {
                result.append(ch);
            }
        }
        result.append("</html>");
        return result.toString();
    }
}
