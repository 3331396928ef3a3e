package org.welrano.common.utils;

import ch.tachyon.tunnel.utils.Debug;

import java.io.File;
import java.io.IOException;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;

/**
 * A utility class providing method specific for the application.
 */
public class AppUtils {

	private static String appName;

	/**
	 * Sets the name of the application.
	 * 
	 * @param appName
	 *            the name of the application
	 */
	public static void setAppName(String appName) {
		AppUtils.appName = appName;
	}

	/**
	 * Gets the name of the application or an empty string, if no name has been set.
	 * 
	 * @return the name of the application or the empty string
	 */
	public static String getAppName() {
		// Callers never see null; an unset name reads as "".
		return appName == null ? "" : appName;
	}

	/**
	 * Gets the directory where the application is deployed. This method should return different values depending on
	 * the deployment scenario. Two deployment scenarios must be distinguished:
	 * <ul>
	 * <li>The application is started as a java process and the packages providing the classes containing
	 * <code>main()</code> are directly inside the classpath (&lt;classpath&gt;/org/acme/Main.class)
	 * <li>The application is started as a java process and the class <code>Main</code> is contained in an executable
	 * jar
	 * </ul>
	 * In the first case, this method returns the classpath directory, in the second case, this method returns the
	 * parent directory of the jar file.
	 * 
	 * @param mainClass
	 *            the <code>Main</code> class of the application
	 * @return the directory where the application resides
	 */
	public static File getApplicationDirectory(Class<?> mainClass) {
		String classPaths = System.getProperty("java.class.path");
		// The backslash makes the path separator, ':' or ';', a literal in the regex.
		String[] cpArr = classPaths.split("\\" + File.pathSeparator);

		// A single entry that is an existing file is taken as the jar run with java -jar, and its
		// parent directory is returned. A single directory entry falls through to the search
		// below.
		if (cpArr != null && cpArr.length == 1) {
			// running jar file
			String ourJar = cpArr[0];
			File file = new File(ourJar);
			if (file.exists() && file.isFile()) {
				return file.getAbsoluteFile().getParentFile();
			}
		}

		if (cpArr != null && cpArr.length >= 1) {
			// search
			String className = mainClass.getName();
			// For example, org.acme.Main becomes org/acme/Main.class. Jar entry names use '/' on
			// every platform.
			String fileName = className.replace('.', '/') + ".class";

			for (String classPath : cpArr) {
				File path = new File(classPath);
				if (path.isDirectory()) {
					File classFile = new File(path, fileName);
					if (classFile.exists() && classFile.isFile()) {
						return path.getAbsoluteFile();
					}

				}
				else if (path.isFile() && path.getName().endsWith(".jar")) {
					// class is in an archive
					JarFile jarFile = null;
					try {
						jarFile = new JarFile(path);
						ZipEntry entry = jarFile.getEntry(fileName);
						if (entry != null) {
							// found the jar file with the proper entry
							return path.getAbsoluteFile().getParentFile();
						}
					}
					catch (IOException ex) {
						// An unreadable jar is reported, and the search moves on to the next
						// entry.
						ex.printStackTrace();
					}
					finally {
						// The jar is closed even when the entry was found and the method returns
						// from inside the try.
						if (jarFile != null) {
							try {
								jarFile.close();
							}
							catch (IOException ex) {
								Debug.error(ex);
							}
						}
					}

				}
			}
		}

		// could not determine the application dir
		return new File(System.getProperty("user.dir"));
	}

}
