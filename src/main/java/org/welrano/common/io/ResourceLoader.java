package org.welrano.common.io;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;

/**
 * Reading of text resources.
 */
public class ResourceLoader {

    /**
     * Opens a UTF-8 text resource of the given class (see {@link Class#getResourceAsStream}).
     * 
     * @return a {@link BufferedReader} on the resource
     * @throws FileNotFoundException if there is no such resource
     */
    public static Reader getResourceReader(Class<?> forClass, String name) throws IOException {
        InputStream stream = forClass.getResourceAsStream(name);
        if (stream == null) {
            throw new FileNotFoundException("Resource " + name + " of " + forClass.getName() + " not found");
        }
        return new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8));
    }

    /**
     * Reads all the text of the reader; the caller closes it.
     */
    public static String getResourceAsString(Reader reader) throws IOException {
        StringBuilder result = new StringBuilder();
        char[] buffer = new char[4096];
        int read = reader.read(buffer);
        while (read >= 0) {
            result.append(buffer, 0, read);
            read = reader.read(buffer);
        }
        return result.toString();
    }
}
