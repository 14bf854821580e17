/*
 * Builds an ApiError with the shared error title, the socket-timeout message string and the fixed
 * code 408, taking no arguments.
 */
package app.api.error;

import app.lock.connection.LockBleExtensionsKt;

import bike.donkey.lockkit.R;

/**
 * Request timeout (HTTP 408 or socket timeout).
 */
public final class TimeoutError extends ApiError {
  public TimeoutError() {
    super(true, LockBleExtensionsKt.getStringOrEmpty(R.string.error), LockBleExtensionsKt.getStringOrEmpty(R.string.error_socket_timeout), 408);
  }
}
