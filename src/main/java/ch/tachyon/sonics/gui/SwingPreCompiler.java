package ch.tachyon.sonics.gui;

import ch.tachyon.sonics.action.file.OpenAction;
import ch.tachyon.sonics.gui.progress.ProgressPanel;
import ch.tachyon.tunnel.utils.Monitor;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.prefs.Preferences;

import javax.swing.ImageIcon;
import javax.swing.JFileChooser;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import org.welrano.common.gui.IconLoader;

/**
 * precompile components that are know to be slow
 */
public class SwingPreCompiler implements Runnable {
  private static ImageIcon[] icons = new ImageIcon[4];
  private final static Object chooserLock = new Monitor("chooserLock");
  private static JFileChooser chooser = null;

  @SuppressWarnings({ "boxing" })
  @Override
  public void run() {
    // with the substance look and feel, prepare the components on the
    // event dispatch thread instead
    try {
      String lafName = UIManager.getLookAndFeel().getName();
      // Throwing here jumps to the catch, which redoes the preparation on the event dispatch
      // thread; any other failure on this thread is retried there too.
      if (lafName.contains("Substance")) {
        throw new IllegalStateException();
      }

      prepareFileChooser();
    } catch (Throwable ex) {
      SwingUtilities.invokeLater(new Runnable() {
        @Override
        public void run() {
          prepareFileChooser();
        }
      });
    }
  }

  /**
   * The chooser is published before the progress icons load, so waiters in getFileChooser are not
   * held up by icon loading.
   */
  private void prepareFileChooser() {
    // pre-create icons
    try {
      UIManager.getIcon("FileView.directoryIcon");
      UIManager.getIcon("FileView.fileIcon");
      UIManager.getIcon("FileView.computerIcon");
      UIManager.getIcon("FileView.hardDriveIcon");
      UIManager.getIcon("FileView.floppyDriveIcon");
      UIManager.getIcon("FileChooser.homeFolderIcon");
      UIManager.getIcon("FileChooser.newFolderIcon");
      UIManager.getIcon("FileChooser.upFolderIcon");
      UIManager.getIcon("FileChooser.detailsViewIcon");
      UIManager.getIcon("FileChooser.listViewIcon");
    } catch (Exception ex) {
      ex.printStackTrace();
    }

    // make the file chooser read only
    UIManager.put("FileChooser.readOnly", Boolean.TRUE);

    // create file chooser
    JFileChooser chooser = new JFileChooser();
    chooser.validate();

    // set current directory from preferences
    // we already precompile this JFileChooser and the flow of execution is
    // that first the JFileChooser is loaded and after that, getFileChooser
    // is called and the current directory is changed.
    // to prevent loading a filechooser twice, we can just read the preferences
    // and change the current directory here..
    Preferences prefs = Preferences.userNodeForPackage(OpenAction.class);
    String currentDirectory = prefs.get("currentDirectory", null);
    if (currentDirectory != null) {
      File curDir = new File(currentDirectory);
      // A stored directory that no longer exists leaves the chooser's own starting directory.
      if (curDir.isDirectory())
        chooser.setCurrentDirectory(curDir);
    } else {
      chooser.setCurrentDirectory(chooser.getFileSystemView().getDefaultDirectory());
    }

    // Assigned before notifying so that woken waiters find a non-null chooser.
    SwingPreCompiler.chooser = chooser;
    synchronized (chooserLock) {
      chooserLock.notifyAll();
    }

    // pre-create progress icons
    icons[0] = IconLoader.getImageIcon(ProgressPanel.class, "Stop.png", 16, 16);
    icons[1] = IconLoader.getImageIcon(ProgressPanel.class, "Cancel.png", 16, 16);
    icons[2] = IconLoader.getImageIcon(ProgressPanel.class, "Resume.png", 16, 16);
    icons[3] = IconLoader.getImageIcon(ProgressPanel.class, "Pause.png", 16, 16);

    // draw icons on an image
    BufferedImage image = new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB);
    Graphics2D g = image.createGraphics();
    // Drawing every icon into one throwaway image forces them to be fully loaded now rather than
    // on first use.
    for (ImageIcon icon : icons) {
      g.drawImage(icon.getImage(), 0, 0, null);
    }
    g.dispose();
  }

  /**
   * Daemon thread at minimum priority, so it never keeps the JVM alive and yields to other work.
   */
  public static void start() {
    // use a precompiler to prepare some common GUI elements that might be
    // needed in future, but know to be slow.
    Thread t = new Thread(new SwingPreCompiler());
    t.setName("Swing pre-compiler");
    t.setDaemon(true);
    t.setPriority(Thread.MIN_PRIORITY);
    t.start();
  }

  /**
   * Blocks until a chooser has been published; an interrupt is only printed and the wait goes on.
   * On the event dispatch thread it does not wait, as the preparation may be queued there (see
   * run), and returns null while there is no chooser yet.
   */
  public static JFileChooser getFileChooser() {
    synchronized (chooserLock) {
      while (chooser == null && !SwingUtilities.isEventDispatchThread()) {
        try {
          chooserLock.wait();
        } catch (InterruptedException ex) {
          ex.printStackTrace();
        }
      }
    }
    return chooser;
  }

  /**
   * Passing null discards the shared chooser and starts a fresh preparation thread, so the next
   * getFileChooser waits for a new one.
   */
  public static void setFileChooser(JFileChooser chooser) {
    synchronized (chooserLock) {
      SwingPreCompiler.chooser = chooser;
    }
    if (chooser == null)
      start();
  }
}
