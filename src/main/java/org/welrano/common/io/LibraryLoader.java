package org.welrano.common.io;

import ch.tachyon.tunnel.utils.Pair;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashSet;
import java.util.Set;

/**
 * Provides a method to load native libraries from a jar file.
 * 
 */
public class LibraryLoader {
	
	// The set of pairs (calling class, library name) that have been loaded
	// already.
	private static final Set<Pair<Class<?>, String>> loadedLibraries ; 
	
	static {
		loadedLibraries = new HashSet<Pair<Class<?>,String>>();
	}
	
	/**
	 * Load a native library that is inside the jar file of a specified class.
	 * The platform specific resource name is derived from the library name
	 * with System.mapLibraryName.
	 * @param forClass The class that is in the desired jar file.
	 * @param libName The name of the library.
	 * @throws IOException On read/write errors.
	 */
	public synchronized static void loadLibrary(Class<?> forClass,
			String libName) throws IOException {
		// Check if we have loaded that library already.
		Pair<Class<?>, String> key = new Pair<Class<?>, String>(forClass, libName);
		// The pair is recorded before the load is tried, so after a missing resource or an I/O
		// error the same call returns at once and never retries.
		if (loadedLibraries.contains(key))
			return;
		// Add library to loaded libraries.
		loadedLibraries.add(key);
		// Add platform specific extension.
		libName = System.mapLibraryName(libName);
		// Get library file.
		InputStream input = null;
		OutputStream output = null;
		File tempFile = null;
		try {
			input = forClass.getResourceAsStream(libName);
			if (input == null)
				throw new UnsatisfiedLinkError("Library not found for "
						+ forClass + ": " + libName);
			BufferedInputStream binput = new BufferedInputStream(input);
			// Separate extension. Library file name without extension needs to
			// be at least 3 chars long for File.createTempFile.
			int sepPos = libName.lastIndexOf(".");
			String prefix, suffix;
			if (sepPos < 0) {
				prefix = libName;
				// No extension.
				suffix = null;
			}
			else {
				// For example "libfoo.so" splits into prefix "libfoo" and suffix ".so", so the
				// temporary copy keeps the extension.
				prefix = libName.substring(0, sepPos);
				suffix = libName.substring(sepPos);
			}
			// Create temporary library file.
			tempFile = TempFileManager.createTempFile(prefix, suffix);
			// Copy library file.
			output = new FileOutputStream(tempFile);
			BufferedOutputStream boutput = new BufferedOutputStream(output);
			byte[] data = new byte[1 << 15];
			for (int read = binput.read(data); read > 0; read = binput.read(data))
				boutput.write(data, 0, read);
			boutput.flush();
			boutput.close();
			// Nulled after closing so the finally block does not close the stream a second time.
			output = null;
			binput.close();
			input = null;
			// Load library.
			System.load(tempFile.getAbsolutePath());
		}
		finally {
			// Close streams and delete temporary library file.
			if (input != null)
				input.close();
			if (output != null)
				output.close();
			// The result of the delete is ignored; a copy that cannot be removed now stays marked
			// delete-on-exit by createTempFile.
			if (tempFile != null)
				TempFileManager.deleteTempFile(tempFile);
		}
	}
	
}
