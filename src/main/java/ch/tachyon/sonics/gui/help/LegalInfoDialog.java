/*
 * Shows a modal, resizable dialog listing each class path element of the application plus the jar
 * files in its plugins folder, with manifest data, license and notice text for each. The
 * constructor first calls gatherPackageInfos to fill packageInfos, selects the first entry, then
 * builds head, foot, list and details panels in a BorderLayout. The list listener and getDetails
 * share selectedPackage and packageDetailsCmp: on a selection change the current details panel is
 * removed and a new one is built for the new selection. getDetails expects selectedPackage to be
 * set when it runs.
 */
package ch.tachyon.sonics.gui.help;

import ch.tachyon.sonics.TachyonSonics;
import ch.tachyon.tunnel.utils.Debug;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.ListSelectionModel;
import javax.swing.border.EmptyBorder;
import javax.swing.border.TitledBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.text.JTextComponent;

import org.welrano.common.gui.AwtTools;
import org.welrano.common.gui.TableLayout;
import ch.tachyon.tunnel.utils.IOUtils;
import org.welrano.common.io.ResourceLoader;
import org.welrano.common.utils.AppUtils;
import org.welrano.common.utils.ClassLoaderUtils;

/**
 * The "Legal info" dialog, displaying copyright and license information of the packages used by the application.
 * 
 */
public class LegalInfoDialog extends JDialog {

  /**
   * One entry per scanned jar or directory, in scan order; its contents back the component list.
   */
  private List<PackageLegalInfo> packageInfos = new ArrayList<PackageLegalInfo>();
  /**
   * The package whose details are shown; set to the first entry by the constructor and updated by
   * the list selection listener.
   */
  private PackageLegalInfo selectedPackage = null;
  /**
   * The details panel currently in the dialog's centre, kept so the listener can remove it before
   * adding a replacement.
   */
  private JComponent packageDetailsCmp = null;

  /**
   * Constructor.
   * 
   * @param owner
   *          the owner dialog or null
   */
  public LegalInfoDialog(Dialog owner) {
    super(owner, "Legal Information", true);

    super.setResizable(true);

    // Must run before the panels are built, since the list and details panels read packageInfos
    // and selectedPackage.
    gatherPackageInfos();

    if (!packageInfos.isEmpty()) {
      selectedPackage = packageInfos.get(0);
    }

    super.setLayout(new BorderLayout());
    super.add(getHead(), BorderLayout.NORTH);
    super.add(getFoot(), BorderLayout.SOUTH);
    super.add(getList(), BorderLayout.WEST);
    super.add(getDetails(), BorderLayout.CENTER);

    // The caller's pack() uses this preferred size of 900x700 pixels.
    setPreferredSize(new Dimension(900, 700));
  }

  /**
   * Create the head panel.
   * 
   * @return the component
   */
  private JComponent getHead() {
    JPanel panel = new JPanel();
    panel.setLayout(new FlowLayout(FlowLayout.LEADING));

    // HTML in the label gives a bold first line and a paragraph break before the second sentence.
    JLabel label = new JLabel("<html><body><b>This application uses the following components.</b><p>Click on a component to read the corresponding legal info.</body></html>");
    // Scales the dialog font by 1.25, e.g. 12 pt becomes 15 pt.
    label.setFont(getFont().deriveFont(getFont().getSize2D() * 1.25f));
    panel.add(label);

    return panel;
  }

  /**
   * Create the foot panel.
   * 
   * @return the component
   */
  private JComponent getFoot() {
    JPanel panel = new JPanel();
    panel.setLayout(new FlowLayout(FlowLayout.CENTER));

    Action closeAction = new AbstractAction() {
      public void actionPerformed(ActionEvent e) {
        close();
      }
    };
    final JButton btnClose = new JButton(closeAction);
    btnClose.setText("Close");
    btnClose.setMnemonic('C');
    AwtTools.addKeyboardShortcut(btnClose, KeyEvent.VK_ESCAPE);
    panel.add(btnClose);

    // Enter triggers Close; Escape is bound to it as well.
    getRootPane().setDefaultButton(btnClose);

    // On each activation, focus moves to the Close button.
    addWindowListener(new WindowAdapter() {
      @Override
      public void windowActivated(WindowEvent e) {
        btnClose.requestFocusInWindow();
      }
    });

    return panel;
  }

  /**
   * Create the list of components.
   * 
   * @return the component
   */
  private JComponent getList() {
    JPanel result = new JPanel();
    result.setBorder(new TitledBorder("Components"));
    result.setLayout(new BorderLayout());

    // The list gets a copy of packageInfos taken now and shows each entry through its toString.
    final JList list = new JList(packageInfos.toArray());
    if (!packageInfos.isEmpty()) {
      // Matches the constructor, which also picks the first entry as selectedPackage.
      list.setSelectedIndex(0);
    }
    list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

    list.addListSelectionListener(new ListSelectionListener() {
      public void valueChanged(ListSelectionEvent e) {
        // Skips intermediate events while the selection is still changing, so details are rebuilt
        // once per final selection.
        if (e.getValueIsAdjusting()) {
          return;
        }

        // remove resolves to the dialog itself, which takes out the old details panel from the
        // centre.
        if (packageDetailsCmp != null) {
          remove(packageDetailsCmp);
          packageDetailsCmp = null;
        }

        Object selection = list.getSelectedValue();
        // If the selection is cleared, getSelectedValue returns null and the centre is left empty.
        if (selection instanceof PackageLegalInfo) {
          selectedPackage = (PackageLegalInfo) selection;
          // getDetails also stores the new panel in packageDetailsCmp for the next change.
          add(getDetails(), BorderLayout.CENTER);
        }

        // Components were added to or removed from a visible container, so the layout has to be
        // redone and the dialog repainted.
        validate();
        repaint();
      }
    });

    JScrollPane scroller = new JScrollPane(list);
    result.add(scroller, BorderLayout.CENTER);

    return result;
  }

  /**
   * Create the details panel.
   * 
   * @return the component
   */
  private JComponent getDetails() {
    JPanel result = new JPanel();
    result.setLayout(new BorderLayout());
    result.setBorder(new TitledBorder("Details"));

    // Build a summary at the top of the dialog
    JPanel summary = new JPanel();
    GridBagConstraints gbc = new GridBagConstraints();
    gbc.insets = new Insets(1, 6, 1, 6);
    gbc.anchor = GridBagConstraints.FIRST_LINE_START;
    summary.setLayout(new TableLayout(2, gbc));
    // insertLabelValue skips null values, so missing attributes leave no row; type is checked
    // separately because toString needs a non-null value.
    insertLabelValue(summary, "Name", selectedPackage.toString());
    insertLabelValue(summary, "Version", selectedPackage.version);
    insertLabelValue(summary, "Description", selectedPackage.description);
    insertLabelValue(summary, "Author", selectedPackage.author);
    insertLabelValue(summary, "Vendor", selectedPackage.vendor);
    insertLabelValue(summary, "Copyright", selectedPackage.copyright);
    if (selectedPackage.type != null) {
      insertLabelValue(summary, "Type", selectedPackage.type.toString());
    }
    insertLabelValue(summary, "File", selectedPackage.jarName);

    JPanel lefter = new JPanel();
    lefter.setLayout(new BorderLayout());
    lefter.add(summary, BorderLayout.WEST);
    lefter.setBorder(new EmptyBorder(6, 6, 6, 6));
    result.add(lefter, BorderLayout.NORTH);

    // Display license and notice in full panel below the summary
    JPanel licensePanel = new JPanel();
    // A fresh constraints object makes each text block fill its cell and share the extra space in
    // both directions.
    gbc = new GridBagConstraints();
    gbc.fill = GridBagConstraints.BOTH;
    gbc.weightx = 1;
    gbc.weighty = 1;
    licensePanel.setLayout(new TableLayout(1, gbc));
    result.add(licensePanel, BorderLayout.CENTER);

    // License is always shown, as "Unknown" when missing; Notice is added only when present.
    insertTextInfo(licensePanel, selectedPackage.license, "License", true);
    insertTextInfo(licensePanel, selectedPackage.notice, "Notice", false);

    packageDetailsCmp = result;
    return result;
  }

  /**
   * Helper method to insert a label/value couple in the packages summary panel.
   * 
   * @param panel
   *          the target panel
   * 
   * @param label
   *          the label
   * 
   * @param value
   *          the value
   */
  private void insertLabelValue(JPanel panel, String label, String value) {
    // A null value adds neither the label nor the value, so the two-column rows stay aligned.
    if (value == null) {
      return;
    }

    JLabel labelCmp = new JLabel(label);
    labelCmp.setFont(panel.getFont().deriveFont(Font.BOLD));
    panel.add(labelCmp);

    JLabel valueCmp = new JLabel(value);
    panel.add(valueCmp);
  }

  /**
   * Helper method to insert a text information in the package details panel.
   * 
   * @param licensePanel
   *          the target panel
   * 
   * @param textInfo
   *          the text information
   * 
   * @param title
   *          the screen title
   * 
   * @param showIfNull
   *          should the info be displayed if null
   */
  private void insertTextInfo(JPanel licensePanel, String textInfo, String title, boolean showIfNull) {

    JTextComponent scrollTarget;

    if (textInfo != null) {
      // Any text containing "<html" in any letter case is shown as HTML; anything before the first
      // such tag is dropped.
      if (textInfo.toLowerCase().contains("<html")) {
        JEditorPane htmlPanel = new JEditorPane();
        htmlPanel.setEditable(false);
        htmlPanel.setAutoscrolls(true);

        htmlPanel.setContentType("text/html");

        String html = textInfo.substring(textInfo.toLowerCase().indexOf("<html"));

        String pattern;
        // Removes every self-closing Content-Type meta tag. The match is case-sensitive, and
        // because '.' does not match line breaks, the tag must sit on one line.
        pattern = "<meta http-equiv=\"Content-Type\".*?/>";
        html = html.replaceAll(pattern, "");

        // Then removes the first Content-Type meta tag that has a separate closing tag, under the
        // same one-line, case-sensitive rule.
        pattern = "<meta http-equiv=\"Content-Type\".*?>.*?</meta>";
        html = html.replaceFirst(pattern, "");

        htmlPanel.setText(html);
        // Caret at the start so the scroll pane opens at the top of the text.
        htmlPanel.setCaretPosition(0);

        scrollTarget = htmlPanel;
      }
      else {
        JTextArea textArea = new JTextArea();
        textArea.setEditable(false);
        // No wrapping; long lines scroll horizontally instead.
        textArea.setLineWrap(false);
        textArea.setText(textInfo);
        textArea.setCaretPosition(0);

        scrollTarget = textArea;
      }
    }
    else {
      // A missing text is left out unless showIfNull asks for an "Unknown" placeholder.
      if (!showIfNull) {
        return;
      }

      JTextArea textArea = new JTextArea();
      textArea.setEditable(false);
      textArea.setLineWrap(false);
      textArea.setText("Unknown");
      scrollTarget = textArea;
    }

    JScrollPane scroller = new JScrollPane(scrollTarget);

    JPanel panel = new JPanel();
    panel.setLayout(new BorderLayout());
    panel.add(scroller, BorderLayout.CENTER);

    panel.setBorder(new TitledBorder(title));
    licensePanel.add(panel);
  }

  /**
   * Gather information about the packages building up the application.
   */
  private void gatherPackageInfos() {
    // Starts from the class path of the main application class; plugin jars found below are added
    // to this collection.
    Collection<String> classPaths = ClassLoaderUtils.getClassPath(TachyonSonics.class);

    // Retrieve all plugins
    File pluginDir = new File(AppUtils.getApplicationDirectory(TachyonSonics.class), "plugins");
    File[] pluginFiles = pluginDir.listFiles();
    if (pluginFiles != null) {
      for (File pluginFile : pluginFiles) {
        // Only names ending in ".jar", with that exact lower-case suffix, are taken.
        if (pluginFile.getName().endsWith(".jar")) {
          classPaths.add(pluginFile.getAbsolutePath());
        }
      }
    }

    for (String classPath : classPaths) {
      File file = new File(classPath);

      PackageLegalInfo info = null;

      // A regular file is read as a jar and a directory as an unpacked class folder; paths that
      // are neither leave info null and are skipped.
      if (file.isFile()) {

        info = new PackageLegalInfo();
        info.jarName = file.getName();

        try {
          JarFile jarFile = new JarFile(file);

          // A companion resource named after the jar is looked up relative to this class's
          // package, e.g. "foo.jar" gives "foo.txt". It is parsed as a manifest before the jar's
          // own manifest.
          String txtResourceName = file.getName().replace(".jar", ".txt");
          InputStream stream = getClass().getResourceAsStream(txtResourceName);
          if (stream != null) {
            Manifest mf = new Manifest(stream);
            info.fromMetaInf(mf.getMainAttributes());
            IOUtils.close(stream);
          }

          JarEntry manifest = jarFile.getJarEntry("META-INF/MANIFEST.MF");
          if (manifest != null) {
            InputStream entryStream = jarFile.getInputStream(manifest);
            Manifest mf = new Manifest(entryStream);
            info.fromMetaInf(mf.getMainAttributes());
            IOUtils.close(entryStream);
          }

          // Detect the package type
          PackageType type = PackageType.CORE;
          if (jarFile.getJarEntry("META-INF/services/ch.tachyon.tunnel.Plugins") != null) {
            type = PackageType.PLUGINS;
          }
          else if (jarFile.getJarEntry("META-INF/services/javax.sound.sampled.spi.AudioFileReader") != null) {
            type = PackageType.JAVASOUND_SPI;
          }
          else if (jarFile.getJarEntry("META-INF/services/javax.sound.sampled.spi.AudioFileWriter") != null) {
            type = PackageType.JAVASOUND_SPI;
          }
          else if (jarFile.getJarEntry("META-INF/services/javax.sound.sampled.spi.FormatConversionProvider") != null) {
            type = PackageType.JAVASOUND_SPI;
          }
          else if (jarFile.getJarEntry("META-INF/services/org.welrano.audio.file.FileReader") != null) {
            type = PackageType.JAVASOUND_SPI;
          }

          info.type = type;

          // Find root package
          String rootPackage = null;
          // Computes the longest common character prefix of all class entry paths. E.g.
          // "a/b/C.class" starts it as "a/b/C", then "a/b/d/E.class" trims it one character at a
          // time to "a/b/". The loop ends because an empty prefix matches every name.
          Enumeration<JarEntry> iter = jarFile.entries();
          while (iter.hasMoreElements()) {
            JarEntry entry = iter.nextElement();
            if (entry.isDirectory()) {
              continue;
            }

            String entryName = entry.getName();
            if (entryName.endsWith(".class")) {
              if (rootPackage == null) {
                rootPackage = entryName.substring(0, entryName.length() - ".class".length());
              }
              else {
                while (!entryName.startsWith(rootPackage)) {
                  rootPackage = rootPackage.substring(0, rootPackage.length() - 1);
                }
              }
            }
          }

          // Only a prefix containing a slash gives a root package: "a/b/" becomes "a.b." and then
          // "a.b". Classes only at the top level leave it null.
          if (rootPackage != null && rootPackage.contains("/")) {
            info.rootPackage = rootPackage.replace('/', '.');
            if (info.rootPackage.endsWith(".")) {
              info.rootPackage = info.rootPackage.substring(0, info.rootPackage.length() - 1);
            }
          }

          // Lookup order is META-INF/LICENSE, LICENSE, META-INF/LICENSE.txt, then LICENSE.txt; the
          // first entry found is read as UTF-8.
          JarEntry license = jarFile.getJarEntry("META-INF/LICENSE");
          if (license == null) {
            license = jarFile.getJarEntry("LICENSE");
          }
          if (license == null) {
            license = jarFile.getJarEntry("META-INF/LICENSE.txt");
          }
          if (license == null) {
            license = jarFile.getJarEntry("LICENSE.txt");
          }

          if (license != null) {
            InputStream entryStream = jarFile.getInputStream(license);
            Reader reader = new InputStreamReader(entryStream, Charset.forName("UTF-8"));

            info.license = ResourceLoader.getResourceAsString(reader);
            IOUtils.close(reader);
          }
          else {

            // Fall back to a specific license in the resources
            String licenseResourceName = file.getName().replace(".jar", ".license");
            InputStream resourceStream = getClass().getResourceAsStream(licenseResourceName);
            if (resourceStream != null) {
              Reader reader = new InputStreamReader(resourceStream, Charset.forName("UTF-8"));

              info.license = ResourceLoader.getResourceAsString(reader);
              IOUtils.close(reader);
            }
          }

          // Same four-name lookup for the notice, but with no resource fallback.
          JarEntry notice = jarFile.getJarEntry("META-INF/NOTICE");
          if (notice == null) {
            notice = jarFile.getJarEntry("NOTICE");
          }
          if (notice == null) {
            notice = jarFile.getJarEntry("META-INF/NOTICE.txt");
          }
          if (notice == null) {
            notice = jarFile.getJarEntry("NOTICE.txt");
          }
          if (notice != null) {
            InputStream entryStream = jarFile.getInputStream(notice);
            Reader reader = new InputStreamReader(entryStream, Charset.forName("UTF-8"));

            info.notice = ResourceLoader.getResourceAsString(reader);
            IOUtils.close(reader);
          }

          jarFile.close();

        }
        catch (IOException ex) {
          // An I/O failure is logged and the entry is still listed with whatever fields were
          // filled before the failure.
          Debug.warn(ex);
        }
      }
      else if (file.isDirectory()) {

        // A directory entry is named after the folder; its manifest, type, license and notice are
        // read from files with the same names as in a jar, and no root package is computed here.
        info = new PackageLegalInfo();
        info.jarName = file.getName();

        try {
          File manifest = new File(file, "META-INF/MANIFEST.MF");
          if (manifest.isFile()) {
            InputStream stream = new FileInputStream(manifest);
            Manifest mf = new Manifest(stream);
            info.fromMetaInf(mf.getMainAttributes());
            IOUtils.close(stream);
          }

          // Detect the package type
          PackageType type = PackageType.CORE;
          if (new File(file, "META-INF/services/ch.tachyon.tunnel.Plugins").isFile()) {
            type = PackageType.PLUGINS;
          }
          else if (new File(file, "META-INF/services/javax.sound.sampled.spi.AudioFileReader").isFile()) {
            type = PackageType.JAVASOUND_SPI;
          }
          else if (new File(file, "META-INF/services/javax.sound.sampled.spi.AudioFileWriter").isFile()) {
            type = PackageType.JAVASOUND_SPI;
          }
          else if (new File(file, "META-INF/services/javax.sound.sampled.spi.FormatConversionProvider").isFile()) {
            type = PackageType.JAVASOUND_SPI;
          }

          info.type = type;

          File license = new File(file, "META-INF/LICENSE");
          if (!license.isFile()) {
            license = new File(file, "LICENSE");
          }
          if (!license.isFile()) {
            license = new File(file, "META-INF/LICENSE.txt");
          }
          if (!license.isFile()) {
            license = new File(file, "LICENSE.txt");
          }

          if (license.isFile()) {
            InputStream stream = new FileInputStream(license);
            Reader reader = new InputStreamReader(stream, Charset.forName("UTF-8"));

            info.license = ResourceLoader.getResourceAsString(reader);
            IOUtils.close(reader);
          }

          File notice = new File(file, "META-INF/NOTICE");
          if (!notice.isFile()) {
            notice = new File(file, "NOTICE");
          }
          if (!notice.isFile()) {
            notice = new File(file, "META-INF/NOTICE.txt");
          }
          if (!notice.isFile()) {
            notice = new File(file, "NOTICE.txt");
          }
          if (notice.isFile()) {
            InputStream stream = new FileInputStream(notice);
            Reader reader = new InputStreamReader(stream, Charset.forName("UTF-8"));

            info.notice = ResourceLoader.getResourceAsString(reader);
            IOUtils.close(reader);
          }

        }
        catch (IOException ex) {
          Debug.warn(ex);
        }
      }

      // Skip JSmooth package
      if (info != null && !"jsmooth".equals(info.rootPackage)) {
        packageInfos.add(info);
      }
    }
  }

  /**
   * Close the dialog.
   */
  private void close() {
    // Hides and then disposes the dialog, which unblocks the modal setVisible call in the caller.
    setVisible(false);
    dispose();
  }

}
