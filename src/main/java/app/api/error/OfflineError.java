/*
 * Builds an ApiError with the shared error title, the offline message string and code 0; it takes
 * no arguments.
 */
package app.api.error;

import app.lock.connection.LockBleExtensionsKt;

import bike.donkey.lockkit.R;

/**
 * Device is offline (no network connectivity).
 */
public final class OfflineError extends ApiError {
  public OfflineError() {
    super(true, LockBleExtensionsKt.getStringOrEmpty(R.string.error), LockBleExtensionsKt.getStringOrEmpty(R.string.error_offline), 0);
  }
}
