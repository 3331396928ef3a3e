/*
 * Builds a three-column form with one grid row per effect parameter, in the order getParameters
 * returns them. Each row has a right-aligned name label with an optional HTML tooltip, an editor
 * from ParameterGuiBuilder and an optional unit label. A single GridBagConstraints object is
 * reused, so each column sets the fields it needs before add.
 */
package ch.tachyon.tunnel.engine.gui;

import ch.tachyon.tunnel.host.IProcessingInfo;
import ch.tachyon.tunnel.host.effect.IEffect;
import ch.tachyon.tunnel.host.effect.IParameter;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Panel with one row per parameter of an effect: its name, its control and its unit.
 */
public class EffectControlPanel extends JPanel {

    public EffectControlPanel(IEffect effect, IProcessingInfo info) {
        setLayout(new GridBagLayout());
        GridBagConstraints c = new GridBagConstraints();
        c.insets = new Insets(2, 4, 2, 4);
        c.gridy = 0;
        for (IParameter parameter : effect.getParameters()) {
            JLabel label = new JLabel(parameter.getDisplayName() + ":");
            if (parameter.getDescription() != null) {
                // formatMultiLineAsHtml escapes markup and turns newlines into <br>, so a
                // multi-line description shows as separate tooltip lines.
                label.setToolTipText(ParameterGuiBuilder.formatMultiLineAsHtml(parameter.getDescription()));
            }
            c.gridx = 0;
            c.weightx = 0;
            c.fill = GridBagConstraints.NONE;
            c.anchor = GridBagConstraints.LINE_END;
            add(label, c);

            c.gridx = 1;
            // Only the control column has weight, so it takes all extra width when the panel
            // widens.
            c.weightx = 1;
            c.fill = GridBagConstraints.HORIZONTAL;
            c.anchor = GridBagConstraints.LINE_START;
            add(ParameterGuiBuilder.createControl(parameter, info), c);

            if (parameter.getUnit() != null) {
                // anchor is not reset here, so the unit label keeps LINE_START from the control
                // column.
                c.gridx = 2;
                c.weightx = 0;
                c.fill = GridBagConstraints.NONE;
                add(new JLabel(parameter.getUnit()), c);
            }
            // The row advances even with no unit, which leaves column 2 of that row empty.
            c.gridy++;
        }
    }
}
