/*
 * Shows one audio file as a Swing panel built on a three-column table inside contentPanel. It has
 * a header row with the controls checkbox and the file name, then a timeline row. Each channel
 * adds a row group of control panel, waveform panel, vertical axis and draggable separator. Last
 * come a horizontal scroll bar and the file control panel. Callbacks from the file, its channels,
 * its view and its lock may arrive on any thread, so each one is moved onto the Swing event thread
 * before it touches a component. The row lists, the drag fields and the scroll bar guard are
 * shared by several handlers. The constructor must run on the event thread, and dispose() undoes
 * its registrations.
 */
package ch.tachyon.sonics.gui.file;

import ch.tachyon.sonics.data.ILockListener;
import ch.tachyon.sonics.data.ILockable;
import ch.tachyon.sonics.data.Session;
import ch.tachyon.sonics.data.SessionListener;
import ch.tachyon.sonics.data.audio.AudioChannel;
import ch.tachyon.sonics.data.audio.AudioChannelListener;
import ch.tachyon.sonics.data.audio.AudioFile;
import ch.tachyon.sonics.data.audio.AudioFileListener;
import ch.tachyon.sonics.data.view.AudioChannelDataView;
import ch.tachyon.sonics.data.view.AudioDataView;
import ch.tachyon.sonics.data.view.AudioFileViewListener;
import ch.tachyon.sonics.data.view.ChannelViewType;
import ch.tachyon.sonics.data.view.IAudioChannelPanel;
import ch.tachyon.sonics.gui.file.action.SetCurrentFileAction;
import ch.tachyon.sonics.gui.file.view.AudioChannelDataPanel;
import ch.tachyon.sonics.gui.file.view.ChannelControlPanel;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import javax.swing.BoundedRangeModel;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.OverlayLayout;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.border.BevelBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.welrano.common.gui.AwtTools;
import org.welrano.common.gui.TableLayout;
import org.welrano.common.utils.IDisposable;
import org.welrano.common.utils.Platform;

public class FilePanel extends JPanel implements AudioFileListener, AudioChannelListener, AudioFileViewListener, ILockListener, ChangeListener, IDisposable {

    static final String LOCK_NAME = "Refresh Panel";

    private static final int CHANNEL_SEPARATOR_WIDTH = 4;

    /**
     * 2^30 (1073741824) is the scroll bar's maximum and stands for the whole file length; value
     * and extent are this fraction scaled up, so a view showing a quarter of the file gets an
     * extent of 2^28.
     */
    private static final int SCROLLER_ONE = 1 << 30;
    
    // view height limits
    static final int MIN_VIEW_HEIGHT = 10;
    /**
     * Per-channel cap; setViewsHeight multiplies it by the channel count, so two channels may grow
     * to 16000 pixels together.
     */
    private static final int MAX_VIEW_HEIGHT = 8000;

    /**
     * Static registry from each file to its panel: the constructor puts, dispose removes and
     * getPanelFor reads. Weak keys let an entry vanish once the file itself is no longer
     * referenced, and the synchronized wrapper allows access off the event thread.
     */
    private static Map<AudioFile, FilePanel> filePanels = Collections.synchronizedMap(new WeakHashMap<AudioFile, FilePanel>());

    private AudioFile file;

    private FileListPanel parent;

    /**
     * Channel rows in display order; this order drives re-adding in channelExchanged0, which
     * separator is hidden, and which panel getNextPanel returns.
     */
    private java.util.List<ChannelDetails> channelDetails = new ArrayList<ChannelDetails>();

    /**
     * Same ChannelDetails objects as channelDetails, keyed by channel so model callbacks can find
     * the row to remove or swap.
     */
    private Map<AudioChannel, ChannelDetails> chan2details = new HashMap<AudioChannel, ChannelDetails>();

    private GridBagConstraints gbcS; // scalar

    private GridBagConstraints gbcF; // float

    /**
     * Used only for cornerPanel2, which fills column 0 beside both the scroll bar row and the
     * control panel row below it.
     */
    private GridBagConstraints gbc2r; // gridheight=2

    private GridBagConstraints gbcF2c; // float, gridwidth=2

    private GridBagConstraints gbc3c; // gridwidth=3

    /**
     * Sits in column 0 of the header and is visible while the controls are shown; chkShow sits in
     * the file name panel and is visible while they are hidden, so exactly one is showing.
     */
    private JCheckBox chkHide;

    private JCheckBox chkShow;

    private JLabel fileNameLabel;
    
    private JPanel fileNamePanel;

    private JRadioButton fileNameRadio;

    /**
     * Starts true, but the constructor calls toggleControlPanelVisible once, so a new panel opens
     * with the controls hidden and chkShow visible.
     */
    private boolean controlPanelsVisible = true;
    
    private JScrollBar scrollBar;

    private JPanel cornerPanel1;

    private JPanel cornerPanel2;

    private JPanel cornerPanel3;

    private TimeLinePanel timeLinePanel;

    private FileControlPanel controlPanel;

    /**
     * Last scroll model value seen; stateChanged compares against it to tell which way the bar
     * moved.
     */
    private int prevScrollBarValue;

    /**
     * Applied to every channel panel created in channelAdded0 and pushed to existing ones by
     * setViewType.
     */
    private ChannelViewType viewType = ChannelViewType.WAVEFORM;

    private JPanel contentPanel;

    /**
     * Overlay shown during a write lock; added to this panel before contentPanel, so it has the
     * lower component index and is painted over the content.
     */
    private JPanel disablerPanel;

    /**
     * Alpha of the overlay's white fill; lockStatusChanged resets it to 0 and the fade timer
     * raises it in steps of 32 up to 128.
     */
    private AtomicInteger disablerAlpha = new AtomicInteger();
    
    private Session session;

    private SessionListener sessionListener;

    private SetCurrentFileAction setCurrentFileAction;

    public FilePanel(Session session, final AudioFile file, FileListPanel parent) {
        this.file = file;
        this.session = session;
        this.parent = parent;

        // Registered before anything else so getPanelFor can find this panel while the rest of the
        // constructor runs.
        filePanels.put(file, this);

        // Stacks the disabler overlay and the content panel on the same area.
        setLayout(new OverlayLayout(this));
        
        // add a transparent panel which will prevent user interaction as half-transparent modal dialog
        disablerPanel = new JPanel() {
            
            // The panel is non-opaque, so the default painting would skip the background; this
            // fills it with the background colour, alpha included, letting the content show
            // through.
            @Override
            public void paint(Graphics g) {
                if (!isShowing())
                    return;
                g.setColor(getBackground());
                g.fillRect(0, 0, getWidth(), getHeight());
            }
            
        };
        disablerPanel.setOpaque(false);
        disablerPanel.setBackground(new Color(255, 255, 255, 0));
        disablerPanel.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        disablerPanel.addMouseListener(new MouseAdapter() {
            // Only the first press while alpha is still 0 starts a fade; later presses during the
            // same lock are ignored.
            public void mousePressed(MouseEvent e) {
                if (disablerAlpha.get() > 0)
                    return;
                if (Platform.isMacOsX()) {
                    // no fade-in animation on Mac OS X
                    return;
                }
                // asynchronous fade in for the disabler panel
                Timer timer = new Timer(20, new ActionListener() {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        // Every 20 ms the alpha rises by 32, giving 32, 64, 96 and 128, where the
                        // timer stops at about half opacity; it also stops at once if the lock
                        // ended and the overlay was hidden.
                        if (!disablerPanel.isVisible() || disablerAlpha.get() > 128) {
                            Timer timer = (Timer) e.getSource();
                            timer.stop();
                            return;
                        }
                        disablerPanel.setBackground(new Color(255, 255, 255, disablerAlpha.addAndGet(32)));
                        repaint();
                        if (disablerAlpha.get() >= 128) {
                            Timer timer = (Timer) e.getSource();
                            timer.stop();                    
                        }
                    }
                });
                timer.setInitialDelay(0);
                timer.start();
            }
        });
        // An empty motion listener still makes the overlay the target of mouse motion events, so
        // moves and drags do not reach the components underneath.
        disablerPanel.addMouseMotionListener(new MouseMotionAdapter() {
        });
        // Stays hidden until lockStatusChanged reports a write lock.
        disablerPanel.setVisible(false);
        add(disablerPanel);

        contentPanel = new JPanel();
        add(contentPanel);

        contentPanel.setBorder(new BevelBorder(BevelBorder.LOWERED));

        // Each constraint object is cloned from this template, so every one fills its cell in both
        // directions.
        gbcS = new GridBagConstraints();
        gbcS.fill = GridBagConstraints.BOTH;

        // Weight 1 on x makes the middle column take all spare width.
        gbcF = (GridBagConstraints) gbcS.clone();
        gbcF.weightx = 1.0;
        gbcF2c = (GridBagConstraints) gbcF.clone();
        gbcF2c.gridwidth = 2;

        gbc3c = (GridBagConstraints) gbcS.clone();
        gbc3c.gridwidth = 3;

        gbc2r = (GridBagConstraints) gbcS.clone();
        gbc2r.gridheight = 2;

        // Column 0 holds checkboxes, corners and channel controls, column 1 the stretching
        // content, and column 2 the vertical axes and scroll corner.
        contentPanel.setLayout(new TableLayout(3, gbcS));

        chkHide = new JCheckBox();
        chkHide.setText("Controls"); //$NON-NLS-1$
        chkHide.setToolTipText("Hide the playback controls for this file"); //$NON-NLS-1$
        chkHide.setMnemonic(KeyEvent.VK_C);
        contentPanel.add(chkHide, gbcS);
        
        fileNamePanel = new JPanel();
        fileNamePanel.setLayout(new BorderLayout());

        chkShow = new JCheckBox();
        chkShow.setText("Controls"); //$NON-NLS-1$
        chkShow.setToolTipText("Show the playback controls for this file"); //$NON-NLS-1$
        chkShow.setMnemonic(KeyEvent.VK_C);
        fileNamePanel.add(chkShow, BorderLayout.WEST);

        JPanel panel = new JPanel();
        panel.setLayout(new TableLayout(2));

        // One action is shared by the label and the radio button, and init hands it both; the
        // radio starts hidden and the label visible.
        setCurrentFileAction = new SetCurrentFileAction(session, file);
        
        fileNamePanel.add(panel, BorderLayout.CENTER);

        fileNameLabel = new JLabel(getDisplayedFileName(file));
        fileNameLabel.setToolTipText(getDisplayedTooltip(file));
        fileNameLabel.setFont(fileNameLabel.getFont().deriveFont(Font.BOLD));
        fileNameLabel.setHorizontalAlignment(JLabel.CENTER);
        panel.add(fileNameLabel);

        fileNameRadio = new JRadioButton(setCurrentFileAction);
        fileNameRadio.setFont(fileNameRadio.getFont().deriveFont(Font.BOLD));
        fileNameRadio.setHorizontalAlignment(JLabel.CENTER);
        fileNameRadio.setVisible(false);
        panel.add(fileNameRadio);
        
        setCurrentFileAction.init(fileNameLabel, fileNameRadio);
        
        // Clicking anywhere on the header makes this file the session's current file.
        fileNamePanel.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent e) {
                session.setCurrentFile(file);
            }
        });
        
        contentPanel.add(fileNamePanel, gbcF2c);

        // Both checkboxes share this listener, so either one flips visibility and makes the file
        // current.
        ActionListener listener = new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                toggleControlPanelVisible();
                session.setCurrentFile(file);
            }
        };

        chkHide.addActionListener(listener);
        chkShow.addActionListener(listener);

        // The second row holds cornerPanel1 in column 0, the timeline, and a corner scroll panel
        // in column 2.
        cornerPanel1 = new JPanel();
        contentPanel.add(cornerPanel1, gbcS);

        timeLinePanel = new TimeLinePanel(session, file);
        contentPanel.add(timeLinePanel, gbcF);
        
        contentPanel.add(new CornerScrollPanel(file, this), gbcS);

        // Rows for existing channels are added directly here. cornerPanel2 is still null at this
        // point, so channelAdded0's remove and add of the bottom panel do nothing.
        for (AudioChannel channel : file.getData().getChannels()) {
            channelAdded0(file, channel);
        }

        cornerPanel2 = new JPanel();

        // Until refreshScrollBar runs, the extent equals the whole range, meaning the entire file
        // is visible. Outside Mac OS X the bar starts disabled.
        scrollBar = new JScrollBar(JScrollBar.HORIZONTAL, 0, SCROLLER_ONE, 0, SCROLLER_ONE);
        if (!Platform.isMacOsX()) {
            scrollBar.setEnabled(false);
        }

        cornerPanel3 = new JPanel();

        controlPanel = new FileControlPanel(session, file, this);

        // The bottom rows go in after all channel rows so they sit below them.
        addBottomPanel();

        // Flips controlPanelsVisible from true to false, hiding the controls initially.
        toggleControlPanelVisible();

        // Listeners are registered last, once every component they update exists. The model value
        // is recorded so the first stateChanged can detect a direction.
        file.addAudioFileListener(this);
        file.addLockListener(this);
        file.getView().addViewListener(this);
        scrollBar.getModel().addChangeListener(this);
        prevScrollBarValue = scrollBar.getModel().getValue();
    }

    private void addBottomPanel() {
        // Null only while the constructor is still adding channel rows, before the bottom
        // components are created.
        if (cornerPanel2 == null)
            return;

        contentPanel.add(cornerPanel2, gbc2r);

        contentPanel.add(scrollBar, gbcS);

        contentPanel.add(cornerPanel3, gbcS);

        contentPanel.add(controlPanel, gbcF2c);
    }

    private void removeBottomPanel() {
        if (cornerPanel2 == null)
            return;

        contentPanel.remove(cornerPanel2);
        contentPanel.remove(scrollBar);
        contentPanel.remove(cornerPanel3);
        contentPanel.remove(controlPanel);
    }

    private void channelAdded0(AudioFile file, final AudioChannel channel) {
        assert SwingUtilities.isEventDispatchThread();

        // The bottom rows are pulled out first and re-added afterwards so they stay after the new
        // channel row.
        removeBottomPanel();

        ChannelControlPanel controlPanel = new ChannelControlPanel(channel);
        contentPanel.add(controlPanel, gbcS);

        AudioChannelDataView view = new AudioChannelDataView(channel);
        // The view and its panel reference each other, and the panel starts with this file panel's
        // current view type.
        final AudioChannelDataPanel wavePanel = new AudioChannelDataPanel(session, view, viewType);
        view.setPanel(wavePanel);
        contentPanel.add(wavePanel, gbcF);

        VerticalAxisPanel verticalAxisPanel = new VerticalAxisPanel(session, channel);
        contentPanel.add(verticalAxisPanel, gbcS);

        // Separator spanning all three columns below the row. Its handlers treat this row's wave
        // panel as the upper panel and the next row's panel as the lower one. The last row's
        // separator is hidden, so each visible separator has a row below it.
        final JSeparator separator = new JSeparator(JSeparator.HORIZONTAL);
        separator.setCursor(Cursor.getPredefinedCursor(Cursor.S_RESIZE_CURSOR));
        separator.setPreferredSize(new Dimension(CHANNEL_SEPARATOR_WIDTH, CHANNEL_SEPARATOR_WIDTH));
        separator.setToolTipText("<html><body>Click and drag to resize.<br>Double-click to distribute height equally.</body></html>"); //$NON-NLS-1$
        separator.addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                viewSeparatorPressed(e, wavePanel);
            }

            public void mouseReleased(MouseEvent e) {
                // The final drag position is applied before the drag ends.
                viewSeparatorDragged(e, wavePanel);
                // This sets FilePanel's own dragging field, ending the drag state shared with the
                // separator handlers.
                dragging = false;
            }

            public void mouseClicked(MouseEvent e) {
                viewSeparatorClicked(e, wavePanel);
            }
        });
        separator.addMouseMotionListener(new MouseMotionAdapter() {
            @Override
            public void mouseDragged(MouseEvent e) {
                viewSeparatorDragged(e, wavePanel);
            } });
        contentPanel.add(separator, gbc3c);

        ChannelDetails details = new ChannelDetails();
        details.controlPanel = controlPanel;
        details.graphPanel = wavePanel;
        details.verticalAxisPanel = verticalAxisPanel;
        details.separator = separator;

        channelDetails.add(details);
        chan2details.put(channel, details);

        // The previously last row's separator becomes visible again and the new last one is
        // hidden.
        refreshSeparators();

        addBottomPanel();

        super.validate();

        // Registered only after the row is mapped, so channel callbacks can always find its
        // details.
        channel.addAudioChannelListener(this);
    }

    private void channelRemoved0(AudioFile file, AudioChannel channel) {
        // Unregistered first so no further events arrive for a row about to disappear.
        channel.removeAudioChannelListener(this);

        assert SwingUtilities.isEventDispatchThread();

        ChannelDetails details = chan2details.get(channel);

        // Only the four row components are removed; the bottom rows are not touched because they
        // already follow every remaining row.
        contentPanel.remove(details.controlPanel);
        contentPanel.remove((Component) details.graphPanel);
        contentPanel.remove(details.verticalAxisPanel);

        AwtTools.cleanupListeners(details.separator);
        contentPanel.remove(details.separator);

        ((IDisposable) details.graphPanel).dispose();
        details.verticalAxisPanel.dispose();

        chan2details.remove(channel);

        channelDetails.remove(details);

        refreshSeparators();

        super.validate();
    }

    private void channelExchanged0(AudioFile file, AudioChannel channel1, AudioChannel channel2) {
        assert SwingUtilities.isEventDispatchThread();

        // Every row is pulled out and re-added in the new order, because the table places
        // components by the order they are added.
        removeBottomPanel();

        for (ChannelDetails details : channelDetails) {
            contentPanel.remove(details.controlPanel);
            contentPanel.remove((Component) details.graphPanel);
            contentPanel.remove(details.verticalAxisPanel);
            contentPanel.remove(details.separator);
        }

        ChannelDetails details1 = chan2details.get(channel1);
        ChannelDetails details2 = chan2details.get(channel2);

        // Swapping list positions swaps display order; for rows A, B, C, exchanging A with C
        // yields C, B, A.
        int index1 = channelDetails.indexOf(details1);
        int index2 = channelDetails.indexOf(details2);

        channelDetails.set(index1, details2);
        channelDetails.set(index2, details1);

        for (ChannelDetails details : channelDetails) {
            contentPanel.add(details.controlPanel, gbcS);
            contentPanel.add((Component) details.graphPanel, gbcF);
            contentPanel.add(details.verticalAxisPanel, gbcS);
            contentPanel.add(details.separator, gbc3c);
        }

        addBottomPanel();

        refreshSeparators();

        super.validate();
    }

    @Override
    public void channelAdded(final AudioFile file, final AudioChannel channel) {
        // Model callbacks may come from any thread, so the row change is queued onto the event
        // thread; channelAdded0 asserts that thread.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                channelAdded0(file, channel);
            }
        });
    }

    @Override
    public void channelRemoved(final AudioFile file, final AudioChannel channel) {
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                channelRemoved0(file, channel);
            }
        });
    }

    @Override
    public void channelExchanged(final AudioFile file, final AudioChannel channel1, final AudioChannel channel2) {
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                channelExchanged0(file, channel1, channel2);
            }
        });
    }

    @Override
    public void lockStatusChanged(ILockable lockable, final boolean readLocked, final boolean writeLocked) {
        // Runs on the Swing thread. Alpha goes back to 0 on every change, so the next lock's first
        // click starts a fresh fade.
        AwtTools.invokeInSwing(new Runnable() {
            public void run() {
                // prepare for asynchronous fade in of the disabler panel
                disablerAlpha.set(0);
                // A write lock shows the overlay fully transparent, so it blocks input without
                // dimming the view until the user clicks. Without a write lock, even under a read
                // lock, the overlay is hidden and the cursor reset.
                if (writeLocked) {
                    contentPanel.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
                    disablerPanel.setBackground(new Color(0, 0, 0, 0)); //  immediately make the panel visible, but fully transparent
                    disablerPanel.setVisible(true);
                    repaint();
                } else {
                    contentPanel.setCursor(null);
                    disablerPanel.setVisible(false);
                    repaint();
                }
            }
        });
    }

    /**
     * Yields "New Audio File" when no disk file is attached, otherwise the file's name, and
     * appends "*" when modified, as in "take1.wav*".
     */
    public static String getDisplayedFileName(AudioFile file) {
        String result;
        if (file.getFile() == null) {
            result = "New Audio File"; //$NON-NLS-1$
        } else {
            result = file.getFile().getName();
        }
        if (file.isModified()) {
            result += "*"; //$NON-NLS-1$
        }
        return result;
    }

    /**
     * The HTML tooltip shows the absolute path if any, then duration, bit depth and sample rate,
     * plus an unsaved-changes note when modified.
     */
    public static String getDisplayedTooltip(AudioFile file) {
        StringBuilder result = new StringBuilder();
        result.append("<html><body>"); //$NON-NLS-1$
        if (file.getFile() != null) {
            result.append(file.getFile().getAbsolutePath());
        }
        result.append("<p>");
        result.append(TimeFormater.formatDuration(file));
        result.append(" - ");
        result.append(file.getSampleSize());
        result.append(" bit / ");
        float sampleRate = file.getSampleRate();
        // The cast applies before the division. A rate of 44100 gives 441, matches 441*100 and
        // prints "44.1 kHz", while 48000 prints "48 kHz". A rate of 22050 gives 220, fails the
        // test and prints "22050.0 Hz".
        int ksr = (int) sampleRate / 100;
        if (sampleRate == ksr * 100) {
            DecimalFormat format = new DecimalFormat("#0.#");
            result.append(format.format(sampleRate / 1000) + " kHz");
        } else {
            result.append(sampleRate + " Hz");
        }
        if (file.isModified()) {
            result.append("<p>");
            result.append("<small><i>");
            result.append("There are unsaved changes"); //$NON-NLS-1$
            result.append("</i></small>");
        }
        result.append("</body></html>");
        return result.toString();
    }

    @Override
    public void fileSaved(AudioFile file) {
        // After a save the modified flag may have cleared, so the name and tooltip are rebuilt and
        // the asterisk can go.
        updateFileDetails(file);
    }

    @Override
    public void transactionStateChanged(AudioChannel channel, boolean running) {
        // unused
    }

    @Override
    public void dataModified(AudioChannel channel, long startPos, long stopPos) {
        // A data change can set the modified flag, so the name and tooltip are rebuilt.
        updateFileDetails(channel.getFile());
    }

    private void updateFileDetails(final AudioFile file) {
        AwtTools.invokeInSwing(
                new Runnable() {
                    public void run() {
                        // Skips files the session no longer has open, as when the update was
                        // queued before closing.
                        if (!session.isOpened(file)) {
                            return;
                        }
                        String displayName = getDisplayedFileName(file);
                        String tooltip = getDisplayedTooltip(file);
                        // Both the label and the radio get the new text, because either may be
                        // showing; only the visible one is repainted and relaid out.
                        fileNameLabel.setText(displayName);
                        fileNameLabel.setToolTipText(tooltip);
                        fileNameRadio.setText(displayName);
                        fileNameRadio.setToolTipText(tooltip);
                        if (fileNameLabel.isVisible()) {
                            fileNameLabel.repaint();                            
                            fileNameLabel.revalidate();
                        } else if (fileNameRadio.isVisible()) {
                            fileNameRadio.repaint();                            
                            fileNameRadio.revalidate();
                        }
                    }
                });
    }

    @Override
    public void viewChanged(AudioDataView view) {
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                // Deferred to the event thread, where refreshScrollBar asserts it runs.
                refreshScrollBar();
            }
        });
    }

    @Override
    public void channelSizeChanged(AudioChannel channel, long oldSize, long newSize) {
        // The file is taken from the channel now, and the deferred refresh skips it if it was
        // closed in the meantime.
        final AudioFile file = channel.getFile();
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                if (!session.isOpened(file)) {
                    return;
                }
                refreshScrollBar();
            }
        });
    }

    public void setViewType(ChannelViewType viewType) {
        // The same type leaves the panels untouched.
        if (this.viewType.equals(viewType))
            return;

        this.viewType = viewType;
        for (ChannelDetails detail : channelDetails) {
            detail.graphPanel.setViewType(viewType);
        }
    }

    private void refreshSeparators() {
        assert SwingUtilities.isEventDispatchThread();

        for (int i = 0; i < channelDetails.size(); i++) {
            boolean isLast = i == channelDetails.size() - 1;
            ChannelDetails details = channelDetails.get(i);
            // Every row but the last shows its separator, so no separator sits above the bottom
            // rows.
            details.separator.setVisible(!isLast);
            details.separator.revalidate();
        }
    }

    /**
     * Drag state shared by file-separator and view-separator drags. startDragHeight holds the
     * total views height in the first case and the upper panel's height in the second.
     */
    private boolean dragging = false;

    private int startDragY;

    private int startDragHeight;

    private int startDragHeight2;

    private int curDragHeight;

    private int curDragHeight2;

    private int getViewsHeight() {
        int result = 0;
        for (ChannelDetails detail : channelDetails) {
            result += detail.graphPanel.getHeight();
        }
        return result;
    }

    /**
     * With controls showing, a row may not shrink below its control panel's minimum height plus
     * insets; otherwise the floor is MIN_VIEW_HEIGHT.
     */
    private int getMinViewHeight(ChannelDetails details) {
        if (details.controlPanel.isVisible()) {
            Dimension minSize = details.controlPanel.getMinimumSize();
            Insets insets = details.controlPanel.getInsets();
            return minSize.height + insets.top + insets.bottom;
        }
        return MIN_VIEW_HEIGHT;
    }

    private int getMinViewsHeight() {
        int result = 0;
        for (ChannelDetails details : channelDetails) {
            result += getMinViewHeight(details);
        }
        return result;
    }

    private void setViewsHeight(int height) {
        // Caps the target at MAX_VIEW_HEIGHT per channel.
        int maxHeight = MAX_VIEW_HEIGHT * channelDetails.size(); 
        if (height > maxHeight) {
            height = maxHeight;
        }
        // create a list of ratios
        float[] ratios = new float[channelDetails.size()];
        // Each row keeps its share of the current total; rows of 100 and 300 get ratios 0.25 and
        // 0.75.
        int totalHeight = getViewsHeight();
        for (int i = 0; i < channelDetails.size(); i++) {
            ChannelDetails details = channelDetails.get(i);
            int viewHeight = details.graphPanel.getHeight();
            ratios[i] = (float) viewHeight / (float) totalHeight;
        }
        // ensure we have enough pixels to accomodate every channel with
        // minimum height
        assert height >= getMinViewsHeight();
        // loop:
        // calculate channel's new height as percentage of remaining height
        // but no less than min height
        // set new height
        // reduce remaining height / ratio
        float ratioRemaining = 1f;
        // Callers clamp the target to at least the sum of minimum heights. Each row takes its
        // ratio of what is left, so rounding and minimum-height bumps are absorbed by later rows.
        int heightRemaining = height;
        for (int i = 0; i < channelDetails.size(); i++) {
            ChannelDetails details = channelDetails.get(i);
            // Dividing by the remaining ratio rescales the share. For a target of 800, the first
            // row gets 0.25 of 800, which is 200. The second gets 0.75 / 0.75 of the remaining
            // 600, which is 600, so the last row always takes whatever height is left.
            float ratio = ratios[i] / ratioRemaining;
            int viewHeight = (int) (heightRemaining * ratio + 0.5f);
            int minViewheight = getMinViewHeight(details);
            if (viewHeight < minViewheight) {
                viewHeight = minViewheight;
            }
            details.graphPanel.setHeight(viewHeight);
            ((JComponent)details.graphPanel).revalidate();
            // recalculate
            heightRemaining -= viewHeight;
            ratioRemaining -= ratios[i];
        }
    }

    void fileSeparatorPressed(MouseEvent e) {
        // A right-button press during a drag cancels it and restores the total height recorded at
        // the start.
        if ((e.getModifiersEx() & MouseEvent.BUTTON3_DOWN_MASK) != 0 && dragging) {
            setViewsHeight(startDragHeight);
            dragging = false;
        } else {
            // Screen coordinates are used so the delta stays correct while the separator itself
            // moves.
            startDragY = AwtTools.getScreenY(e);
            startDragHeight = getViewsHeight();
            curDragHeight = startDragHeight;
            dragging = true;
        }
    }

    void fileSeparatorDragged(MouseEvent e) {
        if (!dragging)
            return;

        int newY = AwtTools.getScreenY(e);
        int yDelta = newY - startDragY;

        // The total views height follows the mouse one to one and is clamped to the sum of row
        // minimums; it is only re-applied when it actually changed.
        int newHeight = startDragHeight + yDelta;
        
        int minHeight = getMinViewsHeight();
        if (newHeight < minHeight) {
            newHeight = minHeight;
        }
            
        if (newHeight != curDragHeight) {
            setViewsHeight(newHeight);
            curDragHeight = newHeight;
        }
        // A release event delivered through this method also ends the drag.
        if (e.getID() == MouseEvent.MOUSE_RELEASED)
            dragging = false;
    }

    void fileSeparatorClicked(MouseEvent e, JScrollPane sp, JSeparator fileSeparator) {
        // A double-click fits the file to the scroll pane; any click clears the drag state.
        if (e.getClickCount() == 2) {
            fitHeight(sp, fileSeparator);
        }
        dragging = false;
    }
    
    void fitHeight(JScrollPane sp, JSeparator fileSeparator) {
        // The views change by the gap between the visible viewport height and this panel plus its
        // separator. For a viewport of 600, a panel of 450, a separator of 4 and views of 300, the
        // target is 446, making panel plus separator exactly 600.
        int newHeight = sp.getViewport().getViewRect().height;
        newHeight -= getHeight();
        newHeight -= fileSeparator.getHeight();
        for (ChannelDetails detail : channelDetails) {
            newHeight += detail.graphPanel.getHeight();
        }
        int minHeight = getMinViewsHeight();
        if (newHeight < minHeight) {
            newHeight = minHeight;
        }
        setViewsHeight(newHeight);
    }

    /**
     * Returns the graph panel in the row after the given one, or null when it is last or not
     * found.
     */
    private IAudioChannelPanel getNextPanel(IAudioChannelPanel panel) {
        boolean found = false;
        for (ChannelDetails details : channelDetails) {
            if (found) {
                return details.graphPanel;
            }
            if (details.graphPanel == panel) {
                found = true;
            }
        }
        return null;
    }
    
    private ChannelDetails getDetails(IAudioChannelPanel panel) {
        for (ChannelDetails details : channelDetails) {
           if (details.graphPanel == panel) {
               return details;
           }
        }
        return null;
    }

    void viewSeparatorPressed(MouseEvent e, IAudioChannelPanel panel1) {
        IAudioChannelPanel panel2 = getNextPanel(panel1);
        assert panel1 != panel2;
        // A right-button press during a drag restores both panels to their starting heights.
        if ((e.getModifiersEx() & MouseEvent.BUTTON3_DOWN_MASK) != 0 && dragging) {
            panel1.setHeight(startDragHeight);
            panel2.setHeight(startDragHeight2);
            dragging = false;
        } else {
            startDragY = AwtTools.getScreenY(e);
            startDragHeight = panel1.getHeight();
            curDragHeight = startDragHeight;
            startDragHeight2 = panel2.getHeight();
            curDragHeight2 = startDragHeight2;
            // Starting a separator drag also makes this file current.
            session.setCurrentFile(file);
            dragging = true;
        }
    }

    void viewSeparatorDragged(MouseEvent e, IAudioChannelPanel panel1) {
        if (!dragging) {
            return;
        }

        IAudioChannelPanel panel2 = getNextPanel(panel1);

        int newY = AwtTools.getScreenY(e);
        int yDelta = newY - startDragY;

        // The upper panel grows by the mouse delta and the lower one shrinks by the same amount,
        // so their sum stays fixed.
        int newHeight1 = startDragHeight + yDelta;
        int newHeight2 = startDragHeight2 - yDelta;
        
        int minViewHeight1 = getMinViewHeight(getDetails(panel1));
        int minViewHeight2 = getMinViewHeight(getDetails(panel2));

        // scan possible delta range to accomodate the height of both panels
        while (newHeight1 < minViewHeight1 || newHeight2 < minViewHeight2) {
            // The delta is walked back toward zero until both panels meet their minimums, giving
            // up if it reaches zero. With 100 and 100, a minimum of 40 and a delta of +80, it
            // settles at +60, giving 160 and 40.
            if (yDelta == 0) return;
            if (yDelta > 0) {
                yDelta--;
            } else {
                yDelta++;                
            }
            newHeight1 = startDragHeight + yDelta;
            newHeight2 = startDragHeight2 - yDelta;
        }
        // Heights are only set when they differ from the last applied values, which avoids
        // redundant relayouts while dragging.
        if (newHeight1 != curDragHeight) {
            panel1.setHeight(newHeight1);
            curDragHeight = newHeight1;
        }
        if (newHeight2 != curDragHeight2) {
            panel2.setHeight(newHeight2);
            curDragHeight2 = newHeight2;
        }

    }

    void viewSeparatorClicked(MouseEvent e, IAudioChannelPanel panel1) {
        // A double-click splits the pair equally, rounding up, so 101 + 100 becomes 101 each. A
        // triple-click spreads the total evenly over every row.
        if (e.getClickCount() == 2) {
             IAudioChannelPanel panel2 = getNextPanel(panel1);
             int totalheight = panel1.getHeight() + panel2.getHeight();
             int halfHeight = (totalheight + 1) / 2;
             if (halfHeight < MIN_VIEW_HEIGHT) {
                 halfHeight = MIN_VIEW_HEIGHT;
             }
             panel1.setHeight(halfHeight);
             panel2.setHeight(halfHeight);             
        } else if (e.getClickCount() == 3) {
            distributeHeight();
        }
        dragging = false;
    }

    void distributeHeight() {
        int totalHeight = 0;
        for (ChannelDetails details : channelDetails) {
            totalHeight += details.graphPanel.getHeight();
        }

        // Integer average with a floor; three rows totalling 305 each become 101 high.
        int newHeight = totalHeight / channelDetails.size();
        if (newHeight < MIN_VIEW_HEIGHT) {
            newHeight = MIN_VIEW_HEIGHT;
        }

        for (ChannelDetails details : channelDetails) {
            details.graphPanel.setHeight(newHeight);
        }
    }
        
    void fitHeight() {
        // The parent handles fitting this file.
        parent.fitHeight(file);
    }

    FilePanel getPanelFor(AudioFile file) {
        // Reads the shared static registry, so any panel can look up the panel of another file.
        return filePanels.get(file);
    }

    private void toggleControlPanelVisible() {
        controlPanelsVisible = !controlPanelsVisible;
        chkHide.setVisible(controlPanelsVisible);
        // The visible checkbox always reflects the state: chkHide is checked while controls show,
        // and chkShow is unchecked while they are hidden.
        chkHide.setSelected(true);
        chkShow.setSelected(false);
        chkShow.setVisible(!controlPanelsVisible);
        chkHide.revalidate();
        chkShow.revalidate();
        for (ChannelDetails details : channelDetails) {
            details.controlPanel.setVisible(controlPanelsVisible);
            details.controlPanel.revalidate();
        }
        // Column 0 corners follow the controls, so column 0 collapses when they hide; cornerPanel3
        // in column 2 stays.
        cornerPanel1.setVisible(controlPanelsVisible);
        cornerPanel1.revalidate();
        cornerPanel2.setVisible(controlPanelsVisible);
        cornerPanel2.revalidate();
    }

    /**
     * Set while refreshScrollBar or stateChanged runs, so changes made by one direction of the
     * sync are not fed back through the other.
     */
    private boolean scrollBarUpdating = false;

    private void refreshScrollBar() {
        if (scrollBarUpdating)
            return;

        scrollBarUpdating = true;

        assert SwingUtilities.isEventDispatchThread();

        AudioDataView view = file.getView();

        long total = file.getLength();
        long start = view.getStartPosition();
        long stop = view.getStopPosition();
        long visible = stop - start;

        // Length and visible span are clamped to at least 1, which avoids dividing by zero on an
        // empty file.
        if (visible < 1) {
            visible = 1;
        }
        if (total < 1) {
            total = 1;
        }

        // Computed in long because the positions are long. With a total of 1,000,000 and a view
        // from 250,000 to 500,000, both extent and value come to 268435456 (2^28).
        int extent = (int) (visible * SCROLLER_ONE / total);
        int value = (int) (start * SCROLLER_ONE / total);

        // The value is set both before and after the extent, because the model may clamp the value
        // against the old extent; the second call applies it under the new one.
        scrollBar.setValue(value);
        scrollBar.setVisibleAmount(extent);
        scrollBar.setValue(value);
        // A page moves 90% of the visible span and an arrow step 5%. The bar is disabled once the
        // whole file is visible, except on Mac OS X.
        scrollBar.setBlockIncrement((int) (extent * 9L / 10L));
        scrollBar.setUnitIncrement((int) (extent / 20));
        scrollBar.setEnabled(extent < SCROLLER_ONE || Platform.isMacOsX());
        scrollBar.revalidate();
        scrollBar.repaint();

        // Records the value this method set, so the next user move is compared against it.
        prevScrollBarValue = scrollBar.getModel().getValue();
        scrollBarUpdating = false;
    }

    public void stateChanged(ChangeEvent e) {
        if (scrollBarUpdating)
            return;

        scrollBarUpdating = true;

        AudioDataView view = file.getView();

        long total = file.getLength();

        BoundedRangeModel model = scrollBar.getModel();
        // Maps the scroll value back to a sample position, rounded to nearest. A value of 2^28
        // with a total of 1,000,000 gives 250,000.
        long start = (model.getValue() * total + model.getMaximum() / 2) / model.getMaximum();

        // make sure any scroller movement moves the view by at least one position
        if (model.getValue() < prevScrollBarValue) {
            // When the bar moved but rounding left the position unchanged, this forces a step of
            // at least one sample in the direction of the move.
            start = Math.min(start, view.getStartPosition() - 1);
        } else if (model.getValue() > prevScrollBarValue) {
            start = Math.max(start, view.getStartPosition() + 1);
        }
        // The visible span is kept. If it would run past the end it is shifted back, and the start
        // is then clamped at 0.
        long stop = start + view.getStopPosition() - view.getStartPosition();
        if (stop > total) {
            start -= stop - total;
            stop = total;
        }
        if (start < 0) {
            stop -= start;
            start = 0;
        }

        // The view takes a relative offset from its current start.
        view.scroll(start - view.getStartPosition());

        scrollBarUpdating = false;
        
        session.setCurrentFile(file);

        prevScrollBarValue = scrollBar.getModel().getValue();
    }

    /**
     * Holds the four components of one channel row, used for removal, reordering, sizing and
     * disposal.
     */
    static class ChannelDetails {
        public ChannelControlPanel controlPanel;

        public IAudioChannelPanel graphPanel;

        public VerticalAxisPanel verticalAxisPanel;

        public JSeparator separator;
    }

    @Override
    public void dispose() {
        // Registrations are undone first, so no callbacks from the file, view, lock or channels
        // reach the panel while it is torn down.
        filePanels.remove(file);
        file.getView().removeViewListener(this);
        file.removeLockListener(this);
        file.removeAudioFileListener(this);        
        session.removeSessionListener(sessionListener);

        for (AudioChannel channel : chan2details.keySet()) {
            channel.removeAudioChannelListener(this);
        }

        // Disposes each row's graph and axis panels and detaches its separator handlers.
        for (ChannelDetails details : channelDetails) {
            ((IDisposable) details.graphPanel).dispose();
            details.verticalAxisPanel.dispose();
            AwtTools.cleanupListeners(details.separator);
        }

        timeLinePanel.dispose();
        setCurrentFileAction.dispose();
        controlPanel.dispose();

        // References are dropped afterwards, so the panel holds no components or models after
        // disposal.
        channelDetails = null;
        chan2details = null;

        file = null;
        session = null;
        parent = null;

        sessionListener = null;
        setCurrentFileAction = null;
        cornerPanel1 = null;
        timeLinePanel = null;
        cornerPanel2 = null;
        controlPanel = null;
        scrollBar = null;
        
        AwtTools.cleanupListeners(chkHide);
        AwtTools.cleanupListeners(chkShow);
        chkHide = null;
        chkShow = null;
        fileNameLabel = null;
        fileNameRadio = null;
        AwtTools.cleanupListeners(fileNamePanel);
        fileNamePanel = null;
    }

}
