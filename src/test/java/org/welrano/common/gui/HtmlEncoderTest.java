/*
 * Checks that escape HTML-escapes only the substituted arguments, keeps the pattern's own tags,
 * and turns a newline inside an argument into <br>.
 */
package org.welrano.common.gui;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class HtmlEncoderTest {

    @Test
    public void escapesArgumentsButNotPattern() {
        assertEquals("<html><b>a &lt;b&gt; &amp; &quot;c&quot;</b><p>x<br>y</html>",
                HtmlEncoder.escape("<html><b>{0}</b><p>{2}</html>", "a <b> & \"c\"", null, "x\ny"));
    }
}
