/*
 * Turns a lock error into a failed result, passed through the controller's deliverResult when a
 * callback is present, and always resets `lockStart.timestamp` to -1.
 */
package app.lock.control

import app.callbacks.LockServiceImpl
import bike.donkey.lockkit.errors.LockError

internal class LockErrorCallback<D>(
    private val onFailure: ((Result<D>) -> Unit)?,
    private val controller: LockServiceImpl,
    private val deviceName: String?,
) : (LockError) -> Unit {

    override fun invoke(error: LockError) {
        onFailure?.let { notify -> controller.deliverResult(notify, Result.failure(error), deviceName) }
        controller.lockStart.timestamp = -1
    }
}
