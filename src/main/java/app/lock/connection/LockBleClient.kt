package app.lock.connection

import app.location.LockState
import bike.donkey.lockkit.errors.LockError

/**
 * Client-facing abstraction over the lock connection.
 */
interface LockBleClient {

    /** The MAC address of the lock. */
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
     * Connect to the given lock.
     *
     * @param macAddress the lock's MAC address, or `null`
     * @param keySet     the key set
     */
    fun connect(
        macAddress: String?,
        keySet: String,
        onDiscovered: ((Int, String) -> Unit)?,
        onLockData: () -> Unit,
        onConnected: (() -> Unit)?,
        onDisconnected: (Boolean) -> Unit
    )

    /**
     * Connect to the given lock, optionally retrying.
     * `onComplete` is called with `(success, attemptsMade)`.
     */
    fun connectWithAutoRetry(
        macAddress: String?,
        keySet: String,
        autoRetry: Boolean,
        onDiscovered: ((Int, String) -> Unit)?,
        onLockData: () -> Unit,
        onConnected: (() -> Unit)?,
        onComplete: (success: Boolean, attemptsMade: Int) -> Unit
    )

    /**
     * Schedule a connection-status check after `delayMillis` ms.
     */
    fun scheduleCheck(
        delayMillis: Long,
        onResult: (isActive: Boolean) -> Unit
    )

    /** Close the active connection. */
    fun disconnect()
}
