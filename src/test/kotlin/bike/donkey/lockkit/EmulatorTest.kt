/*
 * Runs the lock calls on a simulated emulator with Bluetooth off. Unlock and lock succeed without
 * a lock present, while the key checks still apply.
 */
package bike.donkey.lockkit

import android.bluetooth.BluetoothAdapter
import bike.donkey.lockkit.errors.LockError
import bike.donkey.lockkit.results.LockingSuccess
import bike.donkey.lockkit.results.UnlockingSuccess
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild

/** On an emulator the lock calls succeed without Bluetooth, after the key checks. */
class EmulatorTest : LockKitTestBase() {

    @Test
    fun `an emulator gets success without a lock, but still runs out of keys`() {
        // An emulator-style build fingerprint is set so that the SDK takes its emulator path.
        ShadowBuild.setFingerprint("generic/sdk_gphone64/emu64:15")
        // Bluetooth is switched off, so any success can come only from the emulator path.
        @Suppress("DEPRECATION")
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false)
        initialized()
        initializeLock("AXA:Emu", passkey = "c1")
        assertTrue(call<UnlockingSuccess> { u, r -> DonkeyLockKit.unlock("AXA:Emu", u, r) }.await().isSuccess)
        assertTrue(call<LockingSuccess> { u, r -> DonkeyLockKit.lock("AXA:Emu", u, r) }.await().isSuccess)
        // After finalizing, the next unlock must fail with OutOfKeys, even on an emulator.
        DonkeyLockKit.finalizeLock("AXA:Emu") {}
        assertEquals(LockError.OutOfKeys, call<UnlockingSuccess> { u, r -> DonkeyLockKit.unlock("AXA:Emu", u, r) }.await().exceptionOrNull())
    }
}
