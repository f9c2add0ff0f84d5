package app.ids;

/**
 * Holds a single resource id constant.
 */
public final class LayoutIds {
  /**
   * Assigned once in the static initializer below, so it is not a compile-time constant.
   */
  public static final int layoutId;

  static {
    layoutId = 2130968922;
  }
}
