package app.lock.control

import bike.donkey.lockkit.updates.ConnectionUpdate

/** Records the command for the address and reports that it is being sent. */
class SendCommandTask(
    private val manager: LockController2,
    private val bdAddress: String,
    private val callback: (ConnectionUpdate) -> Unit,
) : () -> Unit {
    override fun invoke() {
        // The command is recorded before SendingCommand is reported to the callback.
        manager.keyRepository.repository.recordCommand(bdAddress)
        callback.invoke(ConnectionUpdate.SendingCommand)
    }
}
