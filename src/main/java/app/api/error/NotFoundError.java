/*
 * Builds a 404 ApiError whose title is the shared error string and whose message is the given one,
 * passed through orDefault with the not-available string as default.
 */
package app.api.error;

import app.lock.connection.LockBleExtensionsKt;

import bike.donkey.lockkit.R;

import org.jetbrains.annotations.Nullable;

/**
 * Resource not found (404).
 */
public final class NotFoundError extends ApiError {
  public NotFoundError(@Nullable String message) {
    super(true, LockBleExtensionsKt.getStringOrEmpty(R.string.error), LockBleExtensionsKt.orDefault(message, LockBleExtensionsKt.getStringOrEmpty(R.string.not_available)), 404);
  }
}
