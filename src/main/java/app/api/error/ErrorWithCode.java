/*
 * Builds an ApiError with the shared error title, the caller's code as given, and the caller's
 * message passed through orDefault with the unknown-error string as its default.
 */
package app.api.error;

import app.lock.connection.LockBleExtensionsKt;

import bike.donkey.lockkit.R;

import org.jetbrains.annotations.Nullable;

/**
 * Generic error with custom message.
 */
public final class ErrorWithCode extends ApiError {
  public ErrorWithCode(@Nullable String message, @Nullable String cause, int code) {
    super(true, LockBleExtensionsKt.getStringOrEmpty(R.string.error), LockBleExtensionsKt.orDefault(message, LockBleExtensionsKt.getStringOrEmpty(R.string.error_unknown)), code);
  }
}
