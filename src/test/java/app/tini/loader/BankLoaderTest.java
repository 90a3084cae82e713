/*
 * Feeds record streams straight to BankLoader over a TiniConnection to PORT, then judges the flash
 * bank by its whole-bank CRC. Each test opens its own connection and releases it afterwards, so
 * the next test can take the port.
 */
package app.tini.loader;

import static app.TestSupport.PORT;
import static app.TestSupport.block;
import static app.TestSupport.flashCrc;
import static app.TestSupport.random;
import static app.TestSupport.records;
import static app.TestSupport.verify;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import tini.loader.DataBlock;

import java.io.ByteArrayInputStream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class BankLoaderTest {

  private TiniConnection tini;

  @BeforeEach
  void connect() throws Exception {
    tini = new TiniConnection(PORT, 115200);
  }

  @AfterEach
  void disconnect() throws Exception {
    tini.disconnect(false);
  }

  @Test
  void aBankWithSeveralRecordsIsZappedOncePerLoad() throws Exception {
    // Two records share bank 4. Zapping before each record would erase the first, and the CRC
    // would then match flashCrc(second) only.
    DataBlock first = block(4, 0, random(200, 4));
    DataBlock second = block(4, 0x100, random(50, 5));

    new BankLoader(tini).load(new ByteArrayInputStream(records(first, second)));

    assertEquals(flashCrc(first, second), tini.checksum(4));
  }

  @Test
  void aVerifyRecordThatIsNotTheBanksCrcIsRefused() throws Exception {
    DataBlock data = block(2, 0x10, random(64, 6));
    // Flipping the low bit puts the verify record's CRC off by one from what the bank will hold,
    // so the load is refused as a firmware-version error.
    byte[] file = records(data, verify(2, flashCrc(data) ^ 1));
    assertThrows(TiniDeviceException.FirmwareVersionException.class,
        () -> new BankLoader(tini).load(new ByteArrayInputStream(file)));
  }
}
