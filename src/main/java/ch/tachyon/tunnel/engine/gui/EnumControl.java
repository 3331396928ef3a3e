package ch.tachyon.tunnel.engine.gui;

import ch.tachyon.tunnel.host.effect.IParameter;
import ch.tachyon.tunnel.plugin.param.Range;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComboBox;
import javax.swing.JPanel;

/**
 * A control for editing an enum. Typically displayed as a combo box.
 *
 * Note: it is possible to use a Range annotation on an enum parameter, but
 * instead of being an actual Range of values, the min and max are used to form
 * a sub list of values.
 *
 */
public class EnumControl extends JPanel {

	private final IParameter parameter;
	private JComboBox comboBox;
	/** The values of the combo box */
	private Object[] values;

	public EnumControl(IParameter parameter) {
		this.parameter = parameter;
		// Constants come in declaration order; the Range below indexes into it.
		this.values = parameter.getType().getEnumConstants();

		Range range = parameter.getRange();

		if(range != null) {
			// Range bounds are clamped indices. With five constants and range 1 to 3, the list
			// holds constants 1, 2 and 3.
			int min = Math.max(0, (int) range.minValue());
			int max = Math.min(values.length - 1, (int) range.maxValue());
			Object[] subRange = new Object[max - min + 1];
			System.arraycopy(values, min, subRange, 0, max - min + 1);
			values = subRange;
		}

		this.setLayout(new BorderLayout());

		comboBox = new JComboBox(values);
		this.add(comboBox, BorderLayout.CENTER);

		// A value outside the sub-range leaves the first item selected.
		comboBox.setSelectedItem(parameter.getInternalValue());

		if(parameter.getDescription() != null) {
			String tooltip = ParameterGuiBuilder.formatMultiLineAsHtml(parameter.getDescription());
			comboBox.setToolTipText(tooltip);
		}

		comboBox.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				valueChanged();
			}
		});

		// This writes the shown selection back, so the parameter matches the combo box even if its
		// old value lay outside the sub-range.
		valueChanged();
	}

	private void valueChanged() {
		int index = comboBox.getSelectedIndex();
		// An index of -1 means no selection, and then nothing is written.
		if(index >= 0 && index < values.length)
			parameter.setInternalValue(values[index]);
	}

}
