/*
 * Turns failed Retrofit responses and thrown exceptions into ApiResult.Failure values that hold
 * typed error objects. mapResponse reads the error body once as a string, picks an error class by
 * HTTP status, and pulls a message, detail and code from the JSON body. mapThrowable sorts network
 * exceptions into timeout, offline or unexpected errors. Parsing goes through parseJson, so
 * malformed JSON yields null fields instead of throwing.
 */
package app.api.error

import app.api.result.ApiResult
import org.json.JSONObject
import retrofit2.Response
import java.net.SocketTimeoutException
import java.net.UnknownHostException

class RetrofitErrorMapper : ErrorMapper {

    override fun mapResponse(response: Response<*>?): ApiResult.Failure {
        // A null or successful response gives no error here, so the method falls back to
        // UnexpectedError below.
        val error = response?.takeIf { !it.isSuccessful }?.let { response ->
            val errorBody = response.errorBody()?.string()

            when (response.code()) {
                401 -> UnauthorizedError(errorBody?.extractMessage())
                404 -> NotFoundError(errorBody?.extractMessage())
                // The body's own code is used when present, otherwise the HTTP status. For
                // example, a 500 with a non-JSON body becomes ErrorWithCode(null, null, 500).
                422 -> ErrorWithCode(
                    errorBody?.extractMessage(),
                    errorBody?.parseJson(ErrorDetailExtractor),
                    errorBody?.parseJson(ErrorCodeExtractor) ?: response.code()
                )
                429 -> RateLimitError(errorBody?.extractMessage())
                426 -> UpgradeRequiredError()
                503 -> ServiceUnavailableError()
                else -> ErrorWithCode(
                    errorBody?.extractMessage(),
                    errorBody?.parseJson(ErrorDetailExtractor),
                    errorBody?.parseJson(ErrorCodeExtractor) ?: response.code()
                )
            }
        }

        return ApiResult.Failure(error ?: UnexpectedError())
    }

    override fun mapThrowable(throwable: Throwable?): ApiResult.Failure {
        val error = when (throwable) {
            is SocketTimeoutException -> TimeoutError()
            // UnknownHostException likely means no connection
            is UnknownHostException,
            is OfflineError -> OfflineError()
            else -> UnexpectedError()
        }

        return ApiResult.Failure(error)
    }

    fun String.extractMessage(): String? = parseJson { getString("message") }

    /**
     * Any exception from building the JSONObject or from the extractor, such as a missing
     * "message" key that makes getString throw, is printed and turned into null.
     */
    fun <T> String.parseJson(extract: JSONObject.() -> T) = try {
        extract(JSONObject(this))
    } catch (throwable: Exception) {
        throwable.printStackTrace()
        null
    }
}
