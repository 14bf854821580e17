/*
 * Verifies an SDK token through the lock controller's session and reports the outcome to the
 * callback once. The token refreshes the session key. Success is logged and reported as
 * InitSdkSuccess. Any failure is logged first and then sorted by error type: an UnauthorizedError
 * becomes a failed Result, and every other failure is still reported as success.
 */
package app.lock.action

import app.api.error.UnauthorizedError
import app.api.result.ApiResult
import app.lock.connection.getErrorMessage
import bike.donkey.lockkit.DonkeyConfig.LogLevel
import bike.donkey.lockkit.errors.UninitializedSdkError
import bike.donkey.lockkit.results.InitSdkSuccess

class InitSdkJob(
    private val client: LockController,
    private val token: String,
    private val callback: (Result<InitSdkSuccess>) -> Unit,
) {
    suspend fun run() {
        // With no session the callback is never invoked.
        client.session?.let { session ->
            with(session) { token.refreshKey() }.handleSuccess {
                client.config.logMessage(LogLevel.INFO, "SDK Token verified successfully")
                client.config.logMessage(LogLevel.INFO, "SDK initialized successfully")
                callback(Result.success(InitSdkSuccess()))
            }.handleFailure { error ->
                client.config.logMessage(LogLevel.ERROR, "SDK failed to initialize: ${error.getErrorMessage()}")
            }.also { result ->
                if (result is ApiResult.Failure && result.error is UnauthorizedError) {
                    client.config.logMessage(
                        LogLevel.ERROR,
                        "Invalid SDK Token. Please ensure that you provided a correct token. If it looks good, contact Example Mobility to have it renewed."
                    )
                    callback(Result.failure(UninitializedSdkError))
                }
                // A failure that is not an authorization error does not block initialization; only
                // the log message says verification will be re-attempted.
                if (result is ApiResult.Failure && result.error !is UnauthorizedError) {
                    client.config.logMessage(
                        LogLevel.INFO,
                        "Unable to verify SDK Token. The SDK will automatically re-attempt verification at a later time.",
                    )
                    callback(Result.success(InitSdkSuccess()))
                }
            }
        }
    }
}
