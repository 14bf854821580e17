/*
 * Checks which location fixes end up in tracked events and in the service's device state. fix
 * builds a GPS Location of a given age and accuracy, and known makes it the last location of the
 * shadowed LocationManager. ShadowLocationServices answers the fused client from that last
 * location. The first test reads the coordinates from the tracked event and from LockServiceImpl's
 * deviceStates. The second calls FusedLocationSource directly for fresh, old, coarse and
 * permission-denied cases.
 */
package bike.donkey.lockkit

import android.Manifest
import android.location.Location
import android.location.LocationManager
import app.callbacks.Initializer
import app.callbacks.LockServiceImpl
import app.connection.info.ConnectivityInfo
import app.connection.info.TimeProvider
import app.connection.location.FusedLocationSource
import app.connection.info.InfoRepository
import app.lock.BluetoothState
import app.lock.action.KoinHolder
import app.lock.action.LockScope
import app.location.LocationResult
import app.util.Sentinel
import bike.donkey.lockkit.results.UnlockingSuccess
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** The place of tracked events: only a fresh and accurate fix, only with permission. */
class LocationTest : LockKitTestBase() {

    private fun fix(ageMillis: Long, accuracy: Float) = Location(LocationManager.GPS_PROVIDER).apply {
        latitude = 52.37
        longitude = 4.89
        this.accuracy = accuracy
        // The time is set ageMillis in the past so the SDK sees the fix's age: 5_000 passes, while
        // 60_000 with the same accuracy does not.
        time = System.currentTimeMillis() - ageMillis
    }

    private fun known(location: Location) =
        shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(location)

    @Test
    fun `an unlock is tracked with a fresh accurate fix`() {
        // The fix is made known before the SDK starts, so it is already there when the unlock is
        // tracked.
        known(fix(5_000, 10f))
        initialized()
        initializeLock("AXA:Loc")
        lockInRange("AXA:Loc")
        call<UnlockingSuccess> { u, r -> DonkeyLockKit.unlock("AXA:Loc", u, r) }.await()
        val event = await { backend.trackedEvents.firstOrNull() }.body["tracked_event"].asJsonObject
        assertEquals(52.37, event["latitude"].asDouble, 0.0)
        assertEquals(4.89, event["longitude"].asDouble, 0.0)
        assertEquals(10.0, event["accuracy"].asDouble, 0.0)
        // Only a non-empty value is checked, so the format of happened_at is not fixed by this
        // test.
        assertTrue(event["happened_at"].asString.isNotEmpty())
        // The Initializer is taken from the Koin container and cast to LockServiceImpl to read
        // deviceStates; await is used because that map is filled after the result.
        val service = KoinHolder.koinApplication.koin.get<Initializer>() as LockServiceImpl
        assertEquals(52.37, await { service.deviceStates["AXA:Loc"] }.latitude, 0.0)
    }

    @Test
    fun `an old or coarse fix, or no permission, gives no place`() {
        val source = FusedLocationSource(app, ConnectivityInfo(app, BluetoothState()), TimeProvider(Sentinel.INSTANCE, InfoRepository(app.getSharedPreferences("t", 0))))
        fun status(): LocationResult {
            var result: LocationResult? = null
            // fetchLocation runs in LockScope, so status() polls with await, which also runs the
            // main looper until result is set.
            LockScope.launch { result = source.fetchLocation(true) }
            return await { result }
        }
        // A fix 60 seconds old with 10 m accuracy gives LocationError, and so does one 5 seconds
        // old with 100 m; only 5 seconds with 10 m gives a LocationFix.
        known(fix(60_000, 10f))
        assertTrue(status() is LocationResult.LocationError)
        known(fix(5_000, 100f))
        assertTrue(status() is LocationResult.LocationError)
        known(fix(5_000, 10f))
        assertTrue(status() is LocationResult.LocationFix)
        // With both location permissions denied, the source returns Idle instead of an error.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        assertEquals(LocationResult.Idle, status())
    }
}
