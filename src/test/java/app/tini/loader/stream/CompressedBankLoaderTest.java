/*
 * Checks that CompressedBankLoader refuses packages built for a different board, using package
 * files assembled by TestSupport, and checks BlockTable's storage of blocks. Before each test the
 * loader is built over a fresh connection to PORT, with null as its second argument and an empty
 * BlockTable; the connection is closed after each test.
 */
package app.tini.loader.stream;

import static app.TestSupport.PORT;
import static app.TestSupport.block;
import static app.TestSupport.packageBody;
import static app.TestSupport.packageFile;
import static app.TestSupport.records;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import app.tini.loader.TiniConnection;
import app.tini.loader.TiniDeviceException;
import tini.loader.BlockTable;
import tini.loader.TiniSerialLink;

import java.io.ByteArrayInputStream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class CompressedBankLoaderTest {

  private TiniConnection tini;
  private CompressedBankLoader loader;

  @BeforeEach
  void connect() throws Exception {
    tini = new TiniConnection(PORT, 115200);
    loader = new CompressedBankLoader(tini, null, new BlockTable(new byte[0][]));
  }

  @AfterEach
  void disconnect() throws Exception {
    tini.disconnect(false);
  }

  @Test
  void theBlockTableHoldsTheBankOfItsLastConstant() {
    BlockTable table = new BlockTable(new byte[0][]);
    // A table built from no blocks still stores a block under BANK_10 and returns the same four
    // bytes.
    table.setBlock(BlockTable.BANK_10, new byte[] { 1, 2, 3, 4 });
    assertArrayEquals(new byte[] { 1, 2, 3, 4 }, table.getBlock(BlockTable.BANK_10));
  }

  @Test
  void aPackageForAnotherRamSizeIsRefused() throws Exception {
    // The header says 512 KiB while the board has 1 MiB. An empty body with seed 0 is enough to
    // reach the refusal.
    byte[] pkg = packageFile(512, 0, packageBody(0, 0, new byte[0]));

    Exception e = assertThrows(TiniDeviceException.RamSizeException.class,
        () -> loader.load(new ByteArrayInputStream(pkg)));
    assertEquals("Incorrect RAM size on TINI.", e.getMessage());
  }

  @Test
  void aPackageForAnotherFirmwareIsRefused() throws Exception {
    // The real firmware version is read from bank 0's checksum, so the seed derived from it
    // matches. Only the header's version, flipped in its low bit, is wrong.
    int version = tini.checksum(0);
    byte[] body = packageBody(1, version ^ 1, records(block(0x1C, 0, new byte[] { 1 })));
    byte[] pkg = packageFile(1024, version + TiniSerialLink.RAM_1M, body);

    assertThrows(TiniDeviceException.FirmwareVersionException.class,
        () -> loader.load(new ByteArrayInputStream(pkg)));
  }
}
