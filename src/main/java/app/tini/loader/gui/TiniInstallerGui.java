/*
 * Drives a Swing wizard that installs a TINI package file, optionally after loading separate
 * firmware, with the unit's network settings written into the package. layoutCards adds a firmware
 * file page and a network settings page. createWorker opens the connection, detects the RAM size,
 * picks the bundled package for that size when running from a JAR, loads any chosen firmware with
 * a plain BankLoader, and returns a CompressedBankLoader on the same connection. Both loaders
 * report to update, which forwards progress to the progress card on the Swing event thread.
 */
package app.tini.loader.gui;

import app.ui.comm.CommDriverLoader;
import tini.loader.BlockTable;
import tini.loader.TiniException;
import app.tini.loader.BankLoader;
import app.tini.loader.TiniConnection;
import app.tini.loader.TiniDeviceException;
import app.restore.RestoreFrame;
import app.tini.loader.stream.CompressedBankLoader;
import app.ui.wizard.FileSelectionPage;
import app.ui.wizard.NetworkSettingsPanel;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Observable;
import java.util.Observer;
import java.util.Vector;

public class TiniInstallerGui extends RestoreFrame implements Observer {

    public static final String AUTO_INSTALL_512_PATH = "/autoInstall.512.tpf";
    public static final String AUTO_INSTALL_1024_PATH = "/autoInstall.1024.tpf";
    public static final String WINDOW_TITLE = "TINI Installer GUI v0.1";

    protected FileSelectionPage firmwareCard;
    protected NetworkSettingsPanel networkCard;
    /**
     * Set in layoutCards and again in createWorker; isFromJar, getFilePath and openFileStream all
     * depend on its latest value.
     */
    URL autoInstallUrl;

    public TiniInstallerGui(String title) {
        super(title);
        restoringMessage = "Installing TINI Package File...";
        confirmMessage = "You are about to install a TINI Package File.";
        confirmTitle = "Confirm Installation of TINI Package File.";
        doneMessage = "TINI Package File successfully installed.";
    }

    public void layoutCards() {
        firmwareCard = new FileSelectionPage("tiniFirmwareCard", "Select tini.tbin File", null, null, false, true);
        addPage(firmwareCard);
        super.layoutCards();
        splashCard.setTitleText(WINDOW_TITLE);
        networkCard = new NetworkSettingsPanel("networkSpecCard");
        addPage(networkCard);
        // The 512 package is tried first; if that resource is absent or not inside a JAR, the 1024
        // one is tried instead.
        autoInstallUrl = getClass().getResource(AUTO_INSTALL_512_PATH);
        if (!isFromJar())
            autoInstallUrl = getClass().getResource(AUTO_INSTALL_1024_PATH);
        // the package file comes from the JAR, so no file needs to be selected
        if (isFromJar())
            removePage(fileSelectionCard);
    }

    protected void addRow(Vector rows, String caption, String value) {
        // Skips unset entries so the summary shows only addresses that were given.
        if ((value == null) || ("0.0.0.0".equals(value)))
            return;
        rows.add(new Object[]{caption, value});
    }

    protected BankLoader createWorker(String port, int baudRate) throws IOException, TiniException {

        // Block order is the patch order: entry i is copied to the i-th offset listed by the
        // package's page 6 record, so reordering this array moves settings to different locations.
        BlockTable data = new BlockTable(new byte[][]
                {
                        networkCard.getPrimaryDnsBytes(),
                        networkCard.getSecondaryDnsBytes(),
                        networkCard.getBroadcastBytes(),
                        networkCard.getProxyServerBytes(),
                        networkCard.getSmtpServerBytes(),
                        networkCard.getDnsTimeoutBytes(),
                        networkCard.getProxyPortBytes(),
                        networkCard.getIpAddressBytes(),
                        networkCard.getSubnetMaskBytes(),
                        networkCard.getGatewayBytes()
                });

        TiniConnection tini = new TiniConnection(port, baudRate);
        int ramSize;
        try {
            ramSize = tini.detectRamSize();
        }
        catch (Exception e) {
            tini.disconnect(false);
            throw e;
        }
        if (isFromJar()) {
            autoInstallUrl = null;
            // Sizes other than 512K and 1M leave the URL null.
            if (ramSize == TiniConnection.RAM_512K)
                autoInstallUrl = getClass().getResource(AUTO_INSTALL_512_PATH);
            else if (ramSize == TiniConnection.RAM_1M) {
                autoInstallUrl = getClass().getResource(AUTO_INSTALL_1024_PATH);
            }
            // When no JAR resource matches this RAM size, isFromJar is now false, so the
            // connection is closed and the install stops before anything is written.
            if (!isFromJar()) {
                tini.disconnect(false);
                throw new TiniDeviceException.RamSizeException();
            }
        }

        String firmware = getSelectedFile();
        if (firmware != null) {
            try {
                // The bar is reset to six steps for the firmware load; failures while updating it
                // are ignored so they do not stop the load.
                SwingUtilities.invokeAndWait(
                        new Runnable() {
                            public void run() {
                                progressCard.setMessage("Loading TINI Firmware...");
                                progressCard.setValue(0);
                                progressCard.setMaximum(6);
                            }
                        }
                );
            }
            catch (Exception e) {
            }
            BankLoader worker = new BankLoader(tini, this);
            try {
                // On a failure, or a cancel in update arriving as a RuntimeException, the
                // connection is disconnected, with a reboot, before it is rethrown.
                worker.loadFile(firmware);
            }
            catch (Exception e) {
                worker.finish();
                throw e;
            }
        }

        // The returned loader reuses the open connection and carries the network blocks for
        // patching.
        return new CompressedBankLoader(tini, this, data);
    }

    protected Object[][] getParameterRows() {
        Vector rows = new Vector();
        String firmware = getSelectedFile();
        if (firmware != null) {
            rows.add(new Object[]{"TINI Firmware", new StringBuffer("Install from ").append(firmware).toString()});
        }
        else rows.add(new Object[]{"TINI Firmware", "Already installed"});

        // Parent rows follow the firmware row and come before the network rows.
        Object[][] params = super.getParameterRows();
        for (int i = 0; i < params.length; i++) {
            rows.add(params[i]);
        }

        // With static addressing, IP address and subnet mask are always listed; the remaining
        // fields appear only when addRow accepts them.
        if (!(networkCard.isNetworkEnabled())) {
            rows.add(new Object[]{"Networking Enabled", "false"});
        } else {
            if (networkCard.isDhcpSelected()) {
                rows.add(new Object[]{"DHCP Enabled", "true"});
            } else {
                rows.add(new Object[]{"IP Address", networkCard.getIpAddressText()});
                rows.add(new Object[]{"Subnet Mask", networkCard.getSubnetMaskText()});
                addRow(rows, "Default Gateway", networkCard.getGatewayText());
                addRow(rows, "Primary DNS", networkCard.getPrimaryDnsText());
                addRow(rows, "Secondary DNS", networkCard.getSecondaryDnsText());
                addRow(rows, "DNS Timeout", networkCard.getDnsTimeoutText());
                addRow(rows, "SMTP Server", networkCard.getSmtpServerText());
                addRow(rows, "HTTP Proxy Server", networkCard.getProxyServerText());
                addRow(rows, "HTTP Proxy Port", networkCard.getProxyPortText());
            }
        }

        int size = rows.size();
        Object[][] list = new Object[size][];
        for (int i = 0; i < size; ++i) {
            list[i] = (Object[]) rows.elementAt(i);
        }
        return list;
    }

    protected String getFilePath() {
        String path = "Auto-Installing from JAR File";
        if (!(isFromJar()))
            path = super.getFilePath();
        return path;
    }

    protected InputStream openFileStream() throws IOException {
        InputStream in;
        // In JAR mode the stream comes from the resource chosen in createWorker by RAM size, or
        // from the choice made in layoutCards if createWorker has not run.
        if (isFromJar()) {
            in = autoInstallUrl.openStream();
        }
        else in = super.openFileStream();
        return in;
    }

    protected String getSelectedFile() {
        return firmwareCard.getFileName();
    }

    protected boolean isFromJar() {
        return (autoInstallUrl != null) && ("jar".equals(autoInstallUrl.getProtocol()));
    }

    public static void main(String[] args) {
        try {
            CommDriverLoader.verifyCommDriver();
        } catch (CommDriverLoader.CommDriverException e) {
            // The program exits with status 1 when the comm driver check fails.
            JOptionPane.showMessageDialog(null, e.getMessages(), "javax.comm Installation Problem Detected", JOptionPane.ERROR_MESSAGE);
            System.exit(1);
        }

        new TiniInstallerGui("TINI Installer");
    }

    public void update(Observable source, Object value) {
        // The package's expected size becomes the bar's maximum for the compressed load;
        // TotalProgress values are not handled here.
        if (value instanceof CompressedBankLoader.ExpectedSizeProgress) {
            try {
                final int bankCount = ((CompressedBankLoader.ExpectedSizeProgress) value).getSize();
                SwingUtilities.invokeAndWait(
                        new Runnable() {
                            public void run() {
                                progressCard.setMessage(restoringMessage);
                                progressCard.setValue(0);
                                progressCard.setMaximum(bankCount);
                            }
                        }
                );
            }
            catch (Exception e) {
            }
        } else if (value instanceof BankLoader.BankProgress) {
            // Throwing here aborts the load, since the exception propagates out of BankLoader.load
            // through the notifying call.
            if (progressCard.isCancelRequested()) {
                throw new RuntimeException("Canceled at user request.");
            }
            final int bank = ((BankLoader.BankProgress) value).getBank();
            // The bank number is shown in hex, so bank 26 reads as "bank 0x1a"; the bar advances
            // by one per record whatever its bank.
            final String status = loadingStatus + " bank 0x" + Integer.toHexString(bank);
            try {
                // invokeAndWait blocks the loading thread until the card is updated, so update
                // must not be called on the event thread itself.
                SwingUtilities.invokeAndWait(
                        new Runnable() {
                            public void run() {
                                progressCard.setStatus(status);
                                progressCard.setValue(progressCard.getValue() + 1);
                            }
                        }
                );
            }
            catch (Exception e) {
            }
        }
    }
}
