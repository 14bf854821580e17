package app.lock.action

import bike.donkey.lockkit.updates.ConnectionUpdate

internal class UnlockUpdateHandler(
    private val client: LockController,
    private val callback: (ConnectionUpdate) -> Unit,
    private val deviceName: String,
) : Function1<ConnectionUpdate, Unit> {

    override operator fun invoke(update: ConnectionUpdate) {
        // Every update is logged and forwarded, whatever its type. UNLOCK is tracked by the result
        // handler, once the unlock succeeded.
        client.createUpdateLogger(
            consumer = callback,
            operationDescription = "Unlocking",
        ).invoke(update)
    }
}
