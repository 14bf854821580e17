package app.callbacks

import bike.donkey.lockkit.updates.ConnectionUpdate

internal class SendCommandAction(
    private val context: LockServiceImpl,
    private val deviceName: String,
    private val onUpdate: (ConnectionUpdate) -> Unit
) : () -> Unit {
    /**
     * Marks the current command of this device as used before reporting SendingCommand.
     */
    override fun invoke() {
        context.eKeys.keyStore.markCommandUsed(deviceName)
        onUpdate(ConnectionUpdate.SendingCommand)
    }
}
