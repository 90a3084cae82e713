/*
 * Lets the user pick a serial port and a baud rate from two lists. reset fills the port list from
 * the javax.comm port identifiers, keeping only serial ports that are not already owned. It fills
 * the baud list from BAUD_RATES and preselects values from system properties when they match an
 * entry. validatePage refreshes the port list while keeping the user's choice if that port is
 * still offered; it never rejects the page.
 */
package app.ui.wizard;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.Enumeration;

import javax.comm.CommPortIdentifier;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.TitledBorder;

/**
 A wizard page used for prompting the user for port and baud rate information.
 */
public class SerialPanel extends WizardPage {
    private JComboBox portCombo = new JComboBox();
    private JComboBox baudCombo = new JComboBox();

    /**
     * Listed fastest first. The first entry, 115200, is the default when no baud property is set.
     */
    public static final Integer[] BAUD_RATES =
    {new Integer(115200), new Integer(57600), new Integer(38400), new Integer(
            28800), new Integer(19200), new Integer(14400), new Integer(9600), new Integer(
            2400), new Integer(300)};
    public static final String PORT_PROPERTY = "com.smartsc.tini.port";
    public static final String BAUD_PROPERTY = "com.smartsc.tini.baud";

    /**
     Create a serial port settings panel card panel with the given name.

     @param name
     the name of this wizard page.
     */
    public SerialPanel(String name) {
        super();
        setName(name);
        setLayout(new GridBagLayout());
        setBorder(new TitledBorder(" Serial Communications Settings "));

        JPanel panel = new JPanel(new GridBagLayout());
        GridBagConstraints panelConstraints = new GridBagConstraints();

        // Configure the panel.
        panelConstraints.gridwidth = 1;
        panelConstraints.gridheight = 1;
        panelConstraints.weightx = 100.0;
        panelConstraints.weighty = 100.0;
        panelConstraints.fill = GridBagConstraints.NONE;
        panelConstraints.insets = new Insets(3, 3, 3, 3);
        panelConstraints.gridx = 0;
        panelConstraints.gridy = 0;
        panelConstraints.anchor = GridBagConstraints.EAST;
        panel.add(new JLabel("Comm Port:", JLabel.RIGHT), panelConstraints);
        panelConstraints.gridx++;
        panelConstraints.anchor = GridBagConstraints.WEST;
        panel.add(portCombo, panelConstraints);
        panelConstraints.gridx = 0;
        panelConstraints.gridy++;
        panelConstraints.anchor = GridBagConstraints.EAST;
        panel.add(new JLabel("Baud Rate:", JLabel.RIGHT), panelConstraints);
        panelConstraints.gridx++;
        panelConstraints.anchor = GridBagConstraints.WEST;
        panel.add(baudCombo, panelConstraints);

        add(panel);
    }

    public int getBaudRate() {
        // The list holds only Integer entries, so the cast matches what reset adds.
        return ((Integer) baudCombo.getSelectedItem()).intValue();
    }

    public String getPortName() {
        // Returns null when no free serial port was found, since the list is then empty.
        return (String) portCombo.getSelectedItem();
    }

    /** Reset to initial state. */
    public void reset() {
        populatePorts();
        // A non-editable combo box ignores a value that is not in its list. So an unset property
        // (empty text) or an unavailable port leaves the first listed port selected.
        portCombo.setSelectedItem(System.getProperty(PORT_PROPERTY, ""));
        baudCombo.removeAllItems();

        for (int i = 0; i < BAUD_RATES.length; i++) {
            baudCombo.addItem(BAUD_RATES[i]);
        }

        // Integer.getInteger reads the property as a number. Integer equality compares values, so
        // 57600 selects the matching entry; a rate not in the list is ignored, and the first
        // entry, 115200, stays selected.
        baudCombo.setSelectedItem(Integer.getInteger(BAUD_PROPERTY, BAUD_RATES[0]));
    }

    /** Re-populate the list of available serial ports. */
    protected void populatePorts() {
        portCombo.removeAllItems();

        // Add the ports that we can open.
        Enumeration ports = CommPortIdentifier.getPortIdentifiers();

        while (ports.hasMoreElements()) {
            CommPortIdentifier portId = (CommPortIdentifier) ports.nextElement();

            // Only show serial ports that aren't already owned.
            if ((portId.getPortType() == CommPortIdentifier.PORT_SERIAL)
                && !portId.isCurrentlyOwned()) {
                // Stores the port's name string, which is what getPortName returns.
                portCombo.addItem(portId.getName());
            }
        }
    }

    public void validatePage() throws ValidationException {
        // Refresh our available ports.
        Object name = portCombo.getSelectedItem();

        // Re-populate, then restore the previous selection.
        populatePorts();
        // If the previously chosen port has disappeared or become owned, it is no longer in the
        // list, and the first remaining port stays selected.
        portCombo.setSelectedItem(name);
    }
}
