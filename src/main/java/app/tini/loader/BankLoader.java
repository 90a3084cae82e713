/*
 * Reads DataBlock records from a stream and writes them to a TINI one at a time. Records whose
 * isValid is true are only verified: the device checksum for the page must equal the record's
 * type. Other records are sent as blocks, with each bank zapped once before its first block in a
 * load. An optional Observer gets a total at the start and one BankProgress per record.
 */
package app.tini.loader;

import tini.loader.DataBlock;
import tini.loader.TiniException;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Observer;

public class BankLoader
{
  protected TiniConnection tini;
  /**
   * One flag per bank 0..47, the range zapBank accepts; load clears it, so every load zaps each
   * bank it touches again.
   */
  protected boolean[] bankLoaded = new boolean[48];
  protected Observer observer;

  public BankLoader(TiniConnection tini)
  {
    this(tini, null);
  }

  public BankLoader(TiniConnection tini, Observer observer)
  {
    this.tini = tini;
    this.observer = observer;
  }

  public BankLoader(String port, int baud)
    throws IOException, TiniException
  {
    this(port, baud, null);
  }

  public BankLoader(String port, int baud, Observer observer)
    throws IOException, TiniException
  {
    this(new TiniConnection(port, baud), observer);
  }

  public synchronized void finish()
    throws IOException
  {
    finish(true);
  }

  public synchronized void finish(boolean reboot)
    throws IOException
  {
    // The connection may be shared with other loaders, so this ends it for them as well.
    this.tini.disconnect(reboot);
  }

  protected void processRecord(DataBlock record)
    throws IOException, TiniException
  {
    int blockPage = record.getPage();

    if (record.isValid()) {
      int expectedCRC = this.tini.checksum(blockPage);
      int actualCRC = record.getType();
      if (actualCRC != expectedCRC)
        throw new TiniDeviceException.FirmwareVersionException();

    }
    else
    {
      if (!(this.bankLoaded[blockPage])) {
        this.tini.zapBank(blockPage);
        this.bankLoaded[blockPage] = true;
      }
      this.tini.sendBlock(blockPage, record.getType(), record.getData(), 0, record.getSize());
    }
  }

  protected int readNext(DataBlock record, InputStream in)
    throws IOException
  {
    return record.read(in);
  }

  public void load(InputStream in)
    throws IOException, TiniException
  {
    if (this.observer != null) {
      // Observers always receive null as the Observable; the total is the stream's available()
      // count, not a guaranteed length.
      this.observer.update(null, new TotalProgress(in.available()));
    }
    for (int i = 0; i < this.bankLoaded.length; i++)
      this.bankLoaded[i] = false;

    // One DataBlock is reused for every record, so processRecord must finish with it before the
    // next readNext overwrites it.
    DataBlock record = new DataBlock();
    while (readNext(record, in) != -1) {
      if (this.observer != null) {
        this.observer.update(null, new BankProgress(record.getPage(), in.available()));
      }

      processRecord(record);
    }
  }

  public void loadFile(String filename)
    throws IOException, TiniException
  {
    InputStream in = new FileInputStream(filename);
    try {
      load(in);
    } finally {
      in.close();
    }
  }

  public static class TotalProgress
  {
    private int total;

    public TotalProgress(int total)
    {
      this.total = total;
    }

    public int getTotal()
    {
      return this.total;
    }
  }

  public static class BankProgress
  {
    private int bank;
    private int remaining;

    public BankProgress(int bank, int remaining)
    {
      this.bank = bank;
      this.remaining = remaining;
    }

    public int getRemaining()
    {
      return this.remaining;
    }

    public int getBank()
    {
      return this.bank;
    }
  }
}
