package app.lock.action

import app.location.LockAction
import bike.donkey.lockkit.results.LockingSuccess

internal class LockResultHandler(
    private val client: LockController,
    private val deviceName: String,
    private val callback: (Result<LockingSuccess>) -> Unit,
) : Function1<Result<LockingSuccess>, Unit> {

    override operator fun invoke(result: Result<LockingSuccess>) {
        // The event tracking runs first and completeAndNotify runs last, so the caller's callback
        // fires only after the tracking and the logging.
        client.trackEvent(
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
