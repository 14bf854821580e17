/*
 * Drives each public SDK call the way an app does, against the local backend and the simulated
 * locks that LockKitTestBase sets up. Each test starts the SDK with initialized(), registers a key
 * with initializeLock, puts a simulated lock in range, and then runs one action through call().
 * The Call that call() returns records every ConnectionUpdate and the single Result. Assertions
 * then read the lock's sensor and the events the backend received. Events reach the backend only
 * after the result, so checks on them poll with await.
 */
package bike.donkey.lockkit

import android.util.Log
import bike.donkey.lockkit.errors.LockError
import bike.donkey.lockkit.errors.UninitializedSdkError
import bike.donkey.lockkit.results.InitSdkSuccess
import bike.donkey.lockkit.updates.ConnectionUpdate.Connected
import bike.donkey.lockkit.updates.ConnectionUpdate.Connecting
import bike.donkey.lockkit.updates.ConnectionUpdate.ExtraLockCheck
import bike.donkey.lockkit.updates.ConnectionUpdate.PushToLock
import bike.donkey.lockkit.updates.ConnectionUpdate.ReadCharacteristics
import bike.donkey.lockkit.updates.ConnectionUpdate.Searching
import bike.donkey.lockkit.updates.ConnectionUpdate.SendingCommand
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowLog

/** One test a job of ../shared/JOBS.md, each through DonkeyLockKit as an app calls it. */
class JobsTest : LockKitTestBase() {

    @Test
    fun `initializeSdk checks the token with the backend and keeps it`() {
        // getOrThrow rethrows a failed start, so the test reports the SDK's own error rather than
        // a bare false assertion.
        assertTrue(initialized().getOrThrow() is InitSdkSuccess)
        // checkedTokens lists, in arrival order, every token the authentication endpoint received,
        // so one entry means the start made exactly one check.
        assertEquals(listOf(TOKEN), backend.checkedTokens)
    }

    @Test
    fun `config filters the log and picks the server`() {
        DonkeyLockKit.config.logLevel = DonkeyConfig.LogLevel.ERROR
        DonkeyLockKit.config.environment = DonkeyConfig.ServerEnvironment.TEST
        try {
            // revoked-token is not in the backend's accepted set, so the start fails; the next
            // line expects every SDK log entry from that run to be at ERROR level.
            assertEquals(UninitializedSdkError, initialized("revoked-token").exceptionOrNull())
            assertEquals(setOf(Log.ERROR), ShadowLog.getLogsForTag("DonkeyLockKit").map { it.type }.toSet())
            // hosts records the Host header of each token check, so this shows which server the
            // TEST environment sent the request to.
            assertEquals(listOf("test.lockservice.example"), backend.hosts)
        } finally {
            DonkeyLockKit.config.logLevel = DonkeyConfig.LogLevel.DEBUG
            DonkeyLockKit.config.environment = DonkeyConfig.ServerEnvironment.LIVE
        }
    }

    @Test
    fun `initializeLock stores the key`() {
        initialized()
        assertTrue(initializeLock("AXA:3").isSuccess)
        lockInRange("AXA:3")
        // lockInRange gives the lock the same KEY, so a successful unlock shows the key stored by
        // initializeLock reached the lock.
        assertTrue(call { u, r -> DonkeyLockKit.unlock("AXA:3", u, r) }.await().isSuccess)
    }

    @Test
    fun `unlock opens a locked lock and tracks it`() {
        initialized()
        initializeLock("AXA:4")
        val lock = lockInRange("AXA:4")
        val unlock = call { u, r -> DonkeyLockKit.unlock("AXA:4", u, r) }
        assertTrue(unlock.await().isSuccess)
        // The list is compared with equals, so an added, missing or reordered update fails the
        // test; this is the order for a lock reached by a fresh scan.
        assertEquals(listOf(Searching, Connecting, Connected, ReadCharacteristics(1, "1.2"), SendingCommand), unlock.updates)
        // lockInRange starts the lock at sensor 1, so 0 here means the unlock moved it from 1 to
        // 0.
        assertEquals(0, lock.sensor)
        // The event name sits at tracked_event.event_name in the JSON body; await polls until the
        // first event has arrived.
        assertEquals("unlock", await { backend.trackedEvents.firstOrNull() }.body["tracked_event"].asJsonObject["event_name"].asString)
        // tracked() keeps the looper running for two more seconds before it reads, so this also
        // shows that no second event follows the unlock.
        assertEquals(listOf("unlock"), tracked())
    }

    @Test
    fun `lock waits for the lever and tracks it`() {
        initialized()
        initializeLock("AXA:5")
        val lock = lockInRange("AXA:5", sensor = 0)
        // The update callback records each update and, on PushToLock, pushes the simulated lever
        // as a rider would; without the push the lock call would not finish.
        val locking = call { u, r -> DonkeyLockKit.lock("AXA:5", { u(it); if (it == PushToLock) lock.pushLever() }, r) }
        assertTrue(locking.await().isSuccess)
        assertTrue(PushToLock in locking.updates)
        // The lock started at sensor 0, so 1 means the push was seen and the lock was closed.
        assertEquals(1, lock.sensor)
        assertEquals("lock", await { backend.trackedEvents.lastOrNull() }.body["tracked_event"].asJsonObject["event_name"].asString)
    }

    @Test
    fun `prepareEndRental locks and checks that the lock stays locked`() {
        initialized()
        initializeLock("AXA:6")
        val lock = lockInRange("AXA:6", sensor = 0)
        val ending = call { u, r -> DonkeyLockKit.prepareEndRental("AXA:6", { u(it); if (it == PushToLock) lock.pushLever() }, r) }
        // The test waits until ExtraLockCheck is the latest update, then pass(8) moves the main
        // looper's clock 8 seconds so the SDK's extra check can finish.
        await { ending.updates.lastOrNull()?.takeIf { it == ExtraLockCheck } }
        pass(8)
        assertTrue(ending.await().isSuccess)
        assertEquals(1, lock.sensor)
        assertEquals("end_rental", await { backend.trackedEvents.lastOrNull() }.body["tracked_event"].asJsonObject["event_name"].asString)
    }

    @Test
    fun `finalizeLock forgets the key and disconnects`() {
        initialized()
        initializeLock("AXA:7")
        val lock = lockInRange("AXA:7")
        call { u, r -> DonkeyLockKit.unlock("AXA:7", u, r) }.await()
        // finalizeLock takes only a result callback, so a bare Call is built here instead of going
        // through call().
        assertTrue(Call<Any>().also { DonkeyLockKit.finalizeLock("AXA:7", it.onResult) }.await().isSuccess)
        assertTrue(!lock.isConnected)
        // After finalizeLock the stored key is gone, so the next unlock fails with OutOfKeys.
        assertEquals(LockError.OutOfKeys, call { u, r -> DonkeyLockKit.unlock("AXA:7", u, r) }.await().exceptionOrNull())
    }
}
