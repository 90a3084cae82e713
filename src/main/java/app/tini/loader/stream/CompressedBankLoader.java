/*
 * Loads a package whose body is scrambled and deflated, checking it against the connected TINI
 * first. load reads a RAM-size header in clear, chains ByteDecoder, DecodingInputStream and a raw
 * Inflater, validates a version header, then hands the inflated stream to BankLoader.load.
 * readNext patches records on the way: a page 6 record supplies offsets, and a page 24 record gets
 * the BlockTable's blocks copied in at those offsets.
 */
package app.tini.loader.stream;

import tini.loader.BlockTable;
import tini.loader.DataBlock;
import tini.loader.TiniException;
import app.tini.loader.BankLoader;
import app.tini.loader.TiniConnection;
import app.tini.loader.TiniDeviceException;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Observer;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

public class CompressedBankLoader
  extends BankLoader
{
  protected BlockTable bankSource;
  protected int expectedSize;
  protected int[] bankOffsets = new int[0];

  public CompressedBankLoader(TiniConnection tini, Observer observer, BlockTable bankSource)
  {
    super(tini, observer);
    this.bankSource = bankSource;
  }

  public CompressedBankLoader(String port, int baud, Observer observer, BlockTable bankSource)
    throws IOException, TiniException
  {
    super(port, baud, observer);
    this.bankSource = bankSource;
  }

  protected int readNext(DataBlock record, InputStream in)
    throws IOException
  {
    int bytesConsumed = super.readNext(record, in);

    if (bytesConsumed == -1) return -1;

    int page = record.getPage();
    switch (page)
    {
    case 6:
      // a record for page 6 is followed by a list of offsets
      int listSize = DataBlock.readShort(in);
      bytesConsumed += 2;
      if (listSize == -1) throw new EOFException();
      // Offsets persist across records, so a later page 24 record uses the most recent list;
      // before any page 6 record the list is empty and nothing is patched.
      this.bankOffsets = new int[listSize];

      for (int i = 0; i < listSize; i++) {
        int address = DataBlock.readShort(in);
        bytesConsumed += 2;
        if (address == -1) throw new EOFException();
        this.bankOffsets[i] = address;
      }
      break;

    case 24:
      // patch the configured blocks into the record at the listed offsets
      int base = record.getType();
      byte[] data = record.getData();
      int count = this.bankOffsets.length;
      for (int i = 0; i < count; i++) {
        int offset = this.bankOffsets[i];
        byte[] bankData = this.bankSource.getBlock(i);
        // Block i goes to offset i, taken relative to the record's type value; for example, offset
        // 0x120 with a type of 0x100 writes at data index 0x20.
        System.arraycopy(bankData, 0, data, offset - base, bankData.length);
      }

      record.computeChecksum();
    }

    return bytesConsumed;
  }

  public void load(InputStream in)
    throws IOException, TiniException
  {
    int expectedRamSize = DataBlock.readShort(in);
    // The header holds the RAM size in units of 1024 bytes, so 524288 bytes on the device must
    // match a header value of 512.
    int actualRamSize = this.tini.detectRamSize() >>> 10;
    if (expectedRamSize != actualRamSize) {
      throw new TiniDeviceException.RamSizeException();
    }

    // the rest of the stream is scrambled with a device-dependent seed and deflated
    int expectedVersion = this.tini.checksum(0);
    int seed = expectedVersion + this.tini.detectRamSize();
    ByteDecoder decoder = new ByteDecoder(seed);
    DecodingInputStream decodingStream = new DecodingInputStream(in, decoder);
    // Inflater(true) expects raw deflate data with no zlib header or checksum.
    Inflater inflater = new Inflater(true);
    InflaterInputStream stream = new InflaterInputStream(decodingStream, inflater);
    this.expectedSize = DataBlock.readShort(stream);

    if (this.observer != null) {
      this.observer.update(null, new ExpectedSizeProgress(this.expectedSize));
    }

    int actualVersion = DataBlock.readShort(stream);
    int resetVector = stream.read();
    int supervisorVector = DataBlock.readShort(stream);
    int initialUdpPort = 0;
    int checkNum = 0;
    // When the first three fields fail, the defaults of 0 keep initialUdpPort from matching 255,
    // so the check below still rejects the stream.
    if ((actualVersion != -1) && (resetVector == 0) && (supervisorVector == 0))
    {
      initialUdpPort = stream.read();
      checkNum = DataBlock.readShort(stream);
    }

    if ((actualVersion == -1) || (resetVector != 0) || (supervisorVector != 0) || (initialUdpPort != 255) || (checkNum != 16448) || (actualVersion != expectedVersion))
    {
      throw new TiniDeviceException.FirmwareVersionException();
    }

    if (this.observer != null) {
      this.observer.update(null, new BankProgress(0, 1));
    }

    super.load(stream);
  }

  public static class ExpectedSizeProgress
  {
    private int size;

    public ExpectedSizeProgress(int size)
    {
      this.size = size;
    }

    public int getSize()
    {
      return this.size;
    }
  }
}
