/*
 * Exercises TiniConnection's commands against the board behind PORT: the version handshake, RAM
 * detection, fills, block sends, zaps and range CRCs. A connection is opened before each test and
 * closed after it. The tini.ram property is cleared each time, because it makes the board ignore
 * writes to banks 0x20 and up and would otherwise leak into later tests.
 */
package app.tini.loader;

import static app.TestSupport.PORT;
import static app.TestSupport.flashCrc;
import static app.TestSupport.random;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import app.ui.comm.Crc16;
import tini.loader.TiniException;
import tini.loader.TiniSerialLink;

import java.util.Arrays;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class TiniConnectionTest {

  private TiniConnection tini;

  @BeforeEach
  void connect() throws Exception {
    tini = new TiniConnection(PORT, 115200);
  }

  @AfterEach
  void disconnect() throws Exception {
    System.clearProperty("tini.ram");
    tini.disconnect(false);
  }

  @Test
  void connectingReadsTheLoadersVersion() throws Exception {
    assertEquals(TiniSerialLink.SUPPORTED_VERSIONS[0], tini.getStatus());
  }

  @Test
  void aRejectedVersionDropsTheLinkAndFreesThePort() throws Exception {
    String supported = TiniSerialLink.SUPPORTED_VERSIONS[0];
    // SUPPORTED_VERSIONS is a shared static array, so it is patched in place and restored in
    // finally; otherwise every later test would find the board's banner unsupported.
    TiniSerialLink.SUPPORTED_VERSIONS[0] = "TINI loader 01-01-01 00:00";
    try {
      // Re-running initialize meets a banner the list lacks, so the link is dropped and getStatus
      // has nothing to report.
      assertThrows(TiniException.UnsupportedVersionException.class, tini::initialize);
      assertThrows(IllegalStateException.class, tini::getStatus);
      tini.disconnect(false);
      // The new connection fails with the version error, not a port-in-use one, which shows the
      // port was released.
      assertThrows(TiniException.UnsupportedVersionException.class, () -> new TiniConnection(PORT, 115200));
    } finally {
      TiniSerialLink.SUPPORTED_VERSIONS[0] = supported;
    }
    // The same object must reconnect once the list is restored.
    tini.connect();
    assertEquals(supported, tini.getStatus());
  }

  @Test
  void detectsTheRamSize() throws Exception {
    // The board ignores writes to banks 0x20 and up only while tini.ram is 512, and detectRamSize
    // reports the smaller size once the property is set.
    assertEquals(TiniSerialLink.RAM_1M, tini.detectRamSize());
    System.setProperty("tini.ram", "512");
    assertEquals(TiniSerialLink.RAM_512K, tini.detectRamSize());
  }

  @Test
  void aFilledRangeHasTheCrcOfItsBytes() throws Exception {
    // Fills 0x80 bytes of 0x5A from 0x100 in bank 0x1A, judged against the CRC of an array holding
    // the same bytes.
    tini.fillBank(0x1A, 0x5A, 0x100, 0x80);
    byte[] filled = new byte[0x80];
    Arrays.fill(filled, (byte) 0x5A);
    assertEquals(Crc16.crc16(filled), tini.computeCrc(0x1A, 0x100, 0x80));
  }

  @Test
  void sendBlockWithRetryWritesTheBlock() throws Exception {
    byte[] data = random(300, 1);
    // Writes 300 bytes at 0x40 in RAM bank 0x1B, then compares the CRC of just that range.
    tini.sendBlockWithRetry(0x1B, 0x40, data, 0, data.length);
    assertEquals(Crc16.crc16(data), tini.computeCrc(0x1B, 0x40, data.length));
  }

  @Test
  void zapBankErasesAFlashBank() throws Exception {
    byte[] data = random(100, 2);
    tini.sendBlockWithRetry(3, 0x10, data, 0, data.length);
    // flashCrc() with no records is the CRC of a bank that is all 0xFF, the erased state.
    tini.zapBank(3);
    assertEquals(flashCrc(), tini.checksum(3));
  }

  @Test
  void aBlockPastTheBanksEndIsRefused() throws Exception {
    byte[] data = random(32, 3);
    // 0xFFF0 plus 32 bytes runs 16 bytes past the end of the 64 KiB bank, and the board answers
    // the overflow with an error. The status check after it shows the link still answers.
    assertThrows(TiniDeviceException.BinarySendException.class,
        () -> tini.sendBlock(0x1B, 0xFFF0, data, 0, data.length));
    assertEquals(TiniSerialLink.SUPPORTED_VERSIONS[0], tini.getStatus());
  }
}
