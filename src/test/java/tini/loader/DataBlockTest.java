/*
 * Round-trips DataBlock records through write and read, and checks trimTrailing and read's
 * refusals of damaged input. Records are written with TestSupport.records and read back from an
 * in-memory stream.
 */
package tini.loader;

import static app.TestSupport.block;
import static app.TestSupport.records;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import app.ui.comm.Crc16;

import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

class DataBlockTest {

  @Test
  void aWrittenRecordReadsBackTheSame() throws IOException {
    DataBlock written = block(0x18, 0x1234, new byte[] { 1, 2, 3, 0 });
    InputStream in = new ByteArrayInputStream(records(written));

    DataBlock read = new DataBlock();
    // read returns the bytes it consumed: 4 data bytes plus 7 of framing. The trailing 0 of the
    // data is kept, and a clean end of stream gives -1.
    assertEquals(4 + 7, read.read(in));
    assertEquals(0x18, read.getPage());
    assertEquals(0x1234, read.getType());
    assertEquals(4, read.getSize());
    assertArrayEquals(new byte[] { 1, 2, 3, 0 }, Arrays.copyOf(read.getData(), 4));
    assertEquals(written.getChecksum(), read.getChecksum());
    assertEquals(-1, read.read(in));
  }

  @Test
  void trimTrailingDropsTheFillByteOfTheRecordsBank() {
    // Flash bank 1 drops its trailing 0xFF fill, and the checksum is recomputed over the 3 bytes
    // that are left.
    DataBlock flash = block(1, 0, new byte[] { 7, 8, 9, (byte) 0xFF, (byte) 0xFF });
    flash.trimTrailing();
    assertEquals(3, flash.getSize());
    assertEquals(Crc16.crc16(new byte[] { 7, 8, 9 }), flash.getChecksum());

    // RAM bank 0x18 drops only trailing zeros, so the 0xFF before them stays and the size is 3.
    DataBlock ram = block(0x18, 0, new byte[] { 7, 8, (byte) 0xFF, 0, 0 });
    ram.trimTrailing();
    assertEquals(3, ram.getSize());
  }

  @Test
  void readRefusesABadChecksumAndAShortRecord() throws IOException {
    byte[] bytes = records(block(2, 0x10, new byte[] { 1, 2, 3 }));

    byte[] corrupt = bytes.clone();
    // Flipping one bit inside the record makes the stored checksum disagree with the bytes.
    corrupt[5] ^= 1;
    IOException e = assertThrows(IOException.class,
        () -> new DataBlock().read(new ByteArrayInputStream(corrupt)));
    assertEquals("CRC error in input file.", e.getMessage());

    // Cutting the last three bytes ends the stream mid-record, which raises EOFException rather
    // than giving the -1 of a clean end.
    byte[] cut = Arrays.copyOf(bytes, bytes.length - 3);
    assertThrows(EOFException.class, () -> new DataBlock().read(new ByteArrayInputStream(cut)));
  }
}
