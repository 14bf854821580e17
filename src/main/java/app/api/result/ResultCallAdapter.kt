/*
 * Makes Retrofit service methods declared as Call<ApiResult<X>> report every outcome as a
 * successful response. The factory recognises that return type, the adapter wraps each raw call in
 * ResultCall, and ResultCall uses the ErrorMapper to turn HTTP error responses and thrown
 * exceptions into ApiResult.Failure. Only enqueue is served; the remaining Call methods forward to
 * the wrapped call.
 */
package app.api.result

import app.api.error.ErrorMapper
import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type
import okhttp3.Request
import okio.Timeout
import retrofit2.Call
import retrofit2.CallAdapter
import retrofit2.Callback
import retrofit2.Response
import retrofit2.Retrofit

/**
 * Turns each call of a service method returning ApiResult into a call that never fails: error
 * responses and thrown exceptions become ApiResult.Failure through the mapper.
 */
class ResultCallAdapter<T>(
    private val successType: Type,
    private val mapper: ErrorMapper
) : CallAdapter<T, Call<ApiResult<T>>> {

    override fun responseType(): Type = successType

    override fun adapt(call: Call<T>): Call<ApiResult<T>> = ResultCall(call, mapper)

    class ResultCallAdapterFactory(private val mapper: ErrorMapper) : CallAdapter.Factory() {
        override fun get(returnType: Type, annotations: Array<out Annotation>, retrofit: Retrofit): CallAdapter<*, *>? {
            // Returning null lets Retrofit ask the next factory, so methods that do not return
            // Call keep their usual adapter.
            if (getRawType(returnType) != Call::class.java) return null
            val resultType = getParameterUpperBound(0, returnType as ParameterizedType)
            if (getRawType(resultType) != ApiResult::class.java) return null
            // For Call<ApiResult<User>>, resultType is ApiResult<User> and the adapter's response
            // type becomes User, the type the converter parses.
            return ResultCallAdapter<Any>(getParameterUpperBound(0, resultType as ParameterizedType), mapper)
        }
    }

    private class ResultCall<T>(
        private val delegate: Call<T>,
        private val mapper: ErrorMapper
    ) : Call<ApiResult<T>> {

        override fun enqueue(callback: Callback<ApiResult<T>>) {
            delegate.enqueue(object : Callback<T> {
                override fun onResponse(call: Call<T>, response: Response<T>) {
                    @Suppress("UNCHECKED_CAST")
                    val result = if (response.isSuccessful) ApiResult.Success(response.body() as T)
                    else mapper.mapResponse(response)
                    // The outer callback always receives a successful Response, so callers branch
                    // on the ApiResult rather than on onFailure.
                    callback.onResponse(this@ResultCall, Response.success(result))
                }

                override fun onFailure(call: Call<T>, throwable: Throwable) {
                    // Network and conversion exceptions are likewise wrapped in a success
                    // response.
                    callback.onResponse(this@ResultCall, Response.success(mapper.mapThrowable(throwable)))
                }
            })
        }

        override fun execute(): Response<ApiResult<T>> = throw UnsupportedOperationException("Only asynchronous calls are served")

        /**
         * Cloning also clones the delegate, so the copy can be enqueued again with the same
         * mapper.
         */
        override fun clone(): Call<ApiResult<T>> = ResultCall(delegate.clone(), mapper)

        override fun isExecuted() = delegate.isExecuted

        override fun cancel() = delegate.cancel()

        override fun isCanceled() = delegate.isCanceled

        override fun request(): Request = delegate.request()

        override fun timeout(): Timeout = delegate.timeout()
    }
}
