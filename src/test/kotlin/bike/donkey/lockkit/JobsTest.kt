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
    fun `J1 initializeSdk checks the token with the backend and keeps it`() {
        assertTrue(initialized().getOrThrow() is InitSdkSuccess)
        assertEquals(listOf(TOKEN), backend.checkedTokens)
    }

    @Test
    fun `J2 config filters the log and picks the server`() {
        DonkeyLockKit.config.logLevel = DonkeyConfig.LogLevel.ERROR
        DonkeyLockKit.config.environment = DonkeyConfig.ServerEnvironment.TEST
        try {
            assertEquals(UninitializedSdkError, initialized("revoked-token").exceptionOrNull())
            assertEquals(setOf(Log.ERROR), ShadowLog.getLogsForTag("DonkeyLockKit").map { it.type }.toSet())
            assertEquals(listOf("test.lockservice.example"), backend.hosts)
        } finally {
            DonkeyLockKit.config.logLevel = DonkeyConfig.LogLevel.DEBUG
            DonkeyLockKit.config.environment = DonkeyConfig.ServerEnvironment.LIVE
        }
    }

    @Test
    fun `J3 initializeLock stores the key`() {
        initialized()
        assertTrue(initializeLock("AXA:J3").isSuccess)
        lockInRange("AXA:J3")
        assertTrue(call { u, r -> DonkeyLockKit.unlock("AXA:J3", u, r) }.await().isSuccess)
    }

    @Test
    fun `J4 unlock opens a locked lock and tracks it`() {
        initialized()
        initializeLock("AXA:J4")
        val lock = lockInRange("AXA:J4")
        val unlock = call { u, r -> DonkeyLockKit.unlock("AXA:J4", u, r) }
        assertTrue(unlock.await().isSuccess)
        assertEquals(listOf(Searching, Connecting, Connected, ReadCharacteristics(1, "1.2"), SendingCommand), unlock.updates)
        assertEquals(0, lock.sensor)
        assertEquals("unlock", await { backend.trackedEvents.firstOrNull() }.body["tracked_event"].asJsonObject["event_name"].asString)
        assertEquals(listOf("unlock"), tracked())
    }

    @Test
    fun `J5 lock waits for the lever and tracks it`() {
        initialized()
        initializeLock("AXA:J5")
        val lock = lockInRange("AXA:J5", sensor = 0)
        val locking = call { u, r -> DonkeyLockKit.lock("AXA:J5", { u(it); if (it == PushToLock) lock.pushLever() }, r) }
        assertTrue(locking.await().isSuccess)
        assertTrue(PushToLock in locking.updates)
        assertEquals(1, lock.sensor)
        assertEquals("lock", await { backend.trackedEvents.lastOrNull() }.body["tracked_event"].asJsonObject["event_name"].asString)
    }

    @Test
    fun `J6 prepareEndRental locks and checks that the lock stays locked`() {
        initialized()
        initializeLock("AXA:J6")
        val lock = lockInRange("AXA:J6", sensor = 0)
        val ending = call { u, r -> DonkeyLockKit.prepareEndRental("AXA:J6", { u(it); if (it == PushToLock) lock.pushLever() }, r) }
        await { ending.updates.lastOrNull()?.takeIf { it == ExtraLockCheck } }
        pass(8)
        assertTrue(ending.await().isSuccess)
        assertEquals(1, lock.sensor)
        assertEquals("end_rental", await { backend.trackedEvents.lastOrNull() }.body["tracked_event"].asJsonObject["event_name"].asString)
    }

    @Test
    fun `J7 finalizeLock forgets the key and disconnects`() {
        initialized()
        initializeLock("AXA:J7")
        val lock = lockInRange("AXA:J7")
        call { u, r -> DonkeyLockKit.unlock("AXA:J7", u, r) }.await()
        assertTrue(Call<Any>().also { DonkeyLockKit.finalizeLock("AXA:J7", it.onResult) }.await().isSuccess)
        assertTrue(!lock.isConnected)
        assertEquals(LockError.OutOfKeys, call { u, r -> DonkeyLockKit.unlock("AXA:J7", u, r) }.await().exceptionOrNull())
    }
}
