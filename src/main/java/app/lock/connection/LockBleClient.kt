package app.lock.connection

import app.location.LockState
import bike.donkey.lockkit.errors.LockError

/**
 * Client-facing abstraction over the lock connection.
 */
interface LockBleClient {

    /** The identifier of the lock: the name it advertises, as the key store knows it. */
    val macAddress: String

    /** The state of the lock. */
    val state: LockState

    /**
     * Register callbacks for connection events.
     *
     * @param onError  invoked with a [LockError]
     * @param onMessage invoked with a status message
     */
    fun setCallbacks(
        onError: (LockError) -> Unit,
        onMessage: (String) -> Unit
    ): LockBleClient

    /**
     * Unlock the connected lock.
     *
     * @param macAddress      the lock's key, sent before the command, or `null`
     * @param hardwareVersion the one-time command
     */
    fun connect(
        macAddress: String?,
        hardwareVersion: String,
        onResponse: ((Int, String?) -> Unit)?,
        onCommand: () -> Unit,
        onError: (() -> Unit)?,
        onTimeout: (Boolean) -> Unit
    )

    /**
     * Lock the connected lock; autoRetry sends the command to an armed lock too.
     * `onTimeout` is called with `(success, batteryPercentage)`.
     */
    fun connectWithAutoRetry(
        macAddress: String?,
        hardwareVersion: String,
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
