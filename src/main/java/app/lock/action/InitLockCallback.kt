/*
 * Wraps a caller's init-lock callback: each result is logged as "Initializing", then handed to the
 * controller, which completes any tracked action job and forwards it.
 */
package app.lock.action

import bike.donkey.lockkit.results.InitLockSuccess

class InitLockCallback(
    private val controller: LockController,
    private val lockName: String,
    private val onResult: (Result<InitLockSuccess>) -> Unit,
) : (Result<InitLockSuccess>) -> Unit {
    override operator fun invoke(result: Result<InitLockSuccess>) {
        controller.logResult(result, action = "Initializing", lockName = lockName)
        controller.completeAndNotify(result, onResult)
    }
}
