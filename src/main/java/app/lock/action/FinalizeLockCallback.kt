/*
 * Wraps a caller's finalize-lock callback: each result is logged as "Finalizing", then handed to
 * the controller, which completes any tracked action job and forwards it.
 */
package app.lock.action

import bike.donkey.lockkit.results.FinalizeLockSuccess

class FinalizeLockCallback(
    private val controller: LockController,
    private val lockName: String,
    private val onResult: (Result<FinalizeLockSuccess>) -> Unit,
) : (Result<FinalizeLockSuccess>) -> Unit {
    override operator fun invoke(result: Result<FinalizeLockSuccess>) {
        controller.logResult(result, action = "Finalizing", lockName = lockName)
        controller.completeAndNotify(result, onResult)
    }
}
