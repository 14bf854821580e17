package app.api.result

import app.api.error.ApiError

/**
 * The outcome of one backend call: its body, or the error that RetrofitErrorMapper made of it.
 */
sealed class Result2<out T> {
    data class Success<T>(val data: T) : Result2<T>()

    data class Failure(val error: ApiError) : Result2<Nothing>()

    /** Runs block on success only; returns this result for chaining. */
    fun handleSuccess(block: (T) -> Unit): Result2<T> = also { if (it is Success) block(it.data) }

    /** Runs block on failure only; returns this result for chaining. */
    fun handleFailure(block: (ApiError) -> Unit): Result2<T> = also { if (it is Failure) block(it.error) }
}
