/*
 * Re-authenticates a stored session once its timestamp is thirty days old. refreshIfExpired
 * returns null while the session is fresh; otherwise refreshKey sends the stored id to the SDK
 * API. An unauthorized failure clears the id, and a success records a new timestamp.
 */
package key.refresh

import app.api.request.SdkAuthenticationRequest
import app.api.error.UnauthorizedError
import app.api.result.ApiResult
import app.api.service.SdkApi
import app.keystore.KeyStore
import app.keystore.LockSession
import app.util.Sentinel

internal class KeyExpiryChecker(
    internal val repository: LockSession,
    internal val eKeys: KeyStore,
    internal val service: SdkApi,
    private val clock: Sentinel
) {
    suspend fun refreshIfExpired(): ApiResult<Unit>? {
        return when {
            // A timestamp more than thirty days old, such as one never set beyond zero, falls
            // through to a refresh.
            System.currentTimeMillis() - repository.timestamp < KEY_TTL -> {
                null
            }
            else -> {
                val sessionId = repository.sessionId.orEmpty()
                return sessionId.refreshKey()
            }
        }
    }

    suspend fun String.refreshKey(): ApiResult<Unit> {
        // The receiver string is written back as the session id before the request, whatever the
        // outcome.
        repository.sessionId = this

        val result = service.authenticate(SdkAuthenticationRequest(this))

        if (result is ApiResult.Failure && result.error is UnauthorizedError) {
            repository.sessionId = null
        }

        return result.handleSuccess {
            // Only a successful call resets the timestamp, so a failed refresh is attempted again
            // on the next check.
            repository.timestamp = System.currentTimeMillis()
        }
    }

    private companion object {
        /** Thirty days in milliseconds. */
        const val KEY_TTL = 2_592_000_000L
    }
}
