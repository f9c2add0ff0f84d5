package app.ids;

/**
 * Holds a single resource id constant.
 */
public final class StringIds {
  /**
   * Assigned once in the static initializer below, so it is not a compile-time constant.
   */
  public static final int stringId;

  static {
    stringId = 2131887238;
  }
}
