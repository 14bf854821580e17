package app.callbacks

import bike.donkey.lockkit.errors.LockError

/**
 * Reports a sudden disconnect of the lock: ConnectionError while Bluetooth is on, else BluetoothOff.
 */
class FailureCallback(
    val lockId: String?,
    val connection: LockServiceImpl,
    val callback: ResultCallback<Nothing>?
) : (String) -> Unit {
    override fun invoke(error: String) {
        // Cleared before the callback runs, so anything started from the callback sees no active
        // lock.
        connection.activeLock = null
        // With a null callback the active lock is still cleared and the error is dropped. Bluetooth
        // is checked here; when it is off, the error string is replaced by BluetoothOff.
        callback?.invoke(
            Result.failure(
                if (connection.device.isBluetoothEnabled()) LockError.ConnectionError(error) else LockError.BluetoothOff
            )
        )
    }
}
