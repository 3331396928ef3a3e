package org.welrano.common.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StringUtilsTest {

    @Test
    public void formatFillsPlaceholdersOnlyWhenGivenArguments() {
        assertEquals("File \"a.wav\" is in MP3 format. Saving in MP3 format is not supported.",
                StringUtils.format("File \"{0}\" is in {1} format. Saving in {1} format is not supported.", "a.wav", "MP3"));
        assertEquals("JavaSound's reader", StringUtils.format("JavaSound''s {0}", "reader"));
        // Plain text (an action or effect name) passes unchanged, quotes and braces included.
        assertEquals("Don't {0}", StringUtils.format("Don't {0}"));
        // A new file has no name: a null argument and no placeholder.
        assertEquals("The new file has not been saved.",
                StringUtils.format("The new file has not been saved.", (String) null));
    }

    @Test
    public void blankMeansNullEmptyOrWhitespace() {
        assertTrue(StringUtils.isBlank(null));
        assertTrue(StringUtils.isBlank(""));
        assertTrue(StringUtils.isBlank(" \t"));
        assertFalse(StringUtils.isBlank(" #m3u"));
        assertTrue(StringUtils.isNotBlank("x"));
        assertFalse(StringUtils.isNotBlank(" "));
    }
}
