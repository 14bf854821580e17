/*
 * Scans for a BLE lock by name and connects to it. startScan first disposes any earlier scan, then
 * waits for the client's state and scans only while it is READY. Each result is reported as a
 * sniffed device, and results are filtered to the requested name. When limitWeakSignal is set, the
 * scan continues until the signal reaches the threshold. The last kept device within the timeout
 * goes to connectTo, which resolves a LockConnection from Koin for AXA locks. Failures are mapped
 * to LockError values through toCallback, and scanDisposable holds the single active subscription.
 */
package lock.ble

import app.lock.action.KoinHolder
import app.lock.connection.LockBleClient
import app.lock.connection.LockConnection
import app.lock.connection.deviceModel
import app.lock.connection.mapToScanDevices
import app.lock.connection.onMaybeError
import app.lock.connection.subscribeIgnoringErrors
import app.lock.connection.toObservable
import ble.scan.model.Device
import ble.scan.model.Device.DeviceModel
import bike.donkey.lockkit.errors.LockError
import bike.donkey.lockkit.errors.LockError.BluetoothOff
import bike.donkey.lockkit.errors.LockError.FatalError
import bike.donkey.lockkit.errors.LockError.LocationOff
import bike.donkey.lockkit.errors.LockError.LocationPermission
import bike.donkey.lockkit.errors.LockError.SearchTimeout
import com.polidea.rxandroidble2.RxBleClient
import com.polidea.rxandroidble2.scan.ScanResult
import com.polidea.rxandroidble2.scan.ScanSettings
import io.reactivex.Maybe
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.plugins.RxJavaPlugins
import io.reactivex.schedulers.Schedulers
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import org.koin.core.component.KoinComponent
import org.koin.core.component.get
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.parameter.parametersOf

internal class BleLockScanner(private val bleClient: RxBleClient) :
    LockScanner,
    KoinComponent {

    /**
     * Holds the one live scan subscription; startScan replaces it and dispose clears it.
     */
    private var scanDisposable: Disposable? = null

    init {
        // Installs a process-wide RxJava error handler each time an instance is created, and
        // errors reaching it are only printed.
        RxJavaPlugins.setErrorHandler { it.printStackTrace() }
    }

    override fun startScan(
        deviceName: String,
        limitWeakSignal: Boolean,
        connecting: () -> Unit,
        connected: (LockBleClient) -> Unit,
        failure: (LockError) -> Unit,
        sniffedDevice: (Device) -> Unit,
        weakSignal: (Int) -> Unit,
        suddenDisconnect: (String) -> Unit
    ) {
        // Cancels any running scan so its callbacks stop before the new scan starts.
        dispose()

        scanDisposable = bleClient.state.toObservable().flatMapStateToScanBleDevices(failure)
            .observeOn(Schedulers.computation())
            .mapToScanDevices()
            .doOnNext(sniffedDevice)
            .filter { device -> device.name == deviceName }
            .observeOn(AndroidSchedulers.mainThread())
            .takeUntil {
                // Stop scanning once the signal is strong enough; report weak readings otherwise
                (!limitWeakSignal || it.rssi >= WEAK_SIGNAL_THRESHOLD).also { strong ->
                    if (!strong) {
                        // For example, with limitWeakSignal set, a reading of -85 is reported and
                        // scanning goes on, while -75 ends the scan and becomes the emitted
                        // device. Without the flag, the first matching device ends the scan.
                        weakSignal(it.rssi)
                    }
                }
            }
            .timeout(SCAN_TIMEOUT, TimeUnit.SECONDS, AndroidSchedulers.mainThread())
            .lastElement()
            .doOnSuccess { connectTo(it, connecting, connected, failure, suddenDisconnect) }
            .onErrorResumeNext { error: Throwable ->
                if (error is LockError) {
                    // A LockError has been reported here already, so it is swallowed as an empty
                    // result.
                    failure(error)
                    Maybe.empty()
                } else {
                    // Other errors, including the timeout, reach onMaybeError, where toCallback
                    // maps them using the client's current state.
                    Maybe.error(error)
                }
            }
            .onMaybeError { toCallback(failure, bleClient.state, it) }
            .subscribeIgnoringErrors()
    }

    override fun dispose() {
        // Skips a subscription that is already disposed.
        scanDisposable?.takeUnless { it.isDisposed }?.dispose()
        scanDisposable = null
    }

    private fun Observable<RxBleClient.State>.flatMapStateToScanBleDevices(
        failure: (LockError) -> Unit
    ): Observable<ScanResult> {
        return observeOn(AndroidSchedulers.mainThread())
            .flatMap {
                when {
                    // Only READY starts a low-latency scan. Any other state reports a failure and
                    // emits nothing until the next state change.
                    it == RxBleClient.State.READY -> {
                        val settings = ScanSettings.Builder()
                            .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                            .build()
                        bleClient.scanBleDevices(settings)
                    }
                    else -> {
                        toCallback(failure, it, null)
                        Observable.empty()
                    }
                }
            }
    }

    private fun toCallback(
        failure: (LockError) -> Unit,
        state: RxBleClient.State,
        e: Throwable?
    ) {
        // READY and unlisted states: a timeout is a SearchTimeout, else the throwable's message.
        val error = when (state) {
            RxBleClient.State.BLUETOOTH_NOT_ENABLED -> BluetoothOff
            RxBleClient.State.LOCATION_PERMISSION_NOT_GRANTED -> LocationPermission
            RxBleClient.State.BLUETOOTH_NOT_AVAILABLE ->
                FatalError("Bluetooth is not available")
            RxBleClient.State.LOCATION_SERVICES_NOT_ENABLED -> LocationOff
            else -> if (e is TimeoutException) SearchTimeout else FatalError(e?.message)
        }
        failure(error)
    }

    private fun connectTo(
        device: Device,
        connecting: () -> Unit,
        connected: (LockBleClient) -> Unit,
        failure: (LockError) -> Unit,
        suddenDisconnect: (String) -> Unit
    ) {
        // Runs before the model check, so an unsupported device receives connecting and then
        // failure.
        connecting()
        // Only AXA locks are supported. The caller's callbacks are passed into the `LockConnection`
        // as Koin parameters, so the returned instance isn't kept.
        when (device.deviceModel()) {
            DeviceModel.AXA -> {
                val parameters: ParametersDefinition = { parametersOf(connected, device.bleDetails, failure, suddenDisconnect) }
                // Prefer the shared Koin instance, fall back to this component's own Koin
                try {
                    KoinHolder.koinApplication.koin.get<LockConnection>(null, parameters)
                } catch (e: Throwable) {
                    // Any Throwable from the shared lookup, not only a missing definition, leads
                    // to this fallback.
                    get<LockConnection>(null, parameters)
                }
            }
            else -> failure(FatalError("No LockManager available for the given device"))
        }
    }

    private companion object {
        /**
         * Seconds, applied between emissions: the scan fails if no kept device arrives within 30
         * seconds of the start or of the previous one.
         */
        const val SCAN_TIMEOUT = 30L
        /**
         * RSSI in dBm, and readings at or above -80 count as strong enough.
         */
        const val WEAK_SIGNAL_THRESHOLD = -80
    }
}
