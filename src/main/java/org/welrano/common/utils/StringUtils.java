package org.welrano.common.utils;

import java.text.MessageFormat;

public class StringUtils {

    /**
     * Formats the text with MessageFormat (<code>{0}</code> placeholders, quotes doubled). As in
     * java.util.logging, a text given without arguments is returned unchanged.
     */
    public static String format(String text, Object... args) {
        if (args == null || args.length == 0) {
            return text;
        }
        return MessageFormat.format(text, args);
    }

    /**
     * @return <code>true</code> if the text is null, empty or only whitespace
     */
    public static boolean isBlank(String text) {
        return text == null || text.trim().isEmpty();
    }

    public static boolean isNotBlank(String text) {
        return !isBlank(text);
    }
}
