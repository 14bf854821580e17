/*
 * Builds a 503 ApiError with the shared error title and the error_parse string as its message,
 * taking no arguments.
 */
package app.api.error;

import app.lock.connection.LockBleExtensionsKt;

import bike.donkey.lockkit.R;

/**
 * Service unavailable (HTTP 503).
 */
public final class ServiceUnavailableError extends ApiError {
  public ServiceUnavailableError() {
    super(true, LockBleExtensionsKt.getStringOrEmpty(R.string.error), LockBleExtensionsKt.getStringOrEmpty(R.string.error_parse), 503);
  }
}
