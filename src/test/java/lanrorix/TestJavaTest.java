/*
 * Runs TestJava's main in a child JVM with a required version argument and checks its exit code
 * and combined output. A required version older than the running one must give exit code 0 with no
 * output; a newer one must give exit code 1 and output containing "Failed".
 */
package lanrorix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class TestJavaTest {

    private static Process run(String required) throws Exception {
        // Uses the java binary of the JVM running the test, so the child compares against the same
        // version.
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        // The test class path lets the child JVM find TestJava.
        ProcessBuilder pb = new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"),
                TestJava.class.getName(), required);
        // Merging stderr into stdout means the output checks cover both streams.
        pb.redirectErrorStream(true);
        Process process = pb.start();
        // waitFor must return before exitValue, which throws while the process still runs.
        process.waitFor();
        return process;
    }

    @Test
    public void olderRequiredVersionEndsNormally() throws Exception {
        Process process = run("1.6.0");
        assertEquals(0, process.exitValue());
        assertEquals("", new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
    }

    @Test
    public void newerRequiredVersionFails() throws Exception {
        Process process = run("999.1");
        assertEquals(1, process.exitValue());
        assertTrue(new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8).contains("Failed"));
    }
}
