/*
 * Builds an ApiError with the shared error title, the unknown-error message and code -1, taking no
 * arguments.
 */
package app.api.error;

import app.lock.connection.LockBleExtensionsKt;

import bike.donkey.lockkit.R;

/**
 * Unexpected error.
 */
public final class UnexpectedError extends ApiError {
  public UnexpectedError() {
    super(true, LockBleExtensionsKt.getStringOrEmpty(R.string.error), LockBleExtensionsKt.getStringOrEmpty(R.string.error_unknown), -1);
  }
}
