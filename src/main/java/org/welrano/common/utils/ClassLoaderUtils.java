package org.welrano.common.utils;

import ch.tachyon.tunnel.utils.Debug;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.Stack;
import java.util.jar.Attributes;
import java.util.jar.Manifest;

/**
 * <p>
 * Utility class for managing the classpath. This class allows to use the java {@link URLClassLoader} without using
 * obsolete system properties like {@link System#setProperty(String, String)}.
 * </p>
 * <p>
 * Clients of this class can push a list of files serving as the classpath and pop it again if the files are no longer
 * needed.
 * </p>
 * <p>
 * This class maintains a stack of class path files (may be thought of as an incremental class path) and keeps track of
 * the active class loader.
 * </p>
 * <p>
 * During server setup, the active class path is the original system class path. If clients of the class use a special
 * class path, a new one is pushed to the top of the stack and activated. After the clients are finished, the previous
 * class path is set active again.
 * </p>
 */
public class ClassLoaderUtils {

	/** The key is used to ensure proper pushing and popping of class paths. */
	private static final Stack<Object> keyStack = new Stack<Object>();

	/**
	 * Contains all the class loaders.
	 */
	private static final Stack<ClassLoader> classLoaderStack = new Stack<ClassLoader>();

	/**
	 * The three stacks grow and shrink together, one entry per push, so the same index in each
	 * describes the same push.
	 */
	private static final Stack<LinkedHashSet<String>> classPathStack = new Stack<LinkedHashSet<String>>();
	private static ClassLoader curClassLoader = null;
	/**
	 * Holds the absolute paths added through this class. It is replaced by a snapshot on every
	 * pop.
	 */
	private static Set<String> addedClassPaths = new LinkedHashSet<String>();

	private static URL file2Url(File file) {
		try {
			return file.toURI().toURL();
		}
		catch (MalformedURLException ex) {
			throw new RuntimeException(ex);
		}
	}

	/**
	 * Pushes a new set of class path files and stores the given key. The key is necessary to ensure that the client,
	 * which called the push method, also pops the paths again. The exact same key object must be returned when popping.
	 * After this method has been called, the given classpath files are accessible from the active classloader, which is
	 * the new topmost classloader. The clients must call the corresponding pop method and provide the same key.
	 * 
	 * @param key
	 *            the key, which must be provided by clients when popping the class path files
	 * @param files
	 *            the class path files being pushed
	 */
	public static synchronized void pushClassPathFiles(Object key, File... files) {
		URL[] urls = new URL[files.length];
		for (int i = 0; i < files.length; i++) {
			urls[i] = file2Url(files[i]);
		}

		ClassLoader currentThreadClassLoader = Thread.currentThread().getContextClassLoader();

		// remember the current state
		keyStack.push(key);
		classLoaderStack.push(currentThreadClassLoader);
		// A copy is saved so that later additions do not leak into the state restored by pop.
		classPathStack.push(new LinkedHashSet<String>(addedClassPaths));

		// With no files the state is still pushed, so a matching pop is required, and the context
		// class loader stays as it is.
		if (files.length > 0) {
			// set up a new classloader providing the new class path
			URLClassLoader urlClassLoader = new URLClassLoader(urls, currentThreadClassLoader);
			curClassLoader = urlClassLoader;
			// Only the calling thread's context loader changes. Other threads pick it up through
			// ensureClassPath.
			Thread.currentThread().setContextClassLoader(urlClassLoader);
			for (File file : files) {
				addedClassPaths.add(file.getAbsolutePath());
			}
		}
		else {
			curClassLoader = currentThreadClassLoader;
		}

	}

	/**
	 * Pushes all the jar files in the given directory as files to the classpath. This method should be used for
	 * automatically loading all jar files of a directory structure. This is useful, if some kind of "plugin" architecture
	 * should be implemented without having to redeploy the whole application. For every call of this method,
	 * {@link #popClassPathFiles(Object)} must also be called.
	 * 
	 * @param key
	 *            the key, which must be provided by clients when popping the class path files
	 * @param directory
	 *            the directory containing all the jar files to be pushed.
	 * @return the number of .jar files pushed.
	 */
	public static int pushAllJarFiles(Object key, File directory) {
		List<File> jarFiles = new ArrayList<File>();
		// If directory is not a directory, no jars are found, but an empty push still happens and
		// 0 is returned.
		if (directory.isDirectory()) {
			for (File file : directory.listFiles()) {
				if (file.isFile()) {
					// The suffix match ignores case, so "LIB.JAR" counts.
					if (file.getName().toLowerCase().endsWith(".jar")) {
						jarFiles.add(file);
					}
				}
			}
		}
		pushClassPathFiles(key, jarFiles.toArray(new File[jarFiles.size()]));
		return jarFiles.size();
	}

	/**
	 * This method ensures that the active classpath is also used when clients of this class access classes from other
	 * modules. This is especially necessary, if classes are loaded my reflection depending on a thread's context
	 * classloader being set properly. This method is intentionally <b>not</b> synchronized.
	 */
	public static void ensureClassPath() {
		// curClassLoader is read without the lock. Null means nothing has been pushed yet.
		if (curClassLoader == null) {
			return;
		}

		ClassLoader threadClassLoader = Thread.currentThread().getContextClassLoader();
		if (!curClassLoader.equals(threadClassLoader)) {
			Thread.currentThread().setContextClassLoader(curClassLoader);
		}
	}

	/**
	 * Pops the class path files that have been pushed previously. It is essential that the same object is provided
	 * here, which has been provided when pushing the class paths. After calling this method, the original class paths
	 * are active again and accessible from the corresponding class loader.
	 * 
	 * @param key
	 *            the object which has been provided when pushing the class path files
	 * @return <code>true</code> if the corresponding class paths were activated. <code>false</code> if there was an
	 *         error activating the corresponding class paths. The result is also <code>false</code> if this method was
	 *         called with an arbitrary key which was was not used to push a class path files.
	 */
	public static synchronized boolean popClassPathFiles(Object key) {
		// peek on an empty stack throws EmptyStackException, so a pop without any prior push ends
		// in that exception rather than false.
		Object headKey = keyStack.peek();
		// Matching uses the key's equals. Only the top key can be popped, and a mismatch leaves
		// all stacks unchanged.
		if (!headKey.equals(key)) {
			// bad top key
			return false;
		}

		keyStack.pop();
		curClassLoader = classLoaderStack.pop();
		// The set is replaced wholesale, dropping every path pushed since the matching push.
		// Paths from addAllJarsToClassPath are kept, as they are recorded in every saved set.
		addedClassPaths = classPathStack.pop();
		Thread.currentThread().setContextClassLoader(curClassLoader);
		return true;
	}

	/**
	 * External forms are compared instead of using URL.equals, which may resolve host names.
	 */
	private static boolean containsURL(final URL[] urls, final URL url) {
		for (int i = 0; i < urls.length; i++) {
			final URL element = urls[i];
			final String elementStr = element.toExternalForm();
			final String urlStr = url.toExternalForm();
			if (elementStr.equals(urlStr)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * <p>
	 * Adds all the jar files in the given directory to the classpath.
	 * </p>
	 * <p>
	 * <strong>Note:</strong> In most cases, it is advisable to use the methods
	 * {@link #pushAllJarFiles(Object, File)} and {@link #pushClassPathFiles(Object, File[])} instead of using this method.
	 * method. This method breaks the encapsulation of class path modules and adds all elements to the root class loader
	 * which is used as the top of the classloader hierarchy. This may lead to problems since classes being loaded
	 * directly from the system class loader cannot be unloaded.
	 * </p>
	 * 
	 * @param directory
	 *            the directory containing the jar files being added to the class path.
	 */
	public static synchronized void addAllJarsToClassPath(File directory) {
		List<File> jarFiles = new ArrayList<File>();
		if (directory.isDirectory()) {
			for (File file : directory.listFiles()) {
				if (file.isFile()) {
					if (file.getName().toLowerCase().endsWith(".jar")) {
						jarFiles.add(file);
					}
				}
			}
		}

		// Jars go into the loader that loaded this class, not into any pushed loader, so they are
		// not removed by popping.
		ClassLoader classLoader = ClassLoaderUtils.class.getClassLoader();
		if (!(classLoader instanceof URLClassLoader)) {
			// this only works with the default java system class loader
			// (usually the AppClassLoader)
			Debug.warn("Root ClassLoader is not an URLClassLoader." +
					"Please add .jar files from \"{0}\" to the classpath manually using the -cp option in case classes cannot be found.", directory);
			return;
		}

		URLClassLoader urlClassLoader = (URLClassLoader)classLoader;

		for (File file : jarFiles) {
			URL url = file2Url(file);
			try {
				// now add the URL, if it is not already in the classpath
				if (!containsURL(urlClassLoader.getURLs(), url)) {

					// addURL is protected in URLClassLoader, so it is reached through reflection.
					Method addURL = URLClassLoader.class.getDeclaredMethod("addURL", URL.class);
					addURL.setAccessible(true);
					addURL.invoke(urlClassLoader, url);
					addURL.setAccessible(false);
					addedClassPaths.add(file.getAbsolutePath());
					for (LinkedHashSet<String> saved : classPathStack) {
						saved.add(file.getAbsolutePath());
					}
				}

			}
			catch (NoSuchMethodException e) {
				// Any reflection failure aborts the loop. Jars added before the failure stay on
				// the class path.
				throw new RuntimeException(e);
			}
			catch (IllegalArgumentException e) {
				throw new RuntimeException(e);
			}
			catch (IllegalAccessException e) {
				throw new RuntimeException(e);
			}
			catch (InvocationTargetException e) {
				throw new RuntimeException(e);
			}
		}

	}

	public static synchronized Collection<String> getClassPath(Class<?> mainClass) {

		// The LinkedHashSet keeps first-seen order and drops duplicates. The order is system
		// entries, then manifest entries, then entries added through this class.
		Set<String> result = new LinkedHashSet<String>();
		// gather all files from "java.class.path" entries..
		String rootClassPath = System.getProperty("java.class.path");
		String[] classPaths = rootClassPath.split("\\" + File.pathSeparator);
		result.addAll(Arrays.asList(classPaths));

		// ..then, add all files from the "Class-Path" attributes of the manifests
		File appDir = AppUtils.getApplicationDirectory(mainClass);

		ClassLoader cl = Thread.currentThread().getContextClassLoader();

		try {
			// Every manifest visible to the context loader is read, including those of library
			// jars.
			Enumeration<URL> iter = cl.getResources("META-INF/MANIFEST.MF");
			while (iter.hasMoreElements()) {
				URL url = iter.nextElement();

				InputStream input = url.openStream();
				Manifest manifest;
				try {
					manifest = new Manifest(input);
				}
				finally {
					input.close();
				}
				Attributes attrs = manifest.getMainAttributes();
				String items = attrs.getValue("Class-Path");

				if (items != null) {
					// This splits on single whitespace characters, so runs of spaces yield empty
					// tokens, which the blank check skips.
					String[] cps = items.split("[\\s]");

					for (String cp : cps) {
						if (StringUtils.isNotBlank(cp)) {
							// manifest class path entries are relative to the application directory
							File file = new File(appDir, cp);
							result.add(file.getAbsolutePath());
						}
					}
				}
			}
		}
		catch (IOException ex) {
			// An I/O error ends the manifest scan; entries gathered so far are kept.
			Debug.warn(ex);
		}

		// finally, add all files that have been added using this class
		result.addAll(addedClassPaths);

		return result;
	}

}
