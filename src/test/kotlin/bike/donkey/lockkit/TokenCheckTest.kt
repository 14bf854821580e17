/*
 * Checks the SDK token against the backend at start, and how RetrofitErrorMapper turns backend
 * answers and network failures into error types. A token the backend rejects fails the start and
 * is not kept. A start succeeds even when the backend is stopped. The mapper test builds Retrofit
 * error responses by hand and maps each status code and exception.
 */
package bike.donkey.lockkit

import app.api.error.ErrorWithCode
import app.api.error.NotFoundError
import app.api.error.OfflineError
import app.api.error.RateLimitError
import app.api.error.RetrofitErrorMapper
import app.api.error.ServiceUnavailableError
import app.api.error.TimeoutError
import app.api.error.UnauthorizedError
import app.api.error.UnexpectedError
import app.api.error.UpgradeRequiredError
import bike.donkey.lockkit.errors.UninitializedSdkError
import bike.donkey.lockkit.results.InitSdkSuccess
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.ResponseBody.Companion.toResponseBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import retrofit2.Response
import java.net.SocketTimeoutException
import java.net.UnknownHostException

/** The SDK token against the backend, and how the backend's answers are read. */
class TokenCheckTest : LockKitTestBase() {

    @Test
    fun `a rejected token fails the start and is not kept`() {
        assertEquals(UninitializedSdkError, initialized("revoked-token").exceptionOrNull())
        // After the rejected start, TOKEN is checked afresh, so both tokens appear in
        // checkedTokens in order.
        assertTrue(initialized().isSuccess)
        assertEquals(listOf("revoked-token", TOKEN), backend.checkedTokens)
    }

    @Test
    fun `a stored token starts at once, an unreachable backend still starts`() {
        // With the server stopped no check can reach it, yet the start still succeeds.
        backend.stop()
        assertTrue(initialized().getOrThrow() is InitSdkSuccess)
        backend.start()
        // A later start with a different token also succeeds, and the backend records no check for
        // it.
        assertTrue(initialized("another-token").isSuccess)
        assertEquals(emptyList<String>(), backend.checkedTokens)
    }

    @Test
    fun `error answers and failures map to their errors`() {
        val mapper = RetrofitErrorMapper()
        // answer wraps a JSON body in an error Response with the given status and returns the
        // error the mapper gives for it.
        fun answer(code: Int, body: String = "{}") =
            mapper.mapResponse(Response.error<Unit>(code, body.toResponseBody("application/json".toMediaType()))).error
        // A 401 keeps the message from the body, and a 422 with a code gives ErrorWithCode
        // carrying its message.
        val unauthorized = answer(401, """{"message": "Token revoked"}""")
        assertTrue(unauthorized is UnauthorizedError && unauthorized.message == "Token revoked")
        assertTrue(answer(404) is NotFoundError)
        val unprocessable = answer(422, """{"message": "Invalid", "code": 4221}""")
        assertTrue(unprocessable is ErrorWithCode && unprocessable.message == "Invalid")
        assertTrue(answer(426) is UpgradeRequiredError)
        assertTrue(answer(429) is RateLimitError)
        assertTrue(answer(503) is ServiceUnavailableError)
        // A 500 has no error type of its own here and comes out as ErrorWithCode.
        assertTrue(answer(500) is ErrorWithCode)
        // A socket timeout maps to TimeoutError, an unknown host to OfflineError, and any other
        // exception to UnexpectedError.
        assertTrue(mapper.mapThrowable(SocketTimeoutException()).error is TimeoutError)
        assertTrue(mapper.mapThrowable(UnknownHostException()).error is OfflineError)
        assertTrue(mapper.mapThrowable(IllegalStateException()).error is UnexpectedError)
    }
}
