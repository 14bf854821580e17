package app.api.error;

import org.jetbrains.annotations.Nullable;

/**
 * Rate limit exceeded (HTTP 429).
 */
public final class RateLimitError extends ApiError {
  public RateLimitError(@Nullable String message) {
    // A null message becomes an empty string; no resource fallback is used here.
    super(false, null, message != null ? message : "", 429, 3);
  }
}
