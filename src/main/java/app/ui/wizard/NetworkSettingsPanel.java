/*
 * Collects network settings on five tabs and converts them to text and four-byte forms. The radio
 * buttons on the first tab choose no network, DHCP or a static address. Only the static choice
 * enables the other tabs, and only in that mode do the address and integer conversions read the
 * fields; otherwise they return zeros, or null for integer text. Addresses are parsed with
 * InetAddress, so dotted quads and resolvable host names both work, and anything unresolvable
 * becomes 0.0.0.0. validatePage checks the IP address and subnet mask in static mode and switches
 * to the IP tab when one of them is wrong.
 */
package app.ui.wizard;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.net.InetAddress;
import java.net.UnknownHostException;

import javax.swing.ButtonGroup;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.border.TitledBorder;

/**
 A wizard page that combines all of the networking information into
 a single panel.
 */
public class NetworkSettingsPanel extends WizardPage {
    private JTabbedPane tabbedPane;
    /**
     * Created by a field initializer that passes this, so the tab holds the panel before the
     * panel's constructor body runs. The tab uses that reference only later, when a radio button
     * fires.
     */
    private NetworkModeTab networkTab = new NetworkModeTab(this);
    private IpTab ipTab = new IpTab();
    private DnsTab dnsTab = new DnsTab();
    private SmtpTab smtpTab = new SmtpTab();
    private ProxyTab proxyTab = new ProxyTab();

    /**
     * Serves both as the text for an empty or unresolvable address and as the value validatePage
     * treats as a missing IP address.
     */
    public static final String DEFAULT_ADDRESS = "0.0.0.0";

    public NetworkSettingsPanel(String name) {
        super();
        setName(name);
        setLayout(new GridBagLayout());
        setBorder(new TitledBorder(" Network Settings "));

        tabbedPane = new JTabbedPane();
        // Tab order matters: setIpTabsEnabled skips index 0, so the mode tab must stay first.
        // Because No Network is preselected, the call after these tabs starts with the other four
        // tabs disabled.
        tabbedPane.addTab("Network", null, networkTab, "Network Configuration");
        tabbedPane.addTab("IP", null, ipTab, "IP Configuration");
        tabbedPane.addTab("DNS", null, dnsTab, "DNS Server and Timeout");
        tabbedPane.addTab("SMTP", null, smtpTab, "SMTP Server");
        tabbedPane.addTab("HTTP", null, proxyTab, "HTTP Proxy Server");

        // Configure the initial state.
        setIpTabsEnabled(networkTab.staticButton.isSelected());

        add(tabbedPane);
    }

    public byte[] toAddressBytes(String address) {
        byte[] bytes = new byte[4];

        if ((address == null) || (address.trim().length() == 0) || !isStaticIpSelected()) {
            return bytes;
        }

        try {
            InetAddress ipAddress = InetAddress.getByName(address);

            bytes = ipAddress.getAddress();
        }
        catch (UnknownHostException e) {
            // don't do anything.
        }

        return bytes;
    }

    public String toAddressText(String address) {
        String text = DEFAULT_ADDRESS;

        if ((address == null) || (address.trim().length() == 0) || !isStaticIpSelected()) {
            return text;
        }

        try {
            InetAddress ipAddress = InetAddress.getByName(address);

            // getHostAddress returns numeric text, so a host name comes back as its resolved
            // dotted address.
            text = ipAddress.getHostAddress();
        }
        catch (UnknownHostException e) {
            // don't do anything.
        }

        return text;
    }

    public byte[] getBroadcastBytes() {
        int b = 0;

        // All ones when DHCP is selected, all zeros otherwise.
        if (isDhcpSelected()) {
            b = -1;
        }

        return new byte[] { (byte) b, (byte) b, (byte) b, (byte) b };
    }

    public byte[] getDnsTimeoutBytes() {
        return toIntBytes(dnsTab.timeoutField.getText());
    }

    public String getDnsTimeoutText() {
        return toIntText(dnsTab.timeoutField.getText());
    }

    public byte[] getGatewayBytes() {
        return toAddressBytes(ipTab.gatewayField.getText());
    }

    public String getGatewayText() {
        return toAddressText(ipTab.gatewayField.getText());
    }

    public byte[] getIpAddressBytes() {
        return toAddressBytes(ipTab.ipAddressField.getText());
    }

    public String getIpAddressText() {
        return toAddressText(ipTab.ipAddressField.getText());
    }

    public int parseInteger(String text) {
        int value = 0;

        // Like the address conversions, this returns 0 outside static mode, so the DNS timeout and
        // the proxy port read as unset under DHCP too.
        if ((text == null) || (text.trim().length() == 0) || !isStaticIpSelected()) {
            return value;
        }

        try {
            // Integer.decode accepts hex and octal prefixes: 0x1F90 and 8080 both give 8080, while
            // 010 gives 8. Text that cannot be parsed leaves 0.
            value = Integer.decode(text).intValue();
        }
        catch (NumberFormatException e) {
        }

        return value;
    }

    public byte[] toIntBytes(String text) {
        int value = parseInteger(text);

        // The bytes are big-endian: 8080 (0x1F90) becomes 00 00 1F 90, and -1 becomes FF FF FF FF.
        // The cast keeps only the low eight bits, so the top byte needs no mask.
        return new byte[] { (byte) (value >>> 24), (byte) (value >>> 16 & 0xff),
                            (byte) (value >>> 8 & 0xff), (byte) (value & 0xff) };
    }

    public String toIntText(String text) {
        int value = parseInteger(text);

        // Zero is reported as null whether it was typed, blank, unparsable or read outside static
        // mode, so callers cannot tell an explicit 0 from no value.
        return (value == 0) ? null : Integer.toString(value);
    }

    public byte[] getPrimaryDnsBytes() {
        return toAddressBytes(dnsTab.primaryDnsField.getText());
    }

    public String getPrimaryDnsText() {
        return toAddressText(dnsTab.primaryDnsField.getText());
    }

    public byte[] getProxyPortBytes() {
        return toIntBytes(proxyTab.proxyPortField.getText());
    }

    public String getProxyPortText() {
        return toIntText(proxyTab.proxyPortField.getText());
    }

    public byte[] getProxyServerBytes() {
        return toAddressBytes(proxyTab.proxyServerField.getText());
    }

    public String getProxyServerText() {
        return toAddressText(proxyTab.proxyServerField.getText());
    }

    public byte[] getSmtpServerBytes() {
        return toAddressBytes(smtpTab.smtpServerField.getText());
    }

    public String getSmtpServerText() {
        return toAddressText(smtpTab.smtpServerField.getText());
    }

    public byte[] getSecondaryDnsBytes() {
        return toAddressBytes(dnsTab.secondaryDnsField.getText());
    }

    public String getSecondaryDnsText() {
        return toAddressText(dnsTab.secondaryDnsField.getText());
    }

    public byte[] getSubnetMaskBytes() {
        return toAddressBytes(ipTab.subnetMaskField.getText());
    }

    public String getSubnetMaskText() {
        return toAddressText(ipTab.subnetMaskField.getText());
    }

    public boolean isDhcpSelected() {
        return networkTab.dhcpButton.isSelected();
    }

    public boolean isNetworkEnabled() {
        // True for both the DHCP and the static choice.
        return !networkTab.noNetworkButton.isSelected();
    }

    public boolean isStaticIpSelected() {
        return networkTab.staticButton.isSelected();
    }

    private void setIpTabsEnabled(boolean enabled) {
        int count = tabbedPane.getTabCount();

        // Start at 1. The first tab is the network mode setting that determines the IP tab state.
        for (int i = 1; i < count; i++) {
            // Enables or disables every tab after the first together.
            tabbedPane.setEnabledAt(i, enabled);
        }
    }

    public void validatePage() throws ValidationException {
        // Only validate if using a STATIC IP address.
        if (!isStaticIpSelected()) {
            // No checks apply in DHCP or no-network mode, because every value then reads as zero
            // anyway.
            return;
        }

        // Verify the IP address is not all zeros.
        if (DEFAULT_ADDRESS.equals(toAddressText(ipTab.ipAddressField.getText()))) {
            tabbedPane.setSelectedComponent(ipTab);

            throw new ValidationException("You must specify a valid IP address.",
                                          ipTab.ipAddressField);
        }

        // Verify the SUBNET MASK resolves, unless it was given as all zeros.
        String subnet = ipTab.subnetMaskField.getText();

        if (DEFAULT_ADDRESS.equals(toAddressText(subnet))
            && !DEFAULT_ADDRESS.equals(subnet)) {
            tabbedPane.setSelectedComponent(ipTab);

            throw new ValidationException("You must specify a valid subnet mask.",
                                          ipTab.subnetMaskField);
        }
    }

    // ====================================================
    // Supporting classes
    // ====================================================
    private abstract static class SettingsTab extends JPanel {
        /**
         * Every tab lays its content out in this inner grid, moving a shared constraints cursor
         * with nextColumn and nextRow.
         */
        protected JPanel panel = new JPanel(new GridBagLayout());
        protected GridBagConstraints constraints = new GridBagConstraints();

        public SettingsTab() {
            super();

            // Initialize the default layout properties.
            constraints.gridx = 0;
            // These defaults are in place before buildContent runs; buildContent then changes the
            // anchor per cell and moves the cursor.
            constraints.gridy = 0;
            constraints.gridwidth = 1;
            constraints.gridheight = 1;
            constraints.weightx = 100.0;
            constraints.weighty = 100.0;
            constraints.fill = GridBagConstraints.NONE;
            constraints.anchor = GridBagConstraints.CENTER;
            constraints.insets = new Insets(3, 3, 3, 3);

            // buildContent runs from this superclass constructor, before the subclass's own field
            // initializers. The subclass fields it assigns must therefore have no initializers, or
            // those would overwrite the components just created.
            buildContent();
            add(panel);
        }

        protected abstract void buildContent();

        protected void nextColumn() {
            constraints.gridx++;
        }

        protected void nextRow() {
            // Returns to the label column and moves down one row.
            constraints.gridx = 0;
            constraints.gridy++;
        }
    }

    public static class NetworkModeTab extends SettingsTab implements ActionListener {
        private final NetworkSettingsPanel networkSettings;
        private JRadioButton noNetworkButton;
        private JRadioButton dhcpButton;
        private JRadioButton staticButton;

        public NetworkModeTab(NetworkSettingsPanel settings) {
            super();

            // Assigned only after super() has already run buildContent, so this field is null
            // while the buttons are built. It is used only from actionPerformed.
            networkSettings = settings;
        }

        public void actionPerformed(ActionEvent ae) {
            // All three buttons trigger this; the tabs are enabled only when the static button is
            // the selected one.
            networkSettings.setIpTabsEnabled(networkSettings.networkTab.staticButton.isSelected());
        }

        protected void buildContent() {
            noNetworkButton = new JRadioButton("No Network");
            dhcpButton = new JRadioButton("Use DHCP");
            staticButton = new JRadioButton("Use Static IP");
            noNetworkButton.addActionListener(this);
            dhcpButton.addActionListener(this);
            staticButton.addActionListener(this);
            // No Network is the initial choice, which the panel constructor relies on to start
            // with the other tabs disabled.
            noNetworkButton.setSelected(true);

            constraints.anchor = GridBagConstraints.WEST;

            // The group makes the three buttons mutually exclusive, so selecting one clears the
            // others.
            ButtonGroup group = new ButtonGroup();

            panel.add(noNetworkButton, constraints);
            group.add(noNetworkButton);
            nextRow();
            panel.add(dhcpButton, constraints);
            group.add(dhcpButton);
            nextRow();
            panel.add(staticButton, constraints);
            group.add(staticButton);
        }
    }

    public static class IpTab extends SettingsTab {
        private JTextField ipAddressField;
        private JTextField subnetMaskField;
        private JTextField gatewayField;

        protected void buildContent() {
            ipAddressField = new JTextField(15);
            subnetMaskField = new JTextField(15);
            gatewayField = new JTextField(15);
            // Each row puts a right-aligned label in column 0 and its field, anchored west, in
            // column 1.
            constraints.anchor = GridBagConstraints.EAST;
            panel.add(new JLabel("IP Address:", JLabel.RIGHT), constraints);
            nextColumn();
            constraints.anchor = GridBagConstraints.WEST;
            panel.add(ipAddressField, constraints);
            nextRow();
            constraints.anchor = GridBagConstraints.EAST;
            panel.add(new JLabel("Subnet Mask:", JLabel.RIGHT), constraints);
            nextColumn();
            constraints.anchor = GridBagConstraints.WEST;
            panel.add(subnetMaskField, constraints);
            nextRow();
            constraints.anchor = GridBagConstraints.EAST;
            panel.add(new JLabel("Default Gateway:", JLabel.RIGHT), constraints);
            nextColumn();
            constraints.anchor = GridBagConstraints.WEST;
            panel.add(gatewayField, constraints);
        }
    }

    public static class DnsTab extends SettingsTab {
        private JTextField primaryDnsField;
        private JTextField secondaryDnsField;
        private JTextField timeoutField;

        protected void buildContent() {
            primaryDnsField = new JTextField(15);
            secondaryDnsField = new JTextField(15);
            // The timeout text goes through parseInteger, so decimal, hex and octal notation are
            // all accepted.
            timeoutField = new JTextField(5);

            constraints.anchor = GridBagConstraints.EAST;
            panel.add(new JLabel("Primary DNS:", JLabel.RIGHT), constraints);
            nextColumn();
            constraints.anchor = GridBagConstraints.WEST;
            panel.add(primaryDnsField, constraints);
            nextRow();
            constraints.anchor = GridBagConstraints.EAST;
            panel.add(new JLabel("Secondary DNS:", JLabel.RIGHT), constraints);
            nextColumn();
            constraints.anchor = GridBagConstraints.WEST;
            panel.add(secondaryDnsField, constraints);
            nextRow();
            constraints.anchor = GridBagConstraints.EAST;
            panel.add(new JLabel("DNS Timeout (ms):", JLabel.RIGHT), constraints);
            nextColumn();
            constraints.anchor = GridBagConstraints.WEST;
            panel.add(timeoutField, constraints);
        }
    }

    public static class SmtpTab extends SettingsTab {
        private JTextField smtpServerField;

        protected void buildContent() {
            smtpServerField = new JTextField(15);
            constraints.anchor = GridBagConstraints.EAST;
            panel.add(new JLabel("SMTP Server:", JLabel.RIGHT), constraints);
            nextColumn();
            constraints.anchor = GridBagConstraints.WEST;
            panel.add(smtpServerField, constraints);
        }
    }

    public static class ProxyTab extends SettingsTab {
        private JTextField proxyServerField;
        private JTextField proxyPortField;

        protected void buildContent() {
            proxyServerField = new JTextField(15);
            // The port text is converted with parseInteger, the same way as the DNS timeout.
            proxyPortField = new JTextField(5);

            constraints.anchor = GridBagConstraints.EAST;
            panel.add(new JLabel("HTTP Proxy Server:", JLabel.RIGHT), constraints);
            nextColumn();
            constraints.anchor = GridBagConstraints.CENTER;
            panel.add(proxyServerField, constraints);
            nextRow();
            constraints.anchor = GridBagConstraints.EAST;
            panel.add(new JLabel("HTTP Proxy Port:", JLabel.RIGHT), constraints);
            nextColumn();
            constraints.anchor = GridBagConstraints.WEST;
            panel.add(proxyPortField, constraints);
        }
    }
}
