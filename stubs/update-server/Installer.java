// Stand-in for the downloaded installer of Check for Updates (stubs/update-server): it installs
// nothing, it only records the arguments it was started with, one a line, to the file named by
// the "Record-File" attribute of its jar's manifest.

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.jar.JarFile;

public class Installer {

    public static void main(String[] args) throws Exception {
        File jar = new File(Installer.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        try (JarFile jarFile = new JarFile(jar)) {
            String record = jarFile.getManifest().getMainAttributes().getValue("Record-File");
            Files.write(new File(record).toPath(), Arrays.asList(args));
        }
    }
}
