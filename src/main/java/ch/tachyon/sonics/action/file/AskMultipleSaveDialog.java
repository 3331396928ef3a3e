/*
 * Modal dialog that lists several audio files, each with a save checkbox and an output-format
 * choice, and records what the user picks. The constructor builds one row per file and wires each
 * checkbox and combo box to callbacks that update the shared toSave set and saveTypes map. The
 * Save and Cancel buttons set userChoice and hide the dialog, which ends the modal wait. After it
 * closes, callers read getUserChoice and then getFilesToSave, which applies any changed formats to
 * the files.
 */
package ch.tachyon.sonics.action.file;

import ch.tachyon.sonics.data.audio.AudioFile;
import ch.tachyon.sonics.gui.message.MessageType;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.border.BevelBorder;

import ch.tachyon.tunnel.audio.file.AudioFileTypes;
import org.welrano.common.gui.TableLayout;

public class AskMultipleSaveDialog extends JDialog {
	/**
	 * Kept as given so that getFilesToSave returns the files in the order they were listed.
	 */
	private final List<AudioFile> files;
	/**
	 * Starts with every file, since all checkboxes begin ticked, and is updated only by clickFile.
	 */
	private final Set<AudioFile> toSave = new HashSet<>();
	/**
	 * Holds a type only for files whose combo box the user changed; a file absent here keeps its
	 * current write format.
	 */
	private final Map<AudioFile, String> saveTypes = new HashMap<>();
	private final List<String> availableSaveFormats;
	/**
	 * Stays false unless Save is pressed, so closing the dialog any other way reads as a cancel.
	 */
	private boolean userChoice = false;

	/**
	 * Dialog box that handles the save/quit situation when there are multiple
	 * AudioFiles, not all saved
	 * 
	 * @param parent the parent frame
	 * @param files  all the audio files opened
	 */
	public AskMultipleSaveDialog(JFrame parent, final List<AudioFile> files) {
		// Modal, so showing the dialog blocks the caller until save or cancel hides it.
		super(parent, true);
		setResizable(false);
		this.files = files;
		this.availableSaveFormats = getAvailableSaveFormats();

		setTitle("Quit");

		// Dialog
		JPanel main = new JPanel();
		main.setLayout(new BorderLayout());

		this.setLayout(new FlowLayout(FlowLayout.CENTER, 8, 8));
		add(main);

		// Header
		JLabel headLabel = new JLabel(
				"<html><body><b>Some files are not saved.<p>Do you want to save them?</b></body></html>",
				getWarnIcon(),
				SwingConstants.LEADING);
		JPanel headPanel = new JPanel();
		headPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 5, 10));
		headPanel.add(headLabel);

		main.add(headPanel, BorderLayout.NORTH);

		// -- Content
		JPanel fileListPanel = new JPanel();
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.weightx = 1.;
		gbc.insets = new Insets(2, 2, 2, 2);
		fileListPanel.setLayout(new TableLayout(2, gbc));

		// Table Header
		JLabel hdFile = new JLabel("<html><body><b>File</b></body></html>");
		hdFile.setBorder(new BevelBorder(BevelBorder.RAISED));
		fileListPanel.add(hdFile);
		JLabel hdFormat = new JLabel("<html><body><b>Format</b></body></html>");
		hdFormat.setBorder(new BevelBorder(BevelBorder.RAISED));
		fileListPanel.add(hdFormat);

		// Table Content
		for (final AudioFile file : files) {
			// Matches the checkbox created ticked below, so toSave agrees with the rows from the
			// start.
			this.toSave.add(file);
			String fileName;
			// A file with no backing file on disk gets a generic label and no path tooltip.
			if (file.getFile() == null) {
				fileName = "New Audio File";
			} else {
				fileName = file.getFile().getName();
			}
			final JCheckBox chkSave = new JCheckBox(fileName, true);
			String tooltip;
			if (file.getFile() == null) {
				tooltip = null;
			} else {
				tooltip = file.getFile().getAbsolutePath();
			}
			chkSave.setToolTipText(tooltip);
			chkSave.addActionListener(new ActionListener() {

				@Override
				public void actionPerformed(ActionEvent e) {
					AskMultipleSaveDialog.this.clickFile(file, chkSave.isSelected());
				}

			});
			fileListPanel.add(chkSave);

			// The items are the write types; a non-editable JComboBox ignores setSelectedItem for
			// a value not in its list, so the first write type then stays selected.
			final JComboBox cbFormat = new JComboBox(this.availableSaveFormats.toArray());
			cbFormat.setToolTipText("Format in which the file will be saved");
			if (file.isWritableFormat()) {
				cbFormat.setSelectedItem(file.getReadFormat());
			} else {
				// Format not writable: fall back to the platform's default type
				String fileType = AudioFileTypes.instance().getAudioFileType(AudioFileTypes.instance().getPlatformDefaultType());
				cbFormat.setSelectedItem(fileType);
			}
			// Only user changes reach saveTypes; the initial selection made above is never
			// recorded.
			cbFormat.addActionListener(new ActionListener() {

				@Override
				public void actionPerformed(ActionEvent e) {
					AskMultipleSaveDialog.this.changeFileType(file, (String) cbFormat.getSelectedItem());
				}

			});
			fileListPanel.add(cbFormat);
		}

		// Long lists scroll vertically, and the rows never get a horizontal scrollbar.
		JScrollPane scroller = new JScrollPane(fileListPanel, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
				JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		main.add(scroller, BorderLayout.CENTER);

		// Buttons
		JPanel buttonsPanel = new JPanel();
		buttonsPanel.setLayout(new GridLayout(1, 2));
		main.add(buttonsPanel, BorderLayout.SOUTH);

		JButton saveButton = new JButton("Save selected files");
		saveButton.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				AskMultipleSaveDialog.this.save();
			}

		});

		JPanel savePanel = new JPanel(new FlowLayout());
		savePanel.add(saveButton);
		buttonsPanel.add(savePanel);

		JButton cancelButton = new JButton("Cancel");
		cancelButton.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				AskMultipleSaveDialog.this.cancel();
			}

		});

		JPanel cancelPanel = new JPanel(new FlowLayout());
		cancelPanel.add(cancelButton);
		buttonsPanel.add(cancelPanel);
	}

	/**
	 * Uses the look-and-feel's option-pane warning icon, and the application's own warning icon
	 * when the look-and-feel has none.
	 */
	private Icon getWarnIcon() {
		Icon result = UIManager.getIcon("OptionPane.warningIcon");
		if (result != null) {
			return result;
		}
		return MessageType.WARNING.getIcon(-1);
	}

	/**
	 * Copies the supported write types into a list whose order is the order shown in every format
	 * combo box.
	 */
	private List<String> getAvailableSaveFormats() {
		return new ArrayList<String>(AudioFileTypes.instance().getSupportedWriteTypes());
	}

	/**
	 * Callback when an audio file selection (checkbox) is selected/deselected
	 * 
	 * @param file    the concerned audio file
	 * @param checked whether the file should be saved
	 */
	private void clickFile(AudioFile file, boolean checked) {
		// Called on each checkbox toggle; the set makes a repeated add or remove harmless.
		if (checked) {
			this.toSave.add(file);
		} else {
			this.toSave.remove(file);
		}
	}

	/**
	 * Callback when an audio file type is changed
	 * 
	 * @param file the concerned audio file
	 * @param type the selected type
	 */
	private void changeFileType(AudioFile file, String type) {
		// A later change for the same file replaces the earlier type.
		this.saveTypes.put(file, type);
	}

	/**
	 * Hiding the modal dialog returns control to the code that showed it.
	 */
	private void save() {
		this.userChoice = true;
		this.setVisible(false);
	}

	private void cancel() {
		this.userChoice = false;
		this.setVisible(false);
	}

	/**
	 * TRUE if the user chose to save the selected files, FALSE if the user
	 * cancelled
	 * 
	 * @return the user's choice
	 */
	public boolean getUserChoice() {
		return this.userChoice;
	}

	/**
	 * Returns the list of files to save
	 * 
	 * @return the list of files to save
	 */
	public List<AudioFile> getFilesToSave() {
		// E.g. files [A, B, C] with B unticked and only C's format changed returns [A, C], sets
		// C's write format from its chosen name and leaves A's format untouched.
		List<AudioFile> result = new ArrayList<>();
		for (AudioFile file : this.files) {
			if (this.toSave.contains(file)) {
				String saveType = this.saveTypes.get(file);
				if (saveType != null) {
					// Turns the displayed type name back into a writable type; this changes the
					// file itself, so each call reapplies the choice.
					file.setWriteFormat(AudioFileTypes.instance().getWritableType(saveType));
				}
				result.add(file);
			}
		}
		return result;
	}
}
