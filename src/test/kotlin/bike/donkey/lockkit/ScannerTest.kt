/*
 * Checks how the SDK finds a lock and keeps the connection to it. The cases are adapter and
 * permission states that stop the scan, a search that times out, a weak signal that is reported
 * until the lock comes close, a connection reused by a second action, and a lost connection.
 * Time-based cases use pass to move the main looper's clock, while update-based cases poll with
 * await.
 */
package bike.donkey.lockkit

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.location.LocationManager
import bike.donkey.lockkit.errors.LockError
import bike.donkey.lockkit.results.LockingSuccess
import bike.donkey.lockkit.results.UnlockingSuccess
import bike.donkey.lockkit.updates.ConnectionUpdate.Connected
import bike.donkey.lockkit.updates.ConnectionUpdate.PushToLock
import bike.donkey.lockkit.updates.ConnectionUpdate.Searching
import bike.donkey.lockkit.updates.ConnectionUpdate.WeakSignal
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** Finding and keeping the lock: adapter states, search time, signal, reuse, a lost connection. */
class ScannerTest : LockKitTestBase() {

    private fun unlock(name: String) = call<UnlockingSuccess> { u, r -> DonkeyLockKit.unlock(name, u, r) }

    @Test
    fun `the adapter states stop a scan with their errors`() {
        initialized()
        initializeLock("AXA:S")
        lockInRange("AXA:S")
        shadowOf(app.getSystemService(LocationManager::class.java)).setLocationEnabled(false)
        assertEquals(LockError.LocationOff, unlock("AXA:S").await().exceptionOrNull())
        // Location stays off here, so getting the permission error shows the permission is checked
        // before the location switch. Turning Bluetooth off then wins over both.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        assertEquals(LockError.LocationPermission, unlock("AXA:S").await().exceptionOrNull())
        @Suppress("DEPRECATION")
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false)
        assertEquals(LockError.BluetoothOff, unlock("AXA:S").await().exceptionOrNull())
    }

    @Test
    fun `no lock in range ends in a search timeout`() {
        initialized()
        initializeLock("AXA:Far")
        val unlock = unlock("AXA:Far")
        // No simulated lock is in range, so 31 seconds on the looper clock ends the search with
        // SearchTimeout.
        pass(31)
        assertEquals(LockError.SearchTimeout, unlock.await().exceptionOrNull())
    }

    @Test
    fun `a weak signal is reported until the lock comes close`() {
        initialized()
        initializeLock("AXA:W")
        // At rssi -90 the SDK reports WeakSignal(-90) and does not go on with the lock.
        val lock = lockInRange("AXA:W").apply { rssi = -90 }
        val unlock = unlock("AXA:W")
        await { unlock.updates.takeIf { WeakSignal(-90) in it } }
        // At -70, one more second on the looper clock lets the connection go ahead, and the unlock
        // succeeds.
        lock.rssi = -70
        pass(1)
        assertTrue(unlock.await().isSuccess)
    }

    @Test
    fun `a second action reuses the open connection`() {
        initialized()
        initializeLock("AXA:R")
        val lock = lockInRange("AXA:R")
        unlock("AXA:R").await()
        val locking = call<LockingSuccess> { u, r -> DonkeyLockKit.lock("AXA:R", { u(it); if (it == PushToLock) lock.pushLever() }, r) }
        assertTrue(locking.await().isSuccess)
        // The first update is Connected and no Searching appears, so the lock call used the
        // connection left open by the unlock.
        assertEquals(Connected, locking.updates.first())
        assertTrue(Searching !in locking.updates)
    }

    @Test
    fun `a lost connection is a connection error, or Bluetooth off when it went off`() {
        initialized()
        initializeLock("AXA:L")
        val lock = lockInRange("AXA:L", sensor = 0)
        val first = call<LockingSuccess> { u, r -> DonkeyLockKit.lock("AXA:L", u, r) }
        await { first.updates.takeIf { PushToLock in it } }
        lock.dropConnection()
        assertTrue(first.await().exceptionOrNull() is LockError.ConnectionError)
        // The lock is set open again so the second lock call again reaches PushToLock.
        lock.sensor = 0
        val second = call<LockingSuccess> { u, r -> DonkeyLockKit.lock("AXA:L", u, r) }
        await { second.updates.takeIf { PushToLock in it } }
        // Bluetooth is turned off before the connection drops, so the failure is BluetoothOff
        // instead of ConnectionError.
        @Suppress("DEPRECATION")
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false)
        lock.dropConnection()
        assertEquals(LockError.BluetoothOff, second.await().exceptionOrNull())
    }
}
