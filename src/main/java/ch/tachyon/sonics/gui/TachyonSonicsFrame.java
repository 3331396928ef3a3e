/*
 * Builds and runs the main window. The constructor sets the title, icon, close and resize handling
 * and a screen-fitted preferred size. init must then be called once with the controller to install
 * the menu bar, the transport toolbar and a two-pane split of file list and toolbox, set up OS
 * integration and pack. Menu installation records the open, quit, about and preferences actions
 * that integration later passes on, so menus must come first. A draggable separator sizes the
 * toolbox pane, the file list gets the remainder, and the title follows the session's current
 * file.
 */
package ch.tachyon.sonics.gui;

import ch.tachyon.sonics.Config;
import ch.tachyon.sonics.Controller;
import ch.tachyon.sonics.action.ActionBase;
import ch.tachyon.sonics.action.MenuBar;
import ch.tachyon.sonics.action.MenuGroupBase;
import ch.tachyon.sonics.action.edit.PreferencesAction;
import ch.tachyon.sonics.action.file.OpenAction;
import ch.tachyon.sonics.action.file.QuitAction;
import ch.tachyon.sonics.action.help.AboutAction;
import ch.tachyon.sonics.data.Session;
import ch.tachyon.sonics.data.SessionAdapter;
import ch.tachyon.sonics.data.audio.AudioFile;
import ch.tachyon.sonics.gui.file.FileListPanel;
import ch.tachyon.sonics.gui.icon.Icons;
import ch.tachyon.sonics.gui.message.MessagePanel;
import ch.tachyon.sonics.gui.toolbox.ToolboxPanel;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.GraphicsEnvironment;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;

import javax.swing.ButtonGroup;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.SwingUtilities;

import org.welrano.common.gui.AwtTools;
import org.welrano.common.gui.IconLoader;
import org.welrano.common.os.Integration;
import org.welrano.common.os.Integrator;
import org.welrano.common.utils.DeadlockDetector;
import org.welrano.common.utils.Platform;
import org.welrano.common.utils.PlatformType;

/**
 * Tachyon Sonics main frame
 */
public class TachyonSonicsFrame extends JFrame {
  /**
   * Preferred and minimum size in pixels of the vertical separator between the panes, used for
   * both width and height.
   */
  private final static int SEPARATOR_WIDTH = 6;

  private JPanel splitPanel;
  private JComponent splitter;
  private FileListPanel flPanel;
  private ToolboxPanel tbPanel;
  private MessagePanel mPanel;

  /**
   * Filled in by installMenuGroup as the matching actions are met in the menus; any action not
   * found stays null.
   */
  private OpenAction openAction;
  private QuitAction quitAction;
  private PreferencesAction preferenceAction;
  private AboutAction aboutAction;

  /** OS integration, null if none is available */
  private Integrator integrator;

  public TachyonSonicsFrame() {
    super(Config.getFullAppName());
    // Closing is left to the window listener, which routes it through QuitAction.quit instead of
    // letting Swing close the frame.
    super.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);

    int iconSize = -1;
    // use a bigger icon for Windows
    if (Platform.getPlatform().equals(PlatformType.WINDOWS))
      iconSize = 32;

    super.setIconImage(IconLoader.getImage(Icons.class, "AppIcon.png", iconSize));

    addWindowListener(new WindowAdapter() {
      /**
       * Invoked when a window is in the process of being closed. The close operation can be
       * overridden at this point.
       */
      @Override
      public void windowClosing(WindowEvent e) {
        DeadlockDetector.detectDeadlocksNow();
        QuitAction.quit();
      }
    });
    addComponentListener(new ComponentAdapter() {
      @Override
      public void componentResized(ComponentEvent e) {
        // Any frame resize sends both panes back to their reset widths.
        windowResized();
      }
    });
    setupDefaultDimension();

    setLayout(new BorderLayout());
  }

  /**
   * Starts from 900 by 600 and shrinks each side to the usable screen area (screen size minus
   * insets such as taskbars), but only while that area is at least 600 wide or 400 high. For
   * example, a usable width of 700 gives 700, while 500 keeps 900. A failure while reading the
   * screen keeps the defaults.
   */
  private void setupDefaultDimension() {
    // adapt proposed default frame dimension to screen resolution
    int width = 900;
    int height = 600;

    try {
      Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
      Insets screenInsets = Toolkit.getDefaultToolkit().getScreenInsets(
              GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice()
                      .getDefaultConfiguration());

      int sWidth = screenSize.width - screenInsets.left - screenInsets.right;
      int sHeight = screenSize.height - screenInsets.top - screenInsets.bottom;

      // on small screens, shrink the frame
      if ((sWidth >= 600) && (sWidth < width))
        width = sWidth;
      if ((sHeight >= 400) && (sHeight < height))
        height = sHeight;
    } catch (Exception ex) {
      ex.printStackTrace();
    }

    setPreferredSize(new Dimension(width, height));
  }

  public void init(Controller controller) {
    // installMenuBar must run before integrateWithOs because it fills the action fields passed on
    // there, and pack needs every panel in place to size the frame.
    MenuBar menus = installMenuBar(controller);
    installTransportToolbar(controller);
    installPanels(controller, menus);

    // integrate this window with the OS if required.
    integrateWithOs();
    // resize to preferred size
    super.pack();
    // Retitles the frame each time the session's current file changes.
    controller.getSession().addSessionListener(new SessionAdapter() {
      @Override
      public void currentFileChanged(Session session, AudioFile audioFile) {
        TachyonSonicsFrame.this.currentFileChanged(audioFile);
      }
    });
  }

  private void installTransportToolbar(Controller controller) {
    JPanel leftPanel = new JPanel();
    leftPanel.setLayout(new BorderLayout());

    super.getContentPane().add(leftPanel, BorderLayout.NORTH);

    TransportToolbarPanel toolBars = new TransportToolbarPanel(controller);
    // Docked WEST inside a north panel, the toolbars keep their preferred width instead of
    // stretching across the frame.
    leftPanel.add(toolBars, BorderLayout.WEST);
  }

  private MenuBar installMenuBar(Controller controller) {
    MenuBar menus = MenuBar.getInstance(controller);

    JMenuBar menuBar = new JMenuBar();
    // Menus appear in the menu bar in this order.
    installMenuGroup(menuBar, menus.getFileMenu());
    installMenuGroup(menuBar, menus.getEditMenu());
    installMenuGroup(menuBar, menus.getViewMenu());
    installMenuGroup(menuBar, menus.getTransportMenu());
    installMenuGroup(menuBar, menus.getHelpMenu());

    super.setJMenuBar(menuBar);
    return menus;
  }

  /**
   * Recursively turns a group into a JMenu under parent: nested groups become submenus, null items
   * become separators, and every other action creates its own menu item.
   */
  private void installMenuGroup(JComponent parent, MenuGroupBase group) {
    JMenu menu = new JMenu(group);
    parent.add(menu);

    // A single ButtonGroup is created per radio group and passed to each item's creation call; it
    // stays null for ordinary groups.
    ButtonGroup buttonGroup = null;
    if (group.isRadioButtonGroup())
      buttonGroup = new ButtonGroup();

    for (ActionBase action : group.getItems()) {
      if (action instanceof MenuGroupBase) {
        MenuGroupBase mGroup = (MenuGroupBase) action;
        installMenuGroup(menu, mGroup);
      } else if (action == null) {
        menu.add(new JSeparator());
      } else {
        JMenuItem menuItem = action.createMenuItem(group, buttonGroup);
        menu.add(menuItem);

        // Remembers the actions needed for OS integration; if one appears more than once, the last
        // one met wins.
        if (action instanceof QuitAction) {
          quitAction = (QuitAction) action;
        } else if (action instanceof OpenAction) {
          openAction = (OpenAction) action;
        } else if (action instanceof AboutAction) {
          aboutAction = (AboutAction) action;
        } else if (action instanceof PreferencesAction) {
          preferenceAction = (PreferencesAction) action;
        }
      }
    }
  }

  private void installPanels(Controller controller, MenuBar menus) {
    splitPanel = new JPanel();
    splitPanel.setLayout(new BorderLayout());
    getContentPane().add(splitPanel, BorderLayout.CENTER);

    // two-pane split: file list on the left, toolbox on the right

    flPanel = new FileListPanel(controller.getSession());
    splitPanel.add(flPanel, BorderLayout.CENTER);

    JPanel rPanel = new JPanel();
    rPanel.setLayout(new BorderLayout());
    // The right side is docked EAST so it keeps its preferred width, while the file list in CENTER
    // fills the rest.
    splitPanel.add(rPanel, BorderLayout.EAST);

    splitter = createSeparator();
    rPanel.add(splitter, BorderLayout.WEST);

    JPanel rSplit = new JPanel();
    rSplit.setLayout(new BorderLayout());
    rPanel.add(rSplit, BorderLayout.CENTER);

    // The message panel sits below the toolbox in the right pane.
    mPanel = new MessagePanel();
    rSplit.add(mPanel, BorderLayout.SOUTH);

    tbPanel = new ToolboxPanel(controller, menus);
    rSplit.add(tbPanel, BorderLayout.CENTER);
  }

  private void integrateWithOs() {
    // Without an integrator the frame uses plain Swing menus only, and setModifiedStatus skips the
    // OS call.
    integrator = Integration.getIntegrator();
    if (integrator == null)
      return;

    TachyonSonicsApp app = new TachyonSonicsApp(aboutAction, preferenceAction, quitAction,
            openAction);
    integrator.integrate(app);
  }

  private JComponent createSeparator() {
    JSeparator separator = new JSeparator(JSeparator.VERTICAL);
    separator.setPreferredSize(new Dimension(SEPARATOR_WIDTH, SEPARATOR_WIDTH));
    separator.setMinimumSize(new Dimension(SEPARATOR_WIDTH, SEPARATOR_WIDTH));
    separator.setCursor(Cursor.getPredefinedCursor(Cursor.W_RESIZE_CURSOR));
    separator
            .setToolTipText("<html><body>Click and drag to resize.<br>Double-click to reset toolbox size</body></html>");

    // A press starts a drag, or cancels it with the right button. A release applies the final
    // position like a drag, and a double-click resets both panes.
    separator.addMouseListener(new MouseAdapter() {
      @Override
      public void mousePressed(MouseEvent e) {
        separatorPressed(e);
      }

      @Override
      public void mouseReleased(MouseEvent e) {
        separatorDragged(e);
      }

      @Override
      public void mouseClicked(MouseEvent e) {
        separatorClicked(e);
      }
    });
    separator.addMouseMotionListener(new MouseMotionAdapter() {
      @Override
      public void mouseDragged(MouseEvent e) {
        separatorDragged(e);
      }
    });

    return separator;
  }

  /**
   * startDragX and startDragWidth record the press position and the toolbox width at that moment,
   * restored on drop-back. curDragWidth is the last width applied, so events with no change cause
   * no resize.
   */
  private boolean dragging = false;
  private int startDragX; // in screen coordinates
  private int startDragWidth;
  private int curDragWidth;

  private void separatorPressed(MouseEvent e) {
    // support drop-back
    if (((e.getModifiersEx() & MouseEvent.BUTTON3_DOWN_MASK) != 0) && dragging) {
      setRightWidth(startDragWidth);
      dragging = false;
    } else {
      startDragX = AwtTools.getScreenX(e);
      startDragWidth = getRightWidth();
      curDragWidth = startDragWidth;
      dragging = true;
    }
  }

  private void separatorDragged(MouseEvent e) {
    if (!dragging)
      return;

    // Moving left widens the toolbox. For example, a drag from x 800 at width 300 to 750 gives
    // xDelta -50 and newWidth 350, then clamped between the toolbox minimum and what the file list
    // can give up.
    int newX = AwtTools.getScreenX(e);
    int xDelta = (newX - startDragX);
    int newWidth = startDragWidth - xDelta;
    int minWidth = getRightMinWidth();
    int maxWidth = getRightMaxWidth();

    if (newWidth < minWidth) {
      newWidth = minWidth;
    } else if (newWidth > maxWidth) {
      newWidth = maxWidth;
    }

    if (newWidth != curDragWidth) {
      setRightWidth(newWidth);
      curDragWidth = newWidth;
    }
  }

  private void separatorClicked(MouseEvent e) {
    // reset to preferred width
    if (e.getClickCount() == 2) {
      tbPanel.resetWidth();
      flPanel.resetWidth();
    }

    // A click clears the drag state set by the press.
    dragging = false;
  }

  private void windowResized() {
    flPanel.resetWidth();
    tbPanel.resetWidth();
  }

  private int getRightWidth() {
    // todo: support rounding errors (insets)...
    return tbPanel.getWidth();
  }

  private int getRightMinWidth() {
    return tbPanel.getMinimumSize().width;
  }

  private int getRightMaxWidth() {
    // Largest toolbox width that still leaves the file list its minimum width, its insets and the
    // splitter. For example, a split of 900, a minimum of 200, insets of 4 and a splitter of 6
    // give 690.
    int result = splitPanel.getWidth();
    result -= flPanel.getMinimumSize().width;
    Insets flI = flPanel.getInsets();
    result -= (flI.left + flI.right);
    result -= splitter.getWidth();
    return result;
  }

  private void setRightWidth(int rWidth) {
    tbPanel.setWidth(rWidth);

    // The file list gets what remains of the split panel after its insets, the splitter and the
    // toolbox; for example, 900 - 0 - 6 - 300 = 594.
    int lWidth = splitPanel.getWidth();
    lWidth -= getInsetWidth(splitPanel);
    lWidth -= splitter.getWidth(); // separator
    lWidth -= rWidth;
    flPanel.setWidth(lWidth);
  }

  private int getInsetWidth(JComponent cmp) {
    Insets insets = cmp.getInsets();
    return insets.left + insets.right;
  }

  /**
   * The title is the app name when there is no file. Otherwise it is the file name, or "New Audio
   * File" when unsaved, with a star if modified and the app suffix; song.wav modified gives
   * "song.wav* - Tachyon Sonics".
   */
  private void currentFileChanged(AudioFile currentFile) {
    String title;
    if (currentFile == null) {
      title = Config.getFullAppName();
    } else {
      File file = currentFile.getFile();
      if (file == null) {
        title = "New Audio File";
      } else {
        title = file.getName();
      }
      if (currentFile.isModified()) {
        title += "*";
      }
      title += " - Tachyon Sonics";
    }

    final String newTitle = title;
    // Setting the title is queued on the event dispatch thread, so this may be called from any
    // thread.
    SwingUtilities.invokeLater(new Runnable() {
      @Override
      public void run() {
        TachyonSonicsFrame.this.setTitle(newTitle);
      }
    });
  }

  /**
   * Also detaches the message panel from the log, for a frame replaced by a rebuilt one. The file
   * list lets go of its file panels as the files are removed from the session.
   */
  @Override
  public void dispose() {
    mPanel.dispose();
    super.dispose();
  }

  public void quit() {
    // super.dispose goes straight to JFrame's dispose, so the message panel step in this class's
    // dispose does not run here.
    super.setVisible(false);
    super.dispose();
  }

  public void setModifiedStatus(AudioFile file, boolean modified) {
    // Reports the modified flag to the OS integration when there is one, then rebuilds the title,
    // which adds or drops the star.
    if (integrator != null)
      integrator.setModifiedStatus(this, modified);

    currentFileChanged(file);
  }
}
