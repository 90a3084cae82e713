/*
 * Maps each byte through a bit shuffle keyed by the Scrambler's byte sequence, consuming one key
 * byte per data byte.
 */
package app.tini.loader.stream;

import app.ui.comm.Scrambler;

public class ByteDecoder
  extends Scrambler
{
  public ByteDecoder(int seed)
  {
    super(seed);
  }

  public int transform(int word)
  {
    word &= 255;
    int plain = word;
    int mixer = nextByte() & 0xFF;
    int bitsShifted = 0;
    // Each pass shifts mixer right and plain left within 8 bits, so the loop runs at most eight
    // times.
    while ((mixer != 0) || (plain != 0)) {
      word >>= 1;
      // set the top bit when the low key bit equals the top data bit
      if ((((mixer & 1 & ((plain & 0x80) >> 7)) << 2) > 3)
          || (((~mixer & 1 & ((~plain & 0x80) >> 7)) << 2) > 3)) {
        word |= 128;
      }

      plain <<= 1;
      plain &= 255;
      mixer >>= 1;
      bitsShifted++;
    }
    return (word >> (8 - bitsShifted)) | (((1 << (8 - bitsShifted)) - 1) << bitsShifted);
  }
}
