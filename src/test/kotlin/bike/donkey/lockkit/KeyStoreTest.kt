/*
 * Checks how a stored key and its one-use commands are spent over several actions on one lock. The
 * passkey given to initializeLock is a dash-separated list that matches the commands the simulated
 * lock accepts. Each action uses up the next command. Registering the same key again keeps the
 * position reached, while a different key starts a new list. The lock's written list shows exactly
 * what the SDK sent, and online() switches the network to show which actions need it.
 */
package bike.donkey.lockkit

import bike.donkey.lockkit.errors.LockError
import bike.donkey.lockkit.results.LockingSuccess
import bike.donkey.lockkit.results.UnlockingSuccess
import bike.donkey.lockkit.updates.ConnectionUpdate.PushToLock
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** The keys in the database: one command a use, the key with the first only, a key per lock. */
class KeyStoreTest : LockKitTestBase() {

    private fun unlock(name: String) = call<UnlockingSuccess> { u, r -> DonkeyLockKit.unlock(name, u, r) }

    @Test
    fun `each command is used once, the same key keeps its place and a new key starts over`() {
        initialized()
        // The passkey c1-c2 gives two commands, one for the unlock and one for the lock below.
        initializeLock("AXA:K", passkey = "c1-c2")
        val lock = lockInRange("AXA:K", commands = listOf("c1", "c2"))
        assertTrue(unlock("AXA:K").await().isSuccess)
        // Registering the same key and passkey again keeps the position reached, so the lock uses
        // c2 and the third action finds nothing left.
        initializeLock("AXA:K", passkey = "c1-c2")
        val locking = call<LockingSuccess> { u, r -> DonkeyLockKit.lock("AXA:K", { u(it); if (it == PushToLock) lock.pushLever() }, r) }
        assertTrue(locking.await().isSuccess)
        assertEquals(LockError.OutOfKeys, unlock("AXA:K").await().exceptionOrNull())
        initializeLock("AXA:K", key = "0e0f", passkey = "c3")
        // The key 0e0f is not the lock's KEY. A null result right after the call shows the new
        // command list was taken, because the call did not fail at once with OutOfKeys.
        assertTrue(unlock("AXA:K").result == null)
    }

    @Test
    fun `the key is sent with the first command only`() {
        initialized()
        initializeLock("AXA:F")
        val lock = lockInRange("AXA:F")
        unlock("AXA:F").await()
        lock.sensor = 1
        unlock("AXA:F").await()
        // The first unlock sends KEY and then c1. Setting sensor back to 1 gives the second unlock
        // something to open, and it sends only c2.
        assertEquals(listOf(KEY, "c1", "c2"), lock.written)
    }

    @Test
    fun `the first unlock needs the network, later ones do not`() {
        initialized()
        initializeLock("AXA:N")
        val lock = lockInRange("AXA:N")
        // With no network, the first unlock on a newly registered key fails with
        // OfflineDuringPickup. After one unlock has gone through online, later unlocks work
        // offline.
        online(false)
        assertEquals(LockError.OfflineDuringPickup, unlock("AXA:N").await().exceptionOrNull())
        online(true)
        assertTrue(unlock("AXA:N").await().isSuccess)
        lock.sensor = 1
        online(false)
        assertTrue(unlock("AXA:N").await().isSuccess)
    }
}
