/*
 * Builds a 429 ApiError with the shared error title; a null message becomes the empty string
 * rather than a localized default.
 */
package app.api.error;

import app.lock.connection.LockBleExtensionsKt;

import bike.donkey.lockkit.R;

import org.jetbrains.annotations.Nullable;

/**
 * Rate limit exceeded (HTTP 429).
 */
public final class RateLimitError extends ApiError {
  public RateLimitError(@Nullable String message) {
    super(true, LockBleExtensionsKt.getStringOrEmpty(R.string.error), message != null ? message : "", 429);
  }
}
