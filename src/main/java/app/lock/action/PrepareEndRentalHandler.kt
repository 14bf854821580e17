package app.lock.action

import app.location.LockAction
import bike.donkey.lockkit.results.PrepareEndRentalSuccess

internal class PrepareEndRentalHandler(
    private val client: LockController,
    private val deviceName: String,
    private val callback: (Result<PrepareEndRentalSuccess>) -> Unit,
) : Function1<Result<PrepareEndRentalSuccess>, Unit> {

    override operator fun invoke(result: Result<PrepareEndRentalSuccess>) {
        // Same sequence as locking, tagged END_RENTAL. The event tracking and the logging both
        // come before completeAndNotify, so the callback runs last.
        client.trackEvent(
            result = result,
            action = LockAction.END_RENTAL,
            deviceName = deviceName,
        )
        client.logResult(
            result = result,
            action = "Preparing end rental",
            lockName = deviceName
        )
        client.completeAndNotify(
            result = result,
            onResult = callback,
        )
    }
}
