// The app's part, as an example: starts the SDK with its token and runs every job on a lock, in
// the order a rental takes, printing each update and result. The phone, the backend and the lock
// are the stand-ins of stubs/host (README); run it with the README's example command.
package example

import bike.donkey.lockkit.DonkeyConfig
import bike.donkey.lockkit.DonkeyLockKit
import bike.donkey.lockkit.LockKitTestBase
import bike.donkey.lockkit.updates.ConnectionUpdate
import org.junit.Test
import standin.lock.SimulatedLock

class LockKitExample : LockKitTestBase() {
    private val name = "AXA:EXAMPLE-1"
    private lateinit var lock: SimulatedLock

    private fun print(title: String, result: Result<*>) =
        println("$title -> " + result.fold({ it!!::class.simpleName }, { "failed: ${it::class.simpleName} (${it.message})" }))

    /** Runs one lock job, printing its updates; the rider pushes the lever when asked to. */
    private fun <T> job(
        title: String,
        extraCheckSeconds: Long = 0,
        action: (onUpdate: (ConnectionUpdate) -> Unit, onResult: (Result<T>) -> Unit) -> Unit
    ) {
        val job = call<T> { onUpdate, onResult ->
            action({ println("  $title: ${it.description}"); onUpdate(it); if (it == ConnectionUpdate.PushToLock) lock.pushLever() }, onResult)
        }
        if (extraCheckSeconds > 0) {
            await { job.updates.lastOrNull()?.takeIf { it == ConnectionUpdate.ExtraLockCheck } }
            pass(extraCheckSeconds)
        }
        print(title, job.await())
    }

    @Test
    fun run() {
        lock = lockInRange(name)
        DonkeyLockKit.config.logLevel = DonkeyConfig.LogLevel.INFO
        println("config -> logLevel ${DonkeyLockKit.config.logLevel}, server ${DonkeyLockKit.config.environment.serverUrl}")
        print("initializeSdk", initialized(TOKEN))
        print("initializeLock", initializeLock(name, KEY, "c1-c2-c3"))
        job<Any>("unlock") { onUpdate, onResult -> DonkeyLockKit.unlock(name, onUpdate, onResult) }
        job<Any>("lock") { onUpdate, onResult -> DonkeyLockKit.lock(name, onUpdate, onResult) }
        job<Any>("prepareEndRental", extraCheckSeconds = 8) { onUpdate, onResult -> DonkeyLockKit.prepareEndRental(name, onUpdate, onResult) }
        print("finalizeLock", Call<Any>().also { DonkeyLockKit.finalizeLock(name, it.onResult) }.await())
        await { backend.trackedEvents.takeIf { it.size >= 3 } }.forEach { println("tracked: ${it.body}") }
    }
}
