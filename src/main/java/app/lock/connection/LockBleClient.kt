package app.lock.connection

import app.location.LockState
import bike.donkey.lockkit.errors.LockError

/**
 * Client-facing abstraction over the lock connection.
 */
interface LockBleClient {

    /** The identifier of the lock: the name it advertises, as the key store knows it. */
    val deviceName: String

    /** The state of the lock. */
    val state: LockState

    /**
     * Register callbacks for connection events.
     *
     * @param onError  invoked with a [LockError]
     * @param onDisconnect invoked with a message when the connection is lost
     */
    fun setCallbacks(
        onError: (LockError) -> Unit,
        onDisconnect: (String) -> Unit
    ): LockBleClient

    /**
     * Unlock the connected lock.
     *
     * @param keyPass    the lock's key, sent before the command, or `null`
     * @param keyCommand the one-time command
     */
    fun unlock(
        keyPass: String?,
        keyCommand: String,
        onResponse: ((Int, String?) -> Unit)?,
        onCommand: () -> Unit,
        onError: (() -> Unit)?,
        onTimeout: (Boolean) -> Unit
    )

    /**
     * Lock the connected lock; autoRetry sends the command to an armed lock too.
     * `onTimeout` is called with `(success, batteryPercentage)`.
     */
    fun lock(
        keyPass: String?,
        keyCommand: String,
        autoRetry: Boolean,
        onResponse: ((Int, String?) -> Unit)?,
        onCommand: () -> Unit,
        onError: (() -> Unit)?,
        onTimeout: (success: Boolean, batteryPercentage: Int?) -> Unit
    )

    /**
     * Watch for `timeout` seconds whether the lock opens; `onResult` tells whether it did.
     */
    fun scheduleCheck(
        timeout: Long,
        onResult: (isOpen: Boolean) -> Unit
    )

    /** Close the active connection. */
    fun disconnect()
}
