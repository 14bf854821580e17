package app.callbacks

import bike.donkey.lockkit.updates.ConnectionUpdate

internal class SendCommandAction(
    private val context: LockServiceImpl,
    private val deviceName: String,
    private val onUpdate: (ConnectionUpdate) -> Unit
) : () -> Unit {
    /**
     * Clears the stored entry for this device name before reporting SendingCommand.
     */
    override fun invoke() {
        context.eKeys.keyStore.remove(deviceName)
        onUpdate(ConnectionUpdate.SendingCommand)
    }
}
