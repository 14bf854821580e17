/*
 * Checks the rules the SDK's controller applies to every call. A token the backend rejects is not
 * kept, so every later call fails as uninitialized. Only one action may wait for its result at a
 * time. The token is checked with the backend again after an action once the stored check time is
 * more than 30 days old. The last test moves that time back by writing the SDK's SharedPreferences
 * directly.
 */
package bike.donkey.lockkit

import android.content.Context
import bike.donkey.lockkit.errors.OngoingActionError
import bike.donkey.lockkit.errors.UninitializedSdkError
import bike.donkey.lockkit.results.LockingSuccess
import bike.donkey.lockkit.results.UnlockingSuccess
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** The controller's rules: a stored token first, one waiting action at a time, a token re-check. */
class LockControllerTest : LockKitTestBase() {

    @Test
    fun `a rejected token is forgotten and every lock call then fails as uninitialized`() {
        assertEquals(UninitializedSdkError, initialized("revoked-token").exceptionOrNull())
        // Registering a key fails as uninitialized too, not only the lock actions.
        assertEquals(UninitializedSdkError, initializeLock("AXA:U").exceptionOrNull())
        assertEquals(UninitializedSdkError, call<UnlockingSuccess> { u, r -> DonkeyLockKit.unlock("AXA:U", u, r) }.await().exceptionOrNull())
    }

    @Test
    fun `a second action while one waits for its reply is refused`() {
        initialized()
        initializeLock("AXA:O")
        lockInRange("AXA:O")
        val first = call<UnlockingSuccess> { u, r -> DonkeyLockKit.unlock("AXA:O", u, r) }
        // The second unlock starts while the first is still waiting and is refused at once with
        // OngoingActionError; the first one still succeeds.
        val second = call<UnlockingSuccess> { u, r -> DonkeyLockKit.unlock("AXA:O", u, r) }
        assertEquals(OngoingActionError, second.await().exceptionOrNull())
        assertTrue(first.await().isSuccess)
        // Once the first has finished, a new lock call is accepted; a null result means it was not
        // refused at once and is waiting for the lever.
        assertTrue(call<LockingSuccess> { u, r -> DonkeyLockKit.lock("AXA:O", u, r) }.result == null)
    }

    @Test
    fun `the token is checked again after an action once 30 days have passed`() {
        initialized()
        initializeLock("AXA:T")
        assertEquals(1, backend.checkedTokens.size)
        // 31L * 24 * 3600 * 1000 = 2,678,400,000 ms. The L keeps this in Long, because as an Int
        // it would pass 2,147,483,647 and overflow.
        app.getSharedPreferences("lockkit-sdk-state-id", Context.MODE_PRIVATE).edit()
            .putLong("key_authentication_timestamp", System.currentTimeMillis() - 31L * 24 * 3600 * 1000).commit()
        initializeLock("AXA:T")
        // The second check happens after the action and not as part of it, so await polls until a
        // second entry arrives.
        assertEquals(listOf(TOKEN, TOKEN), await { backend.checkedTokens.takeIf { it.size == 2 } })
    }
}
