package app.api.result

import app.api.error.ApiError

/**
 * The outcome of one backend call: its body, or the error that RetrofitErrorMapper made of it.
 */
sealed class ApiResult<out T> {
    data class Success<T>(val data: T) : ApiResult<T>()

    data class Failure(val error: ApiError) : ApiResult<Nothing>()

    /** Runs block on success only; returns this result for chaining. */
    fun handleSuccess(block: (T) -> Unit): ApiResult<T> = also { if (it is Success) block(it.data) }

    /** Runs block on failure only; returns this result for chaining. */
    fun handleFailure(block: (ApiError) -> Unit): ApiResult<T> = also { if (it is Failure) block(it.error) }
}
