package org.welrano.common.utils;

import java.lang.management.ManagementFactory;
import java.lang.management.RuntimeMXBean;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import javax.swing.Icon;

import org.welrano.common.gui.IconLoader;

/**
 * Utility methods for platform specific information.
 */
public class Platform {

	/**
	 * These are filled once by the static initializer.
	 */
	private static int javaMajorVersion;
	private static int javaMinorVersion;
	private static String javaRevision;
	private static String osName;
	private static boolean interpreted;

	static {
		// For "1.6.0_04" the result is major 1, minor 6 and revision "0_04".
		String javaVersion = System.getProperty("java.version");
		try {
			String[] tokens = javaVersion.split("\\.");
			javaMajorVersion = Integer.parseInt(tokens[0].replaceAll("\\D.*$", ""));
			javaMinorVersion = Integer.parseInt(tokens[1]);
			javaRevision = tokens[2];

		}
		catch (Exception ex) {
			// On failure the fields keep the values set so far. With nothing parsed, major and
			// minor are 0 and javaRevision is null.
			ex.printStackTrace();
		}

		try {
			RuntimeMXBean runtimeMxBean = ManagementFactory.getRuntimeMXBean();
			List<String> arguments = runtimeMxBean.getInputArguments();
			// This is set whether or not the version parse succeeded.
			interpreted = arguments.contains("-Xint");
		}
		catch (Throwable e) {
			// runtime MX bean not available; ignored
		}

	}

	/**
	 * Gets the platform where the application is running.
	 * 
	 * @return the current platform if it can be obtained.
	 */
	public static PlatformType getPlatform() {

		// os.name is read once and cached in lower case.
		if (osName == null) {
			osName = System.getProperty("os.name").toLowerCase();
		}

		if (osName.contains("windows")) {
			return PlatformType.WINDOWS;
		}
		else if (osName.contains("mac")) {
			return PlatformType.MACOSX;
		}
		else if (osName.contains("linux")) {
			return PlatformType.LINUX;
		}
		else if (osName.contains("solaris") || osName.contains("sunos")) {
			return PlatformType.SOLARIS;
		}
		else if (osName.contains("freebsd")) {
			return PlatformType.FREEBSD;
		}
		else if (osName.contains("os/2")) {
			return PlatformType.OS2;
		}

		return PlatformType.UNKNOWN;
	}

	/**
	 * Determines if the platform is UNIX-style. UNIX-style includes Linux, BSD derivates and Solaris.
	 * 
	 * @return <code>true</code>, if the platform seems to be UNIX-like. Note that Mac OS X is not included
	 */
	public static boolean isUnixLikePlatform() {
		// Mac OS X, OS/2, Haiku and unknown platforms count as not Unix-like.
		PlatformType[] unixPlatforms = {
			PlatformType.SOLARIS, PlatformType.FREEBSD, PlatformType.LINUX
		};
		PlatformType platformType = Platform.getPlatform();

		return new HashSet<PlatformType>(Arrays.asList(unixPlatforms)).contains(platformType);
	}

	/**
	 * Checks if the platform is Mac OS X.
	 * 
	 * @return <code>true</code> if the application is running on Mac OS X.
	 */
	public static boolean isMacOsX() {
		return getPlatform().equals(PlatformType.MACOSX);
	}

	/**
	 * Check if the platform is Windows.
	 * 
	 * @return <code>true</code> if the application is running on Windows.
	 */
	public static boolean isWindows() {
		return getPlatform().equals(PlatformType.WINDOWS);
	}

	/**
	 * This method determines, if this application runs on <i>gcj</i> (Gnu Compiler for Java).
	 * 
	 * @return <code>true</code> if the application runs on <i>gcj</i>. If this method returns <code>false</code>, there
	 *         is <b>no guarantee</b>, that the application does <b>not</b> run on an alternative JVM.
	 */
	public static boolean isGcj() {
		String javaVmName = System.getProperty("java.vm.name");
		if (javaVmName != null && javaVmName.toLowerCase().contains("gnu libgcj")) {
			return true;
		}
		return false;
	}

	/**
	 * This method determines, if this application runs on <i>openjdk</i>.
	 * 
	 * @return <code>true</code> if the application runs on <i>openjdk</i>. If this method returns <code>false</code>,
	 *         there is <b>no guarantee</b>, that the application does <b>not</b> run on an alternative JVM.
	 */
	public static boolean isOpenJdk() {
		String javaVmName = System.getProperty("java.vm.name");
		if (javaVmName != null && javaVmName.toLowerCase().contains("openjdk")) {
			return true;
		}
		return false;
	}

	/**
	 * This method determines, if the application is running on a supported platform. A supported platform should have a
	 * 32bit or 64bit <code>x86</code> architecture. Platforms with <i>sparc</i> architecture are not supported on
	 * Windows and Linux. Also, <i>java 1.5</i> is not supported.
	 * 
	 * @return <code>true</code> or <code>false</code>.
	 */
	public static boolean isSupportedPlatform() {

		PlatformType pt = getPlatform();

		// Only Windows, Linux and Mac OS X pass this check. Mac OS X also skips the architecture
		// check.
		if (pt != PlatformType.WINDOWS && pt != PlatformType.LINUX && pt != PlatformType.MACOSX) {
			return false;
		}

		if (pt != PlatformType.MACOSX && pt != PlatformType.SOLARIS) {
			String arch = System.getProperty("os.arch");
			String[] archs = new String[] {
				"x86", "x64", "x86_64", "amd64", "i386"
			};
			boolean supported = false;
			for (String suppArch : archs) {
				// os.arch must match one entry exactly, including case.
				if (suppArch.equals(arch)) {
					supported = true;
				}
			}
			if (!supported) {
				return false;
			}

		}

		String javaVersion = System.getProperty("java.version");
		// This rejects "1.5" and any "1.5.x" version string; every other version passes.
		if (javaVersion.startsWith("1.5.") || javaVersion.equals("1.5")) {
			return false;
		}

		return true;
	}

	/**
	 * Gets and image icon for the given platform type. Use the returned icon for displaying it in swing components.
	 * 
	 * @param platformType
	 *            the platform type
	 * @return an icon, representing the given platform type.
	 */
	public static Icon getPlatformIcon(PlatformType platformType) {
		// For MACOSX the requested resource is "icons/macosx.png".
		return IconLoader.getIcon(Platform.class,
			"icons/" + platformType.name().toLowerCase() + ".png", 16);
	}

	/**
	 * Gets the major version string of the java runtime. For Java version "1.6.0_04", this method return 1
	 * 
	 * @return the major version string of the java version installed at runtime
	 */
	public static int getJavaMajorVersion() {
		return javaMajorVersion;
	}

	/**
	 * Gets the minor version string of the java runtime. For Java version "1.6.0_04", this method return 6
	 * 
	 * @return the minor version string of the java version installed at runtime
	 */
	public static int getJavaMinorVersion() {
		return javaMinorVersion;
	}

	/**
	 * Gets the revision string of the java runtime. For JDK 6, the revision is e.g. "0_04".
	 * 
	 * @return the revision string of the java version installed at runtime
	 */
	public static String getJavaRevision() {
		return javaRevision;
	}

	/**
	 * Checks if the Java version is below 6.
	 * 
	 * @return <code>true</code> if the Java version is lower than 6.
	 */
	public static boolean isBelowJava16() {
		// Version 1.5 gives true and 1.6 gives false. A major version above 1 always gives false.
		if (javaMajorVersion <= 1) {
			if (javaMinorVersion < 6) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Checks if JVM interpretation is used instead of HotSpot compilation.
	 * 
	 * @return <code>true</code> or <code>false</code>.
	 */
	public static boolean isInterpreted() {
		return interpreted;
	}

	/**
	 * Lowers the current thread priority depending on the present Platform. For the time being this is supported only
	 * on Windows.
	 */
	public static void lowerPriority() {
		if (isWindows()) {
			int processors = Runtime.getRuntime().availableProcessors();
			// Only single-processor Windows machines are affected. MIN_PRIORITY + 1 is 2.
			if (processors <= 1) {
				Thread.currentThread().setPriority(Thread.MIN_PRIORITY + 1);
			}
		}
	}

	/**
	 * Sets current thread priority to NORM_PRIORITY depending on the present Platform. For the time being this is
	 * supported only on Windows.
	 */
	public static void normalPriority() {
		if (isWindows()) {
			int processors = Runtime.getRuntime().availableProcessors();
			if (processors <= 1) {
				Thread.currentThread().setPriority(Thread.NORM_PRIORITY);
			}
		}
	}

	/**
	 * Yields the current thread, on Windows only.
	 */
	public static void yield() {
		// On other platforms this does nothing.
		if (isWindows()) {
			Thread.yield();
		}
	}
}
