/*
 * Checks that IOUtils.loadUtf8Properties decodes UTF-8 property text, including a value long
 * enough that its multi-byte characters fall at many positions in the input, and that characters
 * outside ISO-8859-1 come out as '?'.
 */
package ch.tachyon.tunnel.utils;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

import org.junit.Test;

public class CodecInputStreamTest {

    @Test
    public void utf8PropertiesLoadAcrossChunks() throws Exception {
        StringBuilder longValue = new StringBuilder();
        // 750 'a' plus 750 two-byte 'é' make 2250 bytes of UTF-8 for one value.
        for (int i = 0; i < 1500; i++) {
            longValue.append(i % 2 == 0 ? 'a' : 'é');
        }
        // The surrogate pair is one code point of four UTF-8 bytes; the expected "?x" shows it
        // becomes a single '?'.
        String text = "name=Décodeur\nlong=" + longValue + "\nother=\uD83C\uDFB5x\n";
        Properties properties = new Properties();
        IOUtils.loadUtf8Properties(new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)), properties);
        assertEquals("Décodeur", properties.getProperty("name"));
        assertEquals(longValue.toString(), properties.getProperty("long"));
        // Beyond ISO-8859-1, a character becomes '?'.
        assertEquals("?x", properties.getProperty("other"));
    }
}
