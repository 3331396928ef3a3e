package org.welrano.common.audio.device;

import java.text.MessageFormat;

/**
 * Thrown when an audio device cannot be opened or set up as requested.
 */
public class AudioException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * @param pattern the message, in {@link MessageFormat} syntax ({0}, {1}, ...)
     * @param arguments the values for the placeholders of the pattern
     */
    public AudioException(String pattern, Object... arguments) {
        super(MessageFormat.format(pattern, arguments));
    }
}
