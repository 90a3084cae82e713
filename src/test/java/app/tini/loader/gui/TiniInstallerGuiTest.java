/*
 * Walks the installer wizard: a firmware record file is set on the firmware card, a package file
 * is named by the FILENAME_PROPERTY property, and network settings are typed into the network
 * page. The board's banks are then read back over PORT to confirm the firmware, the package
 * records and the patched network bytes. A failed firmware load must leave the port free, and the
 * summary rows list only values that are set. Dialog messages arrive through DIALOGS, which is
 * cleared before each test.
 */
package app.tini.loader.gui;

import static app.TestSupport.DIALOGS;
import static app.TestSupport.PORT;
import static app.TestSupport.await;
import static app.TestSupport.block;
import static app.TestSupport.click;
import static app.TestSupport.field;
import static app.TestSupport.file;
import static app.TestSupport.find;
import static app.TestSupport.flashCrc;
import static app.TestSupport.packageBody;
import static app.TestSupport.packageFile;
import static app.TestSupport.random;
import static app.TestSupport.records;
import static app.TestSupport.verify;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import app.restore.RestoreFrame;
import app.tini.loader.TiniConnection;
import app.ui.comm.Crc16;
import tini.loader.DataBlock;
import tini.loader.TiniSerialLink;

import java.io.ByteArrayOutputStream;

import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class TiniInstallerGuiTest {

  private TiniInstallerGui gui;

  @BeforeEach
  void clearDialogs() {
    DIALOGS.clear();
  }

  @AfterEach
  void close() throws Exception {
    System.clearProperty(RestoreFrame.FILENAME_PROPERTY);
    SwingUtilities.invokeAndWait(gui::dispose);
  }

  /**
   * Static mode is chosen before typing, because the typed settings count only in static mode.
   */
  private void enterStaticNetwork() throws Exception {
    click(gui, "Use Static IP");
    field(gui, "IP Address:").setText("192.168.1.50");
    field(gui, "Subnet Mask:").setText("255.255.255.0");
  }

  @Test
  void installsFirmwareAndAPackageWithTheNetworkSettings() throws Exception {
    // The firmware version is the CRC of flash bank 0 after this record is written, which is the
    // value checksum(0) returns later. The package header must carry that version to be accepted.
    DataBlock firmware = block(0, 0, random(1000, 11));
    int version = flashCrc(firmware);

    byte[] flash = random(64, 12);
    byte[] ram = random(200, 13);
    // Package records: a 64-byte bank-6 flash record, then a count of 10 followed by offsets
    // 0x2000, 0x2006 and so on up to 0x2036, then a zeroed 64-byte bank-24 record at 0x2000 that
    // those offsets point into, then a RAM record for bank 0x19.
    ByteArrayOutputStream records = new ByteArrayOutputStream();
    block(6, 0x10, flash).write(records);
    DataBlock.writeShort(records, 10);
    for (int i = 0; i < 10; i++) {
      DataBlock.writeShort(records, 0x2000 + 6 * i);
    }
    block(24, 0x2000, new byte[64]).write(records);
    block(0x19, 0, ram).write(records);
    // The seed is the version plus RAM_1M, and 1024 KiB matches the board's default RAM. The
    // body's record count is 3, because the offset table between the first two records is not a
    // record.
    byte[] pkg = packageFile(1024, version + TiniSerialLink.RAM_1M,
        packageBody(3, version, records.toByteArray()));
    System.setProperty(RestoreFrame.FILENAME_PROPERTY, file(pkg));

    gui = new TiniInstallerGui("TINI Installer");
    // After the first Next the firmware file is set directly on its card, and three more Nexts
    // reach the page whose fields enterStaticNetwork fills.
    click(gui, "Next >");
    gui.firmwareCard.setFileName(file(records(firmware)));
    for (int i = 0; i < 3; i++) {
      click(gui, "Next >");
    }
    enterStaticNetwork();
    field(gui, "Default Gateway:").setText("192.168.1.1");
    field(gui, "Primary DNS:").setText("10.0.0.53");
    // A hex port is accepted: 0x1F90 is 8080 and lands as bytes 00 00 1F 90.
    field(gui, "HTTP Proxy Port:").setText("0x1F90");
    click(gui, "Finish");
    await(() -> DIALOGS.contains("TINI Package File successfully installed.")
        && find(gui, JLabel.class, l -> TiniInstallerGui.WINDOW_TITLE.equals(l.getText())).isShowing());

    // the ten network blocks, in BlockTable order, at the offsets of the page 6 record
    byte[][] network = { { 10, 0, 0, 53 }, new byte[4], new byte[4], new byte[4], new byte[4],
        new byte[4], { 0, 0, 0x1F, (byte) 0x90 }, { (byte) 192, (byte) 168, 1, 50 },
        { -1, -1, -1, 0 }, { (byte) 192, (byte) 168, 1, 1 } };
    byte[] patched = new byte[64];
    for (int i = 0; i < 10; i++) {
      System.arraycopy(network[i], 0, patched, 6 * i, 4);
    }
    // Bank 0 is judged by its whole-bank checksum, and the other three targets by the CRC of just
    // their ranges.
    TiniConnection tini = new TiniConnection(PORT, 115200);
    try {
      assertEquals(version, tini.checksum(0));
      assertEquals(Crc16.crc16(flash), tini.computeCrc(6, 0x10, flash.length));
      assertEquals(Crc16.crc16(patched), tini.computeCrc(24, 0x2000, patched.length));
      assertEquals(Crc16.crc16(ram), tini.computeCrc(0x19, 0, ram.length));
    } finally {
      tini.disconnect(false);
    }
  }

  @Test
  void aFailedFirmwareLoadFreesThePort() throws Exception {
    // The package file is a single byte. The firmware's verify record is off by one, so the
    // firmware load fails first with the version message.
    DataBlock firmware = block(0, 0, random(100, 14));
    System.setProperty(RestoreFrame.FILENAME_PROPERTY, file(new byte[1]));

    gui = new TiniInstallerGui("TINI Installer");
    click(gui, "Next >");
    gui.firmwareCard.setFileName(file(records(firmware, verify(0, flashCrc(firmware) ^ 1))));
    for (int i = 0; i < 3; i++) {
      click(gui, "Next >");
    }
    enterStaticNetwork();
    click(gui, "Finish");
    // After the failure the wizard returns to the network page.
    await(() -> DIALOGS.contains("Incorrect firmware version on TINI.") && gui.networkCard.isShowing());

    // This connection opens only if the failed install released the port, since CommPortIdentifier
    // refuses a second owner.
    new TiniConnection(PORT, 115200).disconnect(false);
  }

  @Test
  void parameterRowsShowOnlyWhatIsSet() throws Exception {
    // With no firmware file given, the first row reports it as already installed, and the static
    // IP and mask rows come last.
    gui = new TiniInstallerGui("TINI Installer");
    enterStaticNetwork();

    Object[][] rows = gui.getParameterRows();
    assertArrayEquals(new Object[] { "TINI Firmware", "Already installed" }, rows[0]);
    assertArrayEquals(new Object[] { "IP Address", "192.168.1.50" }, rows[rows.length - 2]);
    assertArrayEquals(new Object[] { "Subnet Mask", "255.255.255.0" }, rows[rows.length - 1]);
  }
}
