package app.ui.comm;

/**
 * Defines a transform on an integer.
 */
public interface Transform {
  /** Transforms the given integer. */
  public int transform(int in);
}
