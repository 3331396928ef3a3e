/*
 * Downloads and starts an installer once the user agrees. process reads a Base64 SHA-1 digest from
 * HASH_URL and asks the user on the GUI thread. It then streams installer.jar into a temporary
 * file while hashing it, and launches the file with the running Java runtime only if both digests
 * match. The action listens to the session and is enabled only while no files are open.
 * guiPostProcess quits the application through QuitAction.
 */
package ch.tachyon.sonics.action.help;

import ch.tachyon.sonics.Controller;
import ch.tachyon.sonics.TachyonSonics;
import ch.tachyon.sonics.action.ActionBase;
import ch.tachyon.sonics.action.file.QuitAction;
import ch.tachyon.sonics.data.Session;
import ch.tachyon.sonics.data.SessionListener;
import ch.tachyon.sonics.data.audio.AudioFile;
import ch.tachyon.tunnel.utils.Debug;

import java.awt.event.ActionEvent;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.URL;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import javax.swing.JOptionPane;

import org.welrano.common.gui.AwtTools;
import org.welrano.common.io.Base64;
import ch.tachyon.tunnel.utils.IOUtils;
import org.welrano.common.utils.AppUtils;
import org.welrano.common.utils.IProgressMonitor;
import org.welrano.common.utils.OperationAbortedException;

public class CheckForUpdatesAction extends ActionBase implements
	SessionListener
{
	/** Base address of the update files; the system property replaces it (no trailing slash). */
	private static final String BASE_URL = System.getProperty("ch.tachyon.sonics.updates.url",
		"https://www.updates.example/updates");
	/**
	 * Both addresses are built from BASE_URL, so overriding the system property moves the digest
	 * and the installer together.
	 */
	private static final String HASH_URL = BASE_URL + "/installer.sha1";
	private static final String JAR_URL = BASE_URL + "/installer.jar";
	
	public CheckForUpdatesAction(Controller controller)
	{
		super.setDetails("Check for Updates", 'U');
		setController(controller);
	}
	
	@Override
	protected void init()
	{
		session.addSessionListener(this);
		updateEnabledStatus();
	}
	
	@Override
	public void fileAdded(Session session, AudioFile audioFile)
	{
		updateEnabledStatus();
	}
	
	@Override
	public void fileRemoved(Session session, AudioFile audioFile)
	{
		updateEnabledStatus();
	}
	
	@Override
	public void currentFileChanged(Session session, AudioFile audioFile)
	{
	}
	
	@Override
	public void focusedFileChanged(Session session, AudioFile audioFile)
	{
	}
	
	private void updateEnabledStatus()
	{
		// Opening any file disables the action until every file is closed again.
		setEnabled(session.getFiles().isEmpty());
	}
	
	@Override
	protected boolean process(ActionEvent e, IProgressMonitor progress)
		throws Exception
	{
		try
		{
			URL shaUrl = new URL(HASH_URL);
			InputStream stream = shaUrl.openStream();
			Reader reader = new InputStreamReader(stream, Charset.forName("UTF-8"));
			
			// 28 Base64 characters hold the 20-byte SHA-1 digest: 20 bytes make 7 groups of 3
			// after padding, and each group becomes 4 characters.
			char[] hashB64 = new char[28];
			int offset = 0;
			try
			{
				// read may return fewer characters than asked, so the loop keeps filling from
				// offset. If the stream ends before 28 characters, the action returns false.
				while (offset < 28)
				{
					int read = reader.read(hashB64, offset, 28 - offset);
					if (read < 0)
						return false;
					offset += read;
				}
			}
			finally
			{
				IOUtils.close(reader);
			}
			
			byte[] hash = Base64.decode(new String(hashB64));
			
			final AtomicInteger result = new AtomicInteger(JOptionPane.NO_OPTION);
			// The dialog runs through AwtTools.invokeAndWait, and the answer comes back in the
			// AtomicInteger. The AtomicInteger starts at NO_OPTION.
			AwtTools.invokeAndWait(new Runnable()
			{
				@Override
				public void run()
				{
					int userChoice = JOptionPane.showConfirmDialog(
						controller.getFrame(),
						"A new version is available.\nWould you like to"
							+ " download and install it?", "Check for Updates",
						JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
					
					result.set(userChoice);
				}
			});
			
			// Any answer but Yes, including closing the dialog, returns false before anything is
			// downloaded.
			if (result.get() != JOptionPane.YES_OPTION)
				return false;
			
			MessageDigest digest = MessageDigest.getInstance("SHA-1");
			
			URL jarUrl = new URL(JAR_URL);
			stream = jarUrl.openStream();
			
			File jarFile;
			try
			{
				jarFile = File.createTempFile("Installer", ".jar");
				OutputStream output = new FileOutputStream(jarFile);
				try
				{
					long total = 0;
					
					byte[] buffer = new byte[8192];
					int read = stream.read(buffer);
					// Each chunk updates the digest and the file in the same pass, so the hash
					// covers exactly the bytes written. total feeds the progress text: for
					// example, 1,500,000 bytes shows as 1.43 MB.
					while (read > 0)
					{
						digest.update(buffer, 0, read);
						output.write(buffer, 0, read);
						total += read;
						
						progress.setText("Downloading installer ({0})", formatSize(total));
						progress.setProgress(Double.NaN, 0.0);
						
						read = stream.read(buffer);
					}
				}
				finally
				{
					IOUtils.close(output);
				}
			}
			finally
			{
				IOUtils.close(stream);
			}
			
			byte[] computedHash = digest.digest();
			
			if (!Arrays.equals(hash, computedHash))
			{
				Debug.error("An installer was found, but it is corrupted");
				return false;
			}
			
			// The empty-session check is repeated here, after the dialog and download, just before
			// the installer starts.
			if (!session.getFiles().isEmpty())
			{
				Debug.error("You must close all files to perform an update");
				return false;
			}
			
			String javaHome = System.getProperty("java.home");
			// The installer runs with the java launcher under java.home and receives the
			// application directory as its only argument.
			String javaCmd =
				javaHome + File.separator + "bin" + File.separator + "java";
			List<String> command =
				new ArrayList<>(Arrays.asList(javaCmd, "-jar",
					jarFile.getAbsolutePath(), AppUtils.getApplicationDirectory(
						TachyonSonics.class).getAbsolutePath()));
			
			Debug.warn("Executing: {0}", command);
			
			ProcessBuilder builder = new ProcessBuilder(command);
			// The process is started but not waited for. This is the only path that returns true.
			builder.start();
			
			return true;
		}
		catch (OperationAbortedException ex)
		{
			// OperationAbortedException ends quietly with false. Any other exception is printed
			// and logged before returning false.
			return false;
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
			Debug.error(ex);
			return false;
		}
	}
	
	@Override
	protected void guiPostProcess(ActionEvent e) throws Exception
	{
		QuitAction.quit();
	}
	
	/**
	 * Divides by 1024 while the value is at least 1300, stopping at TB, and keeps up to two
	 * decimals. For example, 1200 stays 1200 B, and 1,500,000 becomes 1464.84 KB, then 1.43 MB.
	 */
	private static String formatSize(double value)
	{
		String[] suffixes =
			new String[] { "B", "KB", "MB", "GB", "TB" };
		int suffixIndex = 0;
		while (value >= 1300 && suffixIndex < suffixes.length - 1)
		{
			value /= 1024;
			++suffixIndex;
		}
		
		DecimalFormat format = new DecimalFormat("#0.##");
		return format.format(value) + " " + suffixes[suffixIndex];
	}
	
	/**
	 * Main method used to compute the hash of the installer jar.
	 * 
	 * @throws Exception
	 *             if an exception occurs
	 */
	public static void main(String[] args) throws Exception
	{
		MessageDigest digest = MessageDigest.getInstance("SHA-1");
		
		URL jarUrl = new URL(JAR_URL);
		InputStream stream = jarUrl.openStream();
		byte[] buffer = new byte[8192];
		int read = stream.read(buffer);
		while (read > 0)
		{
			digest.update(buffer, 0, read);
			read = stream.read(buffer);
		}
		
		IOUtils.close(stream);
		
		byte[] computedHash = digest.digest();
		// This prints the same 28-character form that process reads from HASH_URL.
		String hashString = Base64.encode(computedHash);
		System.out.println(hashString);
	}
}
