/*
 * Converts either a Retrofit response or a throwable into an ApiResult.Failure; both inputs may be
 * null, yet each method is annotated to return a non-null failure.
 */
package app.api.error;

import app.api.result.ApiResult;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import retrofit2.Response;

public interface ErrorMapper {
  @NotNull ApiResult.Failure mapResponse(@Nullable Response<?> response);
  @NotNull ApiResult.Failure mapThrowable(@Nullable Throwable throwable);
}
