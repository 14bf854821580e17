/*
 * Adapts a lock connection's (isLocked, battery) response into a LockingSuccess or LockTimeout
 * result, handed on through LockServiceImpl.deliverResult.
 */
package app.callbacks

import bike.donkey.lockkit.errors.LockError
import bike.donkey.lockkit.results.LockingSuccess

/** Reports the lock result: LockingSuccess once locked, else LockTimeout. */
class TimeoutCallback(
    private val session: LockServiceImpl,
    private val deviceName: String,
    private val onResult: ResultCallback<LockingSuccess>
) : (Boolean, Int?) -> Unit {
    /**
     * battery is ignored; any false isLocked becomes LockTimeout, including the false that the
     * connection's error handlers pass.
     */
    override fun invoke(isLocked: Boolean, battery: Int?) {
        val result = if (isLocked) Result.success(LockingSuccess()) else Result.failure(LockError.LockTimeout)
        session.deliverResult(onResult, result, deviceName)
    }
}
