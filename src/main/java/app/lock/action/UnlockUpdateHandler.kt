package app.lock.action

import app.location.LockAction
import bike.donkey.lockkit.detection.callbacks.Callbacks
import bike.donkey.lockkit.updates.ConnectionUpdate

internal class UnlockUpdateHandler(
    private val client: LockController,
    private val callback: (ConnectionUpdate) -> Unit,
    private val deviceName: String,
) : Function1<ConnectionUpdate, Unit> {

    override operator fun invoke(update: ConnectionUpdate) {
        // Every update is logged and forwarded, whatever its type.
        client.createUpdateLogger(
            consumer = callback,
            operationDescription = "Unlocking",
        ).invoke(update)

        when(update) {
            // Tracking is launched without waiting, so update handling is not delayed. The result
            // handler can also track UNLOCK for the same unlock.
            ConnectionUpdate.SendingCommand -> {
                LockScope.launch {
                    TrackEventJob(
                        client = client,
                        type = LockAction.UNLOCK,
                        deviceName = deviceName
                    ).run()
                }
            }

            else -> Callbacks.NO_OP
        }
    }
}
