/*
 * When a command is sent, this marks the device's current command as used in the key store and
 * then reports SendingCommand.
 */
package app.callbacks

import bike.donkey.lockkit.updates.ConnectionUpdate

class SendCommandCallback(
    private val session: LockServiceImpl,
    private val deviceName: String,
    private val onUpdate: UpdateCallback
) : EmptyResultCallback {
    override fun invoke() {
        session.eKeys.keyStore.markCommandUsed(deviceName)
        onUpdate(ConnectionUpdate.SendingCommand)
    }
}
