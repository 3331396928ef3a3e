package ch.tachyon.tunnel.engine.gui;

import ch.tachyon.tunnel.host.effect.IParameter;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JCheckBox;
import javax.swing.JPanel;

/**
 * A control for editing a boolean. Typically displayed as a checkbox.
 */
public class BooleanControl extends JPanel {

	private final IParameter parameter;
	private JCheckBox checkBox;

	public BooleanControl(IParameter parameter) {
		this.parameter = parameter;
		this.setLayout(new BorderLayout());

		checkBox = new JCheckBox();
		checkBox.setSelected(readValue());
		this.add(checkBox, BorderLayout.CENTER);

		if(parameter.getDescription() != null) {
			String tooltip = ParameterGuiBuilder.formatMultiLineAsHtml(parameter.getDescription());
			checkBox.setToolTipText(tooltip);
		}

		// Only user clicks fire action events; the setSelected call above does not, so building
		// the control writes nothing.
		checkBox.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				checkBoxClicked();
			}
		});
	}

	private void checkBoxClicked() {
		// Each toggle is written to the parameter at once; there is no separate apply step.
		writeValue(checkBox.isSelected());
	}

	/**
	 * Reads the value of the parameter {@link #parameter}.
	 * @return The value
	 */
	public boolean readValue() {
		Object value = parameter.getInternalValue();
		// A null or non-Boolean value reads as false instead of throwing.
		return Boolean.TRUE.equals(value);
	}

	/**
	 * Writes the value of the parameter {@link #parameter}.
	 * @param value The new value
	 */
	public void writeValue(boolean value) {
		parameter.setInternalValue(value);
	}

}
