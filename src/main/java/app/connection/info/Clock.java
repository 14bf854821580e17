/*
 * Abstracts reading the current time as a count of milliseconds.
 */
package app.connection.info;

public interface Clock {
  long getTimeMillis();
}
