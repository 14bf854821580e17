package app.lock.control

import app.callbacks.LockServiceImpl
import bike.donkey.lockkit.errors.LockError
import bike.donkey.lockkit.results.UnlockingSuccess

/** Reports unlock success, or [LockError.UnlockTimeout] when the lock did not open. */
class UnlockResultCallback(
    private val manager: LockServiceImpl,
    private val callback: (Result<UnlockingSuccess>) -> Unit,
    private val deviceName: String?,
) : (Boolean) -> Unit {
    override fun invoke(isUnlocked: Boolean) {
        val result = if (isUnlocked) {
            Result.success(UnlockingSuccess())
        } else {
            // False always maps to UnlockTimeout, the only failure this callback produces.
            Result.failure(LockError.UnlockTimeout)
        }
        // Delivered through the controller with the device name, the same way the other result
        // callbacks deliver.
        manager.deliverResult(callback, result, deviceName)
    }
}
