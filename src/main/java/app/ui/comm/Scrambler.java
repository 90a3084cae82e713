package app.ui.comm;

/**
 * Base for integer transforms driven by a linear congruential sequence.
 * The seed is a 32-bit value specified within the constructor.
 * <P/>
 * This class is not thread-safe since it has state as an instance member.
 */
public abstract class Scrambler implements Transform {
  /** State: 32-bits */
  private int val;

  /** Constant multiplier */
  private int mult = 2395;

  /** Constant added value. */
  private int add = -1938834271;

  /** Constructor with a seed */
  public Scrambler(int seed) {
    // The constants are adjusted here, so every instance starts from the same multiplier and
    // increment.
    mult *= 695;
    add ^= 0xb0014eef;
    val = 0;
    val ^= seed;
  }

  /** Returns the next transformed integer. */
  protected int nextByte() {
    // Multiply and add wrap at 32 bits, and only the top 8 bits are returned, a value from 0 to
    // 255.
    val *= mult;
    val += add;
    return val>>>24;
  }

  /** Implementation of transform interface, to be implemented by overriding class */
  abstract public int transform(int in);

} //-- Scrambler
