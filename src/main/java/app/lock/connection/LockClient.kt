/*
 * Defines what a lock connection offers its callers: listeners for errors and messages, string
 * commands with callbacks for error, success, timeout and result, timeout scheduling,
 * disconnection, and the current state and identifier.
 */
package app.lock.connection

import app.location.LockState
import bike.donkey.lockkit.errors.LockError

interface LockClient {
    /**
     * Returns a LockClient, so the listeners can be attached in a chain.
     */
    fun withListeners(onError: (LockError) -> Unit, onMessage: (String) -> Unit): LockClient

    fun sendCommandWithRetry(key: String?, command: String, retry: Boolean, onError: ((errorId: Int, errorMsg: String) -> Unit)?, onSuccess: () -> Unit, onTimeout: (() -> Unit)?, onResult: (retry: Boolean, resendCount: Int) -> Unit)
    fun sendCommand(key: String?, command: String, onError: ((errorId: Int, errorMsg: String) -> Unit)?, onSuccess: () -> Unit, onTimeout: (() -> Unit)?, onResult: (retry: Boolean) -> Unit)
    fun scheduleTimeout(timeout: Long, onTimeout: (resendable: Boolean) -> Unit)
    fun disconnect()

    val status: LockState
    val identifier: String
}
