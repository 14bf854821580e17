package app.lock.action

import app.location.LockAction
import bike.donkey.lockkit.results.LockingSuccess

internal class LockResultHandler(
    private val client: LockController,
    private val deviceName: String,
    private val callback: (Result<LockingSuccess>) -> Unit,
) : Function1<Result<LockingSuccess>, Unit> {

    override operator fun invoke(result: Result<LockingSuccess>) {
        // The session refresh runs first and completeAndNotify runs last, so the caller's callback
        // fires only after the refresh and the logging.
        client.refreshSession(
            result = result,
            action = LockAction.LOCK,
            deviceName = deviceName,
        )
        client.logResult(
            result = result,
            action = "Locking",
            lockName = deviceName
        )
        client.completeAndNotify(
            result = result,
            onResult = callback,
        )
    }
}
