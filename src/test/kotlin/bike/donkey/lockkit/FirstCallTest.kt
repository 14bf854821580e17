package bike.donkey.lockkit

import bike.donkey.lockkit.errors.UninitializedSdkError
import bike.donkey.lockkit.results.UnlockingSuccess
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** An app that calls the lock before starting the SDK (a JVM of its own: nothing started yet). */
class FirstCallTest : LockKitTestBase() {

    @Test
    fun `a lock call before initializeSdk fails as uninitialized and the SDK still starts after`() {
        assertEquals(UninitializedSdkError, call<UnlockingSuccess> { u, r -> DonkeyLockKit.unlock("AXA:Early", u, r) }.await().exceptionOrNull())
        assertTrue(initialized().isSuccess)
        assertTrue(initializeLock("AXA:Early").isSuccess)
    }
}
