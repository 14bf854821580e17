/*
 * Builds a 401 ApiError with the shared error title; the message is passed through orDefault with
 * the invalid-SDK-token string as its default.
 */
package app.api.error;

import app.lock.connection.LockBleExtensionsKt;

import bike.donkey.lockkit.R;

import org.jetbrains.annotations.Nullable;

/**
 * Authentication/authorization failure (401).
 */
public final class UnauthorizedError extends ApiError {
  public UnauthorizedError(@Nullable String message) {
    super(true, LockBleExtensionsKt.getStringOrEmpty(R.string.error), LockBleExtensionsKt.orDefault(message, LockBleExtensionsKt.getStringOrEmpty(R.string.invalid_sdk_token_message)), 401);
  }

  /**
   * Delegates with a null message, so the invalid-SDK-token string is what orDefault receives as
   * the default.
   */
  public UnauthorizedError() {
    this(null);
  }
}
