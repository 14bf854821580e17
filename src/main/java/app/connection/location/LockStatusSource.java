package app.connection.location;

import app.location.LocationResult;

import kotlin.coroutines.Continuation;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface LockStatusSource {
  /**
   * isRetry flags a repeated attempt; the LocationResult is delivered through the continuation.
   */
  @Nullable Object fetchStatus(boolean isRetry, @NotNull Continuation<? super LocationResult> continuation);
}
