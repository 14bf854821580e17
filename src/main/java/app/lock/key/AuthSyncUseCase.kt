/*
 * Keeps lock-service authentication fresh: refreshIfExpired calls authenticate only when the
 * stored timestamp is 30 days old or more, and authenticate saves the token first, clears it on a
 * LockException failure and records the time only on success.
 */
package app.lock.key

import app.lock.exception.LockException
import app.lock.key.storage.AuthStorage
import app.lock.key.storage.EKeyStore
import app.lock.request.LockRequest
import app.lock.result.LockResult
import app.lock.service.LockService
import device.emulator.time.Clock
import java.util.concurrent.TimeUnit

class AuthSyncUseCase(
    private val repository: AuthStorage,
    private val eKeys: EKeyStore,
    private val service: LockService,
    private val clock: Clock
) {
    suspend fun refreshIfExpired(): LockResult<Unit>? {
        // A null result means nothing was sent; for example, a timestamp 29 days old stays under
        // the 2,592,000,000 ms limit.
        return if (clock.now() - repository.authenticationTimestamp < AUTH_VALIDITY) {
            null
        } else {
            val authToken = repository.authenticationToken ?: ""
            authenticate(authToken)
        }
    }

    suspend fun authenticate(token: String): LockResult<Unit> {
        repository.authenticationToken = token
        val response = service.request(LockRequest(token))
        if (response is LockResult.Failure && response.exception is LockException) {
            repository.authenticationToken = null
        }

        return response.onSuccess { repository.authenticationTimestamp = clock.now() }
    }

    companion object {
        private val AUTH_VALIDITY = TimeUnit.DAYS.toMillis(30)
    }
}
