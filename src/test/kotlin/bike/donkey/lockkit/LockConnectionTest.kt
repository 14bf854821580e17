/*
 * Checks what happens when the lock, once connected, does not behave as asked. The cases are a
 * wrong key that never opens it, a lever that is never pushed, a lock still open on a second try,
 * a lock opened or disconnected during the extra check, and a lock without the sensor
 * characteristic. Each test waits for the moment the SDK is waiting on the lock. It then uses pass
 * to move the main looper's clock, where the SDK's timeouts run, past the limit, and checks the
 * LockError that follows.
 */
package bike.donkey.lockkit

import bike.donkey.lockkit.errors.LockError
import bike.donkey.lockkit.results.LockingSuccess
import bike.donkey.lockkit.results.PrepareEndRentalSuccess
import bike.donkey.lockkit.results.UnlockingSuccess
import bike.donkey.lockkit.updates.ConnectionUpdate.ExtraLockCheck
import bike.donkey.lockkit.updates.ConnectionUpdate.PushToLock
import bike.donkey.lockkit.updates.ConnectionUpdate.ReadCharacteristics
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** What the lock does with the commands, and the time it gets for it. */
class LockConnectionTest : LockKitTestBase() {

    @Test
    fun `a lock that does not open in time gives an unlock timeout`() {
        initialized()
        // The key 0e0f differs from the KEY the simulated lock holds, so the lock never opens.
        initializeLock("AXA:WrongKey", key = "0e0f")
        val lock = lockInRange("AXA:WrongKey")
        val unlock = call<UnlockingSuccess> { u, r -> DonkeyLockKit.unlock("AXA:WrongKey", u, r) }
        // Two writes, the key and the first command, mean the SDK has sent the unlock and is now
        // waiting for the sensor to change.
        await { lock.written.takeIf { it.size == 2 } }
        // After 21 seconds the call fails with UnlockTimeout, the sensor stays at 1, and no event
        // is tracked.
        pass(21)
        assertEquals(LockError.UnlockTimeout, unlock.await().exceptionOrNull())
        assertEquals(1, lock.sensor)
        assertEquals(emptyList<String>(), tracked())
    }

    @Test
    fun `a lever never pushed gives a lock timeout, an armed lock never locked a failed check`() {
        initialized()
        initializeLock("AXA:Lever")
        lockInRange("AXA:Lever", sensor = 0)
        // No lever push is added to the update callback, so after PushToLock the lock stays open.
        val armed = call<LockingSuccess> { u, r -> DonkeyLockKit.lock("AXA:Lever", u, r) }
        await { armed.updates.takeIf { PushToLock in it } }
        pass(21)
        assertEquals(LockError.LockTimeout, armed.await().exceptionOrNull())
        // The lock is still at sensor 0 after the first attempt timed out. A second lock call
        // waits from ReadCharacteristics, and after 18 seconds it fails the check made after
        // connecting.
        val again = call<LockingSuccess> { u, r -> DonkeyLockKit.lock("AXA:Lever", u, r) }
        await { again.updates.lastOrNull() as? ReadCharacteristics }
        pass(18)
        assertEquals(LockError.PostConnectionLockCheckFailed, again.await().exceptionOrNull())
    }

    @Test
    fun `a lock that opens during the extra check fails the end of the rental`() {
        initialized()
        initializeLock("AXA:Open")
        val lock = lockInRange("AXA:Open", sensor = 0)
        val ending = call<PrepareEndRentalSuccess> { u, r -> DonkeyLockKit.prepareEndRental("AXA:Open", { u(it); if (it == PushToLock) lock.pushLever() }, r) }
        await { ending.updates.lastOrNull()?.takeIf { it == ExtraLockCheck } }
        // Two seconds into the extra check the lock is opened by hand, which fails the end of the
        // rental with ExtraLockCheckFailed.
        pass(2)
        lock.openByHand()
        assertTrue(ending.await().exceptionOrNull() is LockError.ExtraLockCheckFailed)
    }

    @Test
    fun `a connection lost during the extra check fails the end of the rental`() {
        initialized()
        initializeLock("AXA:Gone")
        val lock = lockInRange("AXA:Gone", sensor = 0)
        val ending = call<PrepareEndRentalSuccess> { u, r -> DonkeyLockKit.prepareEndRental("AXA:Gone", { u(it); if (it == PushToLock) lock.pushLever() }, r) }
        await { ending.updates.lastOrNull()?.takeIf { it == ExtraLockCheck } }
        lock.dropConnection()
        assertTrue(ending.await().exceptionOrNull() is LockError.ConnectionError)
    }

    @Test
    fun `a lock without the sensor characteristic is disconnected`() {
        initialized()
        initializeLock("AXA:Other")
        // With hasSensor false the action fails with ConnectionError, and the lock is left
        // disconnected.
        val lock = lockInRange("AXA:Other").apply { hasSensor = false }
        val unlock = call<UnlockingSuccess> { u, r -> DonkeyLockKit.unlock("AXA:Other", u, r) }
        assertTrue(unlock.await().exceptionOrNull() is LockError.ConnectionError)
        assertTrue(!lock.isConnected)
    }
}
