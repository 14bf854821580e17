package app.lock.control

import app.callbacks.LockServiceImpl
import bike.donkey.lockkit.errors.LockError
import bike.donkey.lockkit.results.PrepareEndRentalSuccess

/**
 * Reports the result of preparing the end of a rental. Success when the
 * extra lock check passed; failure, carrying the time elapsed since the
 * recorded lock start, when the lock is already locked. The recorded lock
 * start is cleared afterwards.
 */
class PrepareEndRentalCallback(
    private val manager: LockServiceImpl,
    private val callback: ((Result<PrepareEndRentalSuccess>) -> Unit)?,
    private val deviceName: String?,
) : (Boolean) -> Unit {

    override fun invoke(lockIsAlreadyLocked: Boolean) {
        val result = if (lockIsAlreadyLocked) {
            // A stored start of -1 means none was recorded, so zero is reported. Otherwise the
            // elapsed time is reported: a start of 1000 with now at 4000 gives 3000.
            val startTime = manager.lockStart.timestamp
                .takeIf { it != -1L }
                ?.let { System.currentTimeMillis() - it } ?: 0L
            Result.failure(LockError.ExtraLockCheckFailed(startTime))
        } else {
            Result.success(PrepareEndRentalSuccess())
        }
        callback?.let { manager.deliverResult(it, result, deviceName) }
        // This is cleared only after delivery, so the start time is read first and every outcome
        // resets it.
        manager.lockStart.timestamp = -1
    }
}
