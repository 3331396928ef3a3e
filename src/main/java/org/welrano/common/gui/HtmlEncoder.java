package org.welrano.common.gui;

import java.text.MessageFormat;

/**
 * Builds HTML texts for Swing components from a pattern and plain-text values.
 */
public class HtmlEncoder {

    private HtmlEncoder() {
        // prevents instantiation of this utility class
    }

    /**
     * Formats the HTML pattern as {@link MessageFormat} does, with each argument escaped first:
     * the HTML special characters become entities and line breaks become &lt;br&gt;. Null
     * arguments stay null.
     */
    public static String escape(String pattern, Object... args) {
        Object[] escaped = new Object[args.length];
        for (int i = 0; i < args.length; i++) {
            escaped[i] = args[i] == null ? null : escape(args[i].toString());
        }
        return MessageFormat.format(pattern, escaped);
    }

    private static String escape(String text) {
        StringBuilder result = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
            case '&':
                result.append("&amp;");
                break;
            case '<':
                result.append("&lt;");
                break;
            case '>':
                result.append("&gt;");
                break;
            case '"':
                result.append("&quot;");
                break;
            case '\n':
                result.append("<br>");
                break;
            default:
                result.append(c);
            }
        }
        return result.toString();
    }
}
