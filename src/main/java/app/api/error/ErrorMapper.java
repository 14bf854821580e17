package app.api.error;

import app.api.result.Result2;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import retrofit2.Response;

/**
 * Both mappings take nullable input, yet each is declared to return a non-null Failure.
 */
public interface ErrorMapper {
  @NotNull Result2.Failure mapResponse(@Nullable Response<?> response);
  @NotNull Result2.Failure mapThrowable(@Nullable Throwable throwable);
}
