/*
 * Holds a mutable timestamp that starts at -1 until a value is assigned.
 */
package app.util;

public final class TimestampHolder {
  public long timestamp;

  public TimestampHolder() {
    timestamp = -1L;
  }
}
