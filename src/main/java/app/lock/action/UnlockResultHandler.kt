/*
 * Handles an unlock result. On success it tracks an UNLOCK event, but only when a key for the
 * device is stored. It then logs the result and hands it to the caller through completeAndNotify.
 */
package app.lock.action

import app.location.LockAction
import bike.donkey.lockkit.results.UnlockingSuccess

internal class UnlockResultHandler(
    private val client: LockController,
    private val deviceName: String,
    private val callback: (Result<UnlockingSuccess>) -> Unit,
) : Function1<Result<UnlockingSuccess>, Unit> {

    override operator fun invoke(result: Result<UnlockingSuccess>) {
        if (result.isSuccess) {
            val keyExists = client.tokenStore?.keyStore?.getKey(deviceName) != null
            if (keyExists) {
                // The tracking is launched, not awaited, so the callback below does not wait for
                // the network call.
                LockScope.launch {
                    TrackEventJob(
                        client = client,
                        type = LockAction.UNLOCK,
                        deviceName = deviceName
                    ).run()
                }
            }
        }
        client.logResult(
            result = result,
            action = "Unlocking",
            lockName = deviceName
        )
        client.completeAndNotify(
            result = result,
            onResult = callback,
        )
    }
}
