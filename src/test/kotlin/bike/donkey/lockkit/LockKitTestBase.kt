package bike.donkey.lockkit

import android.Manifest
import android.app.Application
import android.bluetooth.BluetoothAdapter
import android.location.LocationManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import org.robolectric.RuntimeEnvironment
import bike.donkey.lockkit.updates.ConnectionUpdate
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import standin.backend.Backend
import standin.lock.SimulatedBleClient
import standin.lock.SimulatedLock
import java.time.Duration

/**
 * A phone as the SDK expects it (Bluetooth, location and Wi-Fi on, permission granted), the
 * backend accepting TOKEN, and the app's side of each call: its updates and its result.
 */
@RunWith(RobolectricTestRunner::class)
abstract class LockKitTestBase {
    companion object {
        const val TOKEN = "sdk-token-1"
        const val KEY = "0a1b2c3d"
    }

    val app: Application = RuntimeEnvironment.getApplication()
    val backend = Backend(setOf(TOKEN))

    /** The app's side of one call. */
    class Call<T> {
        val updates = mutableListOf<ConnectionUpdate>()
        var result: Result<T>? = null
        val onUpdate: (ConnectionUpdate) -> Unit = { updates += it }
        val onResult: (Result<T>) -> Unit = { check(result == null) { "second result $it" }; result = it }
    }

    @Before
    fun phone() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        @Suppress("DEPRECATION")
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true)
        shadowOf(app.getSystemService(LocationManager::class.java)).setLocationEnabled(true)
        online(true)
        SimulatedBleClient.locksInRange.clear()
        backend.start()
    }

    @After
    fun stopBackend() = backend.stop()

    fun online(connected: Boolean) {
        val connectivity = app.getSystemService(ConnectivityManager::class.java)!!
        val capabilities = ShadowNetworkCapabilities.newInstance()
        if (connected) shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, capabilities)
    }

    /** Runs the main looper until value gives something, within seconds of real time. */
    fun <T> await(seconds: Long = 20, value: () -> T?): T {
        val deadline = System.currentTimeMillis() + seconds * 1000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            value()?.let { return it }
            check(System.currentTimeMillis() < deadline) { "nothing came in time" }
            Thread.sleep(5)
        }
    }

    fun <T> Call<T>.await(): Result<T> = await { result }

    /** The names of the events tracked within seconds of real time, the main looper running. */
    fun tracked(seconds: Long = 2): List<String> {
        runCatching { await<Unit>(seconds) { null } }
        return backend.trackedEvents.map { it.body["tracked_event"].asJsonObject["event_name"].asString }
    }

    /** Lets time pass on the main looper, where the SDK's timeouts run. */
    fun pass(seconds: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

    fun initialized(token: String = TOKEN): Result<*> =
        Call<Any>().also { DonkeyLockKit.initializeSdk(app, token, it.onResult) }.await()

    fun lockInRange(name: String, commands: List<String> = listOf("c1", "c2", "c3"), sensor: Int = 1) =
        SimulatedLock(name, KEY, commands, sensor).also { SimulatedBleClient.locksInRange += it }

    fun initializeLock(name: String, key: String = KEY, passkey: String = "c1-c2-c3"): Result<*> =
        Call<Any>().also { DonkeyLockKit.initializeLock(name, key, passkey, it.onResult) }.await()

    fun <T> call(action: (onUpdate: (ConnectionUpdate) -> Unit, onResult: (Result<T>) -> Unit) -> Unit) =
        Call<T>().also { action(it.onUpdate, it.onResult) }
}
