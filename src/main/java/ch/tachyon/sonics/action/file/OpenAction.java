/*
 * Opens audio files chosen through a shared file chooser or supplied beforehand with
 * setFilesToOpen, expanding any M3U playlists into the files they list. guiPreProcess builds the
 * static chooser once, restores the last directory from user preferences, saves it again after a
 * choice, and returns false when the user cancels. process then takes the preset files or the
 * chooser's selection, clears the preset, resolves playlists, and loads each file into the session
 * with progress spread over the total byte size. A look-and-feel change drops the chooser, so the
 * next open rebuilds it.
 */
package ch.tachyon.sonics.action.file;

import ch.tachyon.sonics.action.ActionBase;
import ch.tachyon.sonics.data.Session;
import ch.tachyon.sonics.data.audio.AudioFile;
import ch.tachyon.sonics.gui.SwingPreCompiler;
import ch.tachyon.sonics.gui.message.Message;
import ch.tachyon.sonics.gui.message.MessageType;
import ch.tachyon.tunnel.utils.Debug;

import java.awt.event.ActionEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import javax.sound.sampled.UnsupportedAudioFileException;
import javax.swing.JFileChooser;
import javax.swing.filechooser.FileFilter;

import ch.tachyon.tunnel.audio.file.AudioFileFilter;
import org.welrano.common.gui.AwtTools;
import org.welrano.common.gui.ILafListener;
import ch.tachyon.tunnel.utils.IOUtils;
import org.welrano.common.utils.ClassLoaderUtils;
import org.welrano.common.utils.IProgressMonitor;
import org.welrano.common.utils.OperationAbortedException;
import org.welrano.common.utils.StringUtils;

public class OpenAction extends ActionBase implements ILafListener {

	final static String CURRENT_DIRECTORY_KEY = "currentDirectory";
	/**
	 * User preferences node for this package, holding the last directory files were opened from;
	 * shared by all instances.
	 */
	final static Preferences prefs = Preferences.userNodeForPackage(OpenAction.class);

	/**
	 * Shared by every instance, built on first use and set back to null on a look-and-feel change.
	 */
	static JFileChooser chooser;
	/**
	 * When set, the chooser is skipped and these files are opened; process clears it after one
	 * use.
	 */
	private File[] filesToOpen = null;

	public OpenAction() {
		super.setDetails("Open...", 'o', 'O');
		super.setTooltip("Open an existing audio file...");
		AwtTools.addPostLafListener(this);
	}

	public void setFilesToOpen(File[] files) {
		this.filesToOpen = files;
	}

	@Override
	protected AudioFile getAudioFile() {
		return null;
	}

	@Override
	synchronized protected boolean guiPreProcess(ActionEvent e) {
		ClassLoaderUtils.ensureClassPath();
		if(filesToOpen!=null) {
			return true;
		}
		if (chooser == null) {
			// Reuses a chooser prepared by SwingPreCompiler when there is one; a newly made
			// chooser is handed back so both refer to the same object.
			chooser = SwingPreCompiler.getFileChooser();
			if (chooser == null) {
				chooser = new JFileChooser();
				SwingPreCompiler.setFileChooser(chooser);
			}
			// Filters are added only while the chooser is first set up, so later opens do not add
			// duplicates.
			chooser.addChoosableFileFilter(AudioFileFilter.readInstance());
			for (AudioFileFilter filter : AudioFileFilter.individualInstances(false)) {
				chooser.addChoosableFileFilter(filter);
			}
			chooser.addChoosableFileFilter(new FileFilter() {
				@Override
				public String getDescription() {
					return "Playlist files (*.m3u, *.m3u8)";
				}
				
				@Override
				public boolean accept(File f) {
					if(f.isDirectory()) {
						return true;
					}
					String name = f.getName().toLowerCase();
					if (name.endsWith(".m3u") || name.endsWith(".m3u8")) {
						return true;
					}
					return false;
				}
			});
			chooser.setAcceptAllFileFilterUsed(true);
			// The readInstance filter is the default selection; the per-format, playlist and
			// accept-all filters stay selectable.
			chooser.setFileFilter(AudioFileFilter.readInstance());
			chooser.setMultiSelectionEnabled(true);
		}
		// reset current directory
		String currentDirectory = prefs.get(CURRENT_DIRECTORY_KEY, null);
		// A stored path is applied only if it is still a directory; otherwise the chooser keeps
		// its current directory.
		if (currentDirectory != null) {
			File curDir = new File(currentDirectory);
			if (curDir.isDirectory()) {
				chooser.setCurrentDirectory(curDir);
			}
		}
		// show
		int result = chooser.showOpenDialog(controller.getFrame());
		// Keeps the size the user left the dialog at, because showOpenDialog lays out its dialog
		// from the chooser's preferred size.
		chooser.setPreferredSize(chooser.getSize());

		if (result != JFileChooser.APPROVE_OPTION) {
			// cancel
			return false;
		}
		// save current directory
		final File file = chooser.getSelectedFile();
		// The directory remembered is the parent of the selected file, e.g. /music/a.wav stores
		// /music.
		final File curDir = file.getParentFile();
		if (curDir != null && curDir.isDirectory()) {
			prefs.put(CURRENT_DIRECTORY_KEY, curDir.getAbsolutePath());
			try {
				// Written out at once; a failure only logs a warning, and the open still goes
				// ahead.
				prefs.flush();
			} catch (BackingStoreException e1) {
				Debug.warn(e1);
			}
		}
		return true;
	}

	@Override
	synchronized protected boolean process(ActionEvent e, IProgressMonitor progress) {
		ClassLoaderUtils.ensureClassPath();
		progress.setAbortable(false, true);
		File[] files;
		if(filesToOpen!=null) {
			files = filesToOpen;
		} else {
			files = chooser.getSelectedFiles();
		}
		// Cleared before loading, so the next run shows the chooser again even if this one aborts.
		filesToOpen = null;
		// Resolve playlists
		files = resolvePlaylists(files, progress);
		// Calc total amount
		long total = 0l;
		// Summed after playlist resolution so listed files count too; File.length gives 0 for a
		// missing file.
		for (File file : files) {
			total += file.length();
		}
		// Process
		int index = 1;
		long offset = 0;
		// Each load gets the bytes already passed and the total, e.g. sizes 100 and 300 give a
		// total of 400 with offsets 0, then 100.
		for (File file : files) {
			if (file.isFile()) {
				if (files.length > 1) {
					progress.setStep(index, files.length);
				}
				AudioFile audioFile = new AudioFile(file);
				try {
					audioFile.loadContent(progress, offset, total);
					Session session = controller.getSession();
					// Checked before addFile: only a file opened into an empty session becomes
					// current, and later files do not change the current one.
					boolean setCurrent = session.getFiles().isEmpty();
					session.addFile(audioFile);
					if (setCurrent) {
						session.setCurrentFile(audioFile);
					}
					Message.info("File \"{0}\" opened", file.getName());
				} catch (IOException ex) {
					// A read error is logged, and the loop moves on to the next file.
					Debug.error(ex);
				} catch (UnsupportedAudioFileException ex) {
					String text = StringUtils.format("Unable to open file {0}", file.getName());
					final Message message = new Message(MessageType.ERROR, text, "Unsupported audio file format");
					message.publish();
				} catch (OperationAbortedException ex) {
					// An abort disposes the partly loaded file and skips all remaining files;
					// files opened earlier stay open.
					audioFile.dispose();
					Message.message(MessageType.WARNING, "Open file aborted");
					return false;
				}
			} else {
				// handle error: file not found
				Message.error("File not found: {0}", file.getPath());
			}
			// update position
			index++;
			offset += file.length();
		}
		return true;
	}

	/**
	 * Resolves all m3u files and adds the resulting audio to source files
	 * 
	 * @param files    the selected files, possibly including playlists
	 * @param progress the progress monitor
	 * @return a new file array with resolved playlists
	 */
	private File[] resolvePlaylists(File[] files, IProgressMonitor progress) {
		// Each playlist is replaced at its position by its entries, so [a.wav, list.m3u, b.wav]
		// becomes a.wav, the list's files, then b.wav.
		List<File> result = new ArrayList<>();

		for (File file : files) {
			// This check ignores case, like the chooser's playlist filter, so "LIST.M3U" is
			// resolved as a playlist.
			if (!file.getName().toLowerCase().endsWith(".m3u") && !file.getName().toLowerCase().endsWith(".m3u8")) {
				// normal file
				result.add(file);
			} else {
				// playlist
				progress.setText("Scanning playlist \"{0}\"", file.getName());
				File parent = file.getParentFile();
				BufferedReader reader = null;
				try {
					FileInputStream stream = new FileInputStream(file);
					Reader textReader;
					if (file.getName().toLowerCase().endsWith(".m3u8")) {
						// UTF-8
						textReader = new InputStreamReader(stream, Charset.forName("UTF-8"));
					} else {
						// ms-dos, ISO-8859-1 assumed
						textReader = new InputStreamReader(stream, Charset.forName("ISO-8859-1"));
					}
					reader = new BufferedReader(textReader);
					for (String line = reader.readLine(); line != null; line = reader.readLine()) {
						// Blank lines and lines starting with '#' are skipped; on other lines the
						// text from the first '#' on is dropped, e.g. "b.wav#x" gives "b.wav".
						if (StringUtils.isNotBlank(line) && !line.startsWith("#")) {
							// process entry, cutting off any trailing comment
							int commentPos = line.indexOf('#');
							if (commentPos < 0) {
								commentPos = line.length();
							}
							File item = new File(line.substring(0, commentPos));
							// A relative entry is resolved against the playlist's directory, e.g.
							// "a/b.wav" in /music/list.m3u gives /music/a/b.wav.
							if (!item.isAbsolute()) {
								item = new File(parent, item.getPath());
							}
							// Entries that do not exist or are not regular files are dropped
							// without a message.
							if (item.exists() && item.isFile()) {
								result.add(item);
							}
						}
					}
				} catch (IOException ex) {
					// A read error is logged, and the entries found before it are kept.
					Debug.error(ex);
				} finally {
					IOUtils.close(reader);
				}
			}
		}
		return result.toArray(new File[result.size()]);
	}

	@Override
	public void lookAndFeelChanged(String lafClassName) {
		// Drops both the shared chooser and the pre-built one, so the next open builds a chooser
		// in the new look-and-feel.
		clearChooser();
		SwingPreCompiler.setFileChooser(null);
	}

	/**
	 * The next guiPreProcess rebuilds the chooser, including all its filters.
	 */
	public static void clearChooser() {
		chooser = null;
	}

}
