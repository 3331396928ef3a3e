/*
 * Helpers that close resources without checked exceptions and load a properties stream written in
 * UTF-8. A closing failure surfaces as an unchecked exception whose type depends on the running
 * Java version, as reported by Utils.
 */
package ch.tachyon.tunnel.utils;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.nio.charset.Charset;
import java.util.Properties;

public class IOUtils {
    public static void close(Closeable c) {
        // Null is ignored; an IOException from close is rethrown unchecked.
        if (c == null) return;
        try {
            c.close();
        } catch (IOException ex) {
            if (Utils.isBelowJava18()) {
                throw new RuntimeException(ex);
            } else {
                // We have Java 8 or newer
                try {
                    // UncheckedIOException is looked up by name rather than referenced directly,
                    // so this class still loads on runtimes older than Java 8 that lack it. If any
                    // reflective step fails, the stack trace is printed and a plain
                    // RuntimeException wraps the original exception.
                    Class<?> clazz = Class.forName("java.io.UncheckedIOException");
                    Constructor<?> cons = clazz.getConstructor(IOException.class);
                    RuntimeException rex = (RuntimeException)cons.newInstance(ex);
                    throw rex;
                } catch (ClassNotFoundException ex1) {
                    ex1.printStackTrace();
                    throw new RuntimeException(ex);
                } catch (SecurityException ex1) {
                    ex1.printStackTrace();
                    throw new RuntimeException(ex);
                } catch (NoSuchMethodException ex1) {
                    ex1.printStackTrace();
                    throw new RuntimeException(ex);
                } catch (IllegalArgumentException ex1) {
                    ex1.printStackTrace();
                    throw new RuntimeException(ex);
                } catch (InstantiationException ex1) {
                    ex1.printStackTrace();
                    throw new RuntimeException(ex);
                } catch (IllegalAccessException ex1) {
                    ex1.printStackTrace();
                    throw new RuntimeException(ex);
                } catch (InvocationTargetException ex1) {
                    ex1.printStackTrace();
                    throw new RuntimeException(ex);
                }
            }
        }
    }

    public static void close(Object c) {
        // Null and objects that are not Closeable are ignored, since instanceof is false for both.
        if (c instanceof Closeable) {
            close((Closeable)c);
        }
    }
    
    public static void loadUtf8Properties(InputStream input, Properties properties) throws IOException {
        // Properties.load on a byte stream decodes it as ISO-8859-1, so the input is first passed
        // through a CodecInputStream built with the UTF-8 and ISO-8859-1 charsets.
        CodecInputStream codec = new CodecInputStream(input, Charset.forName("UTF-8"), Charset.forName("ISO-8859-1"));
        properties.load(codec);
    }
}
