/*
 * Keeps eleven byte-array slots and copies arrays both when they are stored and when they are
 * fetched. Neither the caller's arrays nor the table's contents can therefore be changed through a
 * shared reference. Slots start as empty arrays, and indexes passed to getBlock or setBlock must
 * lie in 0..10.
 */
package tini.loader;

/**
 * TINI block table.
 */
public class BlockTable {


  /**
   * Stored blocks.
   */

  private byte[][] blocks = new byte[11][0];


  /**
   * Initializes the table with copies of the specified blocks.
   */
  public BlockTable(byte blks[][]) {
    // Input arrays past the eleventh are ignored; slots not supplied keep their empty arrays.
    int n = Math.min(blocks.length, blks.length);

    // make hard copies of the blocks as we load them
    for ( int i = 0; i < n; i++ ) {
      int len = blks[i].length;
      blocks[i] = new byte[len];
      System.arraycopy(blks[i], 0, blocks[i], 0, len);
    }
  }


  /**
   * Returns a copy of the specified block.
   */
  public byte[] getBlock(int num) {
    byte[] blk = new byte[blocks[num].length];
    System.arraycopy(blocks[num], 0, blk, 0, blk.length);
    return blk;
  }


  /**
   * Returns the size for the specified block; always 4.
   */
  public static int bankSize(int i) {
    // Every index, in or out of range, falls to the default branch.
    switch (i) {
      default:
        return 4;
    }
  }


  /**
   * Sets the specified block to a copy of the specified block.
   *
   * @param num  The block number to set.
   * @param blk  New block.
   */
  public void setBlock(int num, byte[] blk) {
    int len = blk.length;
    blocks[num] = new byte[len];
    // The new array replaces the old one, so a block of a different length is accepted as is.
    System.arraycopy(blk, 0, blocks[num], 0, len);
  }


  /**
   * Block 0
   */
  public static final int BANK_0 = 0;

  /**
   * Block 1
   */
  public static final int BANK_1 = 1;

  /**
   * Block 2
   */
  public static final int BANK_2 = 2;

  /**
   * Block 3
   */
  public static final int BANK_3 = 3;

  /**
   * Block 4
   */
  public static final int BANK_4 = 4;

  /**
   * Block 5
   */
  public static final int BANK_5 = 5;

  /**
   * Block 6
   */
  public static final int BANK_6 = 6;

  /**
   * Block 7
   */
  public static final int BANK_7 = 7;

  /**
   * Block 8
   */
  public static final int BANK_8 = 8;

  /**
   * Block 9
   */
  public static final int BANK_9 = 9;

  /**
   * Block 10
   */
  public static final int BANK_10 = 10;
}
