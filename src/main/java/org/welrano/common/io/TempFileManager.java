package org.welrano.common.io;

import ch.tachyon.tunnel.utils.Debug;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.Iterator;

import org.welrano.common.utils.AppUtils;

/**
 * This class provides a few static methods to handle the temporary files and directories
 * that are created by this package.
 * 
 */
public class TempFileManager {
	
	// Static state.
	private static final TempFileRepository repository;
	/**
	 * Null means the directory could not be created; files then go to the system temporary
	 * directory and are registered one by one.
	 */
	private static File tempDirectory = null, sessionDirectory = null;
	
	static {
		// Initialize data.
		TempFileRepository r = Prefs.getObject(TempFileManager.class, "tempFiles", null, TempFileRepository.class);
		repository = (r != null) ? r : new TempFileRepository();
		// Purging runs before createTempDirs, otherwise the directories recreated for this run
		// would be deleted as leftovers. It edits the repository without saving; the next add or
		// remove, usually from createTempDirs, stores the pruned list.
		purgeTempFiles();
		createTempDirs();
	}
	
	private TempFileManager() {}
	
	private static void purgeTempFiles() {
		// Loop over files.
		for (Iterator<File> iter = getTempFiles().iterator(); iter.hasNext(); ) {
			// Get file and check existence.
			File file = iter.next();
			// Entries whose file is gone are dropped; files that cannot be deleted stay listed and
			// are retried at the next start.
			if (!file.exists()) {
				// Delete file entry that does not exist anymore.
				iter.remove();
			} else if (file.isDirectory()) {
				// Recursively delete directory.
				boolean success = deleteDir(file);
				// Check result.
				if (success) {
					// Remove entry.
					iter.remove();
					Debug.info("Deleted temporary directory {0}", file.getPath());
				} else
					Debug.info("Failed to delete temporary directory {0}", file.getPath());
			} else {
				// Delete file.
				if (file.delete()) {
					// Remove entry.
					iter.remove();
					Debug.info("Deleted temporary file {0}", file.getPath());
				} else
					Debug.info("Failed to delete temporary file {0}", file.getPath());
			}
		}
	}
	
	// Helper method for purgeTempFiles.
	private static boolean deleteDir(File dir) {
		// Delete directory content.
		for (File item : dir.listFiles()) {
			// A failed delete below is not reported, but it leaves this directory non-empty, so
			// the final delete returns false and the entry is kept.
			if (item.isDirectory())
				deleteDir(item);
			else {
				item.delete();
				Debug.info("Deleted temporary file {0}", item.getPath());
			}
		}
		// Delete empty directory.
		return dir.delete();
	}
	
	private static void sync() {
		// The whole repository is written each time; Prefs splits it into chunks when it is large.
		Prefs.putObject(TempFileManager.class, "tempFiles", repository);
	}
	
	private static void createTempDirs() {
		// Get temporary directory.
		File baseDir = new File(System.getProperty("java.io.tmpdir"));
		// Create string with application name and stroke replacing spaces.
		String appName = AppUtils.getAppName().replace(' ', '-');
		// Create directory for temporary files.
		if (!appName.equals(""))
			appName += "-";
		// Spaces become dashes and an empty name drops the dash: "My App" gives "My-App-temp", an
		// empty name gives "temp".
		tempDirectory = new File(baseDir, appName + "temp");
		if (!tempDirectory.isDirectory() && !tempDirectory.mkdirs()) {
			Debug.warn("Failed to create temporary directory {0}", tempDirectory);
			tempDirectory = null;
		} else {
			// deleteOnExit only removes an empty directory, so the directory is also registered
			// for the recursive purge at the next start.
			addTempFile(tempDirectory);
			// Set delete on exit.
			tempDirectory.deleteOnExit();
		}
		// Create directory for data that should be deleted when the program stops.
		sessionDirectory = new File(baseDir, appName + "session");
		// Unlike the temporary directory, mkdir here needs the base directory to exist already.
		if (!sessionDirectory.isDirectory() && !sessionDirectory.mkdir()) {
			Debug.warn("Failed to create temporary directory {0}", sessionDirectory);
			sessionDirectory = null;
		} else {
			addSessionFile(sessionDirectory);
			// Set delete on exit.
			sessionDirectory.deleteOnExit();
		}
	}
	
	// Helper method.
	private static File newTempFile(File where, String prefix, String suffix) throws IOException {
		if (where == null)
			return File.createTempFile(prefix, suffix);
		else
			return File.createTempFile(prefix, suffix, where);
	}
	
	/**
	 * Creates a temporary file that is deleted on exit. Files that could not be deleted
	 * are purged on the next start of the application.
	 * This method creates an empty file in the application's temporary directory, or in
	 * the default temporary-file directory if that directory is not available, using
	 * the given prefix and suffix to generate its name.
	 * see {@link File#createTempFile(String, String)}.
	 * @param prefix The prefix string to be used in generating the file's name.
	 * @param suffix The suffix string to be used in generating the file's name.
	 * @return The temporary file.
	 * @throws IOException This exception is declared as is File.createTempFile.
	 */
	public static synchronized File createTempFile(String prefix, String suffix) throws IOException {
		// Create the file.
		File file = newTempFile(tempDirectory, prefix, suffix);
		// Set delete upon exit.
		file.deleteOnExit();
		// If the application's temporary directory could not be created, then we add the
		// file separately and delete it separately.
		if (tempDirectory == null)
			addTempFile(file);
		// Files inside tempDirectory are not registered one by one; the directory entry covers
		// them at the next purge.
		return file;
	}
	
	/**
	 * Delete a temporary file created with {@link #createTempFile(String, String)}.
	 * @param file The file to delete.
	 * @return Returns true if the file was deleted, false otherwise.
	 */
	public static synchronized boolean deleteTempFile(File file) {
		// Delete the file.
		boolean result = file.delete();
		// Remove file from the list of temporary files only if the delete operation
		// ran successfully and if the file was registered separately.
		if (result && tempDirectory == null)
			removeTempFile(file);
		return result;
	}
	
	/**
	 * Creates a temporary file that is expected to be deleted upon closing the application.
	 * This method creates an empty file in the application's session directory, or in
	 * the default temporary-file directory if that directory is not available, using
	 * the given prefix and suffix to generate its name.
	 * see {@link File#createTempFile(String, String)}.
	 * @param prefix The prefix string to be used in generating the file's name.
	 * @param suffix The suffix string to be used in generating the file's name.
	 * @return The session file.
	 * @throws IOException This exception is declared as is File.createTempFile.
	 */
	public static synchronized File createSessionFile(String prefix, String suffix) throws IOException {
		// Create the file.
		File file = newTempFile(sessionDirectory, prefix, suffix);
		// If the application's session directory could not be created, then we add the
		// file separately and delete it separately.
		if (sessionDirectory == null)
			addSessionFile(file);
		// Unlike createTempFile, no deleteOnExit is set on the file itself.
		return file;
	}
	
	/**
	 * Deletes a session file that was created with {@link #createSessionFile(String, String)}.
	 * @param file The file to delete.
	 * @return Returns true if the file was deleted, false otherwise.
	 */
	public static synchronized boolean deleteSessionFile(File file) {
		// Delete the file.
		boolean result = file.delete();
		// Remove file from the list of session files only if the delete operation
		// ran successfully and if the file was registered separately.
		if (result && sessionDirectory == null)
			removeSessionFile(file);
		return result;
	}
	
	private static synchronized void addTempFile(File file) {
		repository.getTemporaryFiles().add(file);
		sync();
	}
	
	private static synchronized void removeTempFile(File file) {
		repository.getTemporaryFiles().remove(file);
		sync();
	}
	
	private static synchronized Collection<File> getTempFiles() {
		return repository.getTemporaryFiles();
	}
	
	private static synchronized void addSessionFile(File file) {
		repository.getSessionFiles().add(file);
		sync();
	}
	
	private static synchronized void removeSessionFile(File file) {
		repository.getSessionFiles().remove(file);
		sync();
	}
	
	/**
	 * Returns all session files. This includes the session directory itself, if it could
	 * be created.
	 * @return The session files.
	 */
	public static synchronized Collection<File> getSessionFiles() {
		return repository.getSessionFiles();
	}
	
}
