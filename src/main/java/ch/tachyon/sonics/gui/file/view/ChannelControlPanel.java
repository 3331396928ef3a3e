/*
 * Builds a bordered one-column panel with a "Play on" channel chooser and Mute and Solo check
 * boxes. The chooser is preset from the channel's index. The components are created and added
 * here, but nothing in this constructor reads their state.
 */
package ch.tachyon.sonics.gui.file.view;

import ch.tachyon.sonics.data.audio.AudioChannel;

import java.awt.GridBagConstraints;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.EtchedBorder;

import org.welrano.common.gui.TableLayout;

public class ChannelControlPanel
    extends JPanel
{
    public ChannelControlPanel(AudioChannel channel)
    {
        setBorder(new EtchedBorder());
        final GridBagConstraints gbc = new GridBagConstraints();
        gbc.anchor = GridBagConstraints.LINE_START;

        setLayout(new TableLayout(1, gbc));
        final JLabel label = new JLabel("Play on");
        add(label);
        final JComboBox cbChan = new JComboBox(new Object[] { "Left (0)",
                "Right (1)", "Channel 2", "Channel 3", "Channel 4", "Channel 5" });
        add(cbChan);
        // The chooser has six entries, indices 0 to 5, so larger channel indices are clamped to
        // the last one. For example, index 7 selects "Channel 5".
        final int index = Math.min(channel.getChannelIndex(), 5);
        cbChan.setSelectedIndex(index);
        final JCheckBox chkMute = new JCheckBox("Mute");
        add(chkMute);
        final JCheckBox chkSolo = new JCheckBox("Solo");
        add(chkSolo);

        // Added last with weighty 1.0 so the filler can take the spare vertical space below the
        // controls.
        final JPanel freeSpace = new JPanel();
        gbc.weighty = 1.0;
        add(freeSpace, gbc);
    }
}
