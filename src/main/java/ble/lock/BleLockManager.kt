/*
 * Connects to a lock by watching the BLE client state, scanning only while it is READY, and
 * narrowing scan results to the requested address. connect builds one Rx chain and holds it in
 * scanDisposable, and disconnect disposes it. A matching device with a strong enough signal goes
 * to connectTo, which resolves a LockConnection from Koin using ConnectParams. Errors become
 * LockError values through SearchTimeoutMapper for timeouts and toCallback for everything else.
 */
package ble.lock

import app.koin.KoinHolder
import app.lock.connection.LockClient
import app.lock.connection.LockConnection
import app.lock.connection.util.detectDeviceType
import app.lock.connection.util.mapScanResultToValidDevice
import app.lock.connection.util.onErrorMaybe
import app.lock.connection.util.subscribeQuietly
import app.lock.connection.util.toObservable
import app.lock.model.LockDevice
import bike.donkey.lockkit.errors.LockError
import com.polidea.rxandroidble2.RxBleClient
import com.polidea.rxandroidble2.scan.ScanResult
import com.polidea.rxandroidble2.scan.ScanSettings
import io.reactivex.Maybe
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Function
import io.reactivex.plugins.RxJavaPlugins
import io.reactivex.schedulers.Schedulers
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import org.koin.core.component.KoinComponent
import org.koin.core.component.get

/**
 * Scans for a lock over BLE and hands the matching device to a lock connection.
 */
internal class BleLockManager(
    private val bleClient: RxBleClient
) : LockConnector, KoinComponent {
    /**
     * Holds the running scan chain; connect sets it and disconnect clears it.
     */
    private var scanDisposable: Disposable? = null

    init {
        // Installs a process-wide RxJava handler that prints errors Rx cannot deliver to a
        // subscriber; each new manager replaces the previous handler.
        RxJavaPlugins.setErrorHandler {
            it.printStackTrace()
        }
    }

    /**
     * Each state emission becomes either a live scan, when READY, or an empty stream after the
     * state is reported as an error.
     */
    fun Observable<RxBleClient.State>.flatMapStateToScanBleDevices(failure: (LockError) -> Unit): Observable<ScanResult> =
            observeOn(AndroidSchedulers.mainThread())
                    .flatMap { state: RxBleClient.State ->
                        scanWhenReady(failure, state)
                    }

    /**
     * Maps a client state to a LockError and invokes the receiver; READY or any unlisted state
     * becomes a fatal error carrying the throwable's message, which may be null.
     */
    fun ((LockError) -> Unit).toCallback(state: RxBleClient.State, throwable: Throwable?) {
        val error = when (state) {
            RxBleClient.State.BLUETOOTH_NOT_AVAILABLE -> LockError.FatalError("Bluetooth is not available")
            RxBleClient.State.LOCATION_PERMISSION_NOT_GRANTED -> LockError.LocationPermission
            RxBleClient.State.BLUETOOTH_NOT_ENABLED -> LockError.BluetoothOff
            RxBleClient.State.LOCATION_SERVICES_NOT_ENABLED -> LockError.LocationOff
            else -> LockError.FatalError(throwable?.message)
        }

        invoke(error)
    }

    override fun connect(
        bdAddress: String,
        limitWeakSignal: Boolean,
        connecting: () -> Unit,
        connected: (LockClient) -> Unit,
        failure: (LockError) -> Unit,
        sniffedDevice: (LockDevice) -> Unit,
        weakSignal: (Int) -> Unit,
        suddenDisconnect: (String) -> Unit
    ) {
        // Ends any earlier scan first, so two chains never report to callbacks at once.
        disconnect()

        scanDisposable =
            bleClient.state.toObservable()
                .flatMapStateToScanBleDevices(failure)
                .observeOn(Schedulers.computation()) // Parse the main device info on the computation thread
                .mapScanResultToValidDevice()
                .doOnNext(sniffedDevice) // Report every device found while scanning
                .filter { it.address == bdAddress }
                .observeOn(AndroidSchedulers.mainThread()) // Stream the events in the main thread
                .takeUntil { device ->
                    val veryStrongSignal = !limitWeakSignal || device.rssi >= -80

                    // With limitWeakSignal true, rssi -85 calls weakSignal(-85) and scanning
                    // continues, while rssi -70 ends the stream with that device; with it false,
                    // the first match ends it.
                    if (!veryStrongSignal) {
                        weakSignal(device.rssi)
                    }
                    veryStrongSignal
                }
                .timeout(
                    30,
                    TimeUnit.SECONDS,
                    AndroidSchedulers.mainThread()
                ) // Attach the timeout scheduler on the mainThread
                .lastElement() // Retrieve the last found device or none if timeout occurs
                .doOnSuccess {
                    // Runs on the main thread because the preceding observeOn and the timeout both
                    // use it.
                    connectTo(
                        connecting,
                        connected,
                        failure,
                        suddenDisconnect,
                        it
                    )
                }
                .onErrorResumeNext(
                    SearchTimeoutMapper(failure)
                )
                .onErrorMaybe {
                    // The error is mapped using the client's state read at this moment, not the
                    // state seen when scanning began.
                    failure.toCallback(bleClient.state, it)
                }
                .subscribeQuietly()
    }

    /**
     * With no scan, or one already disposed, this only clears the field.
     */
    override fun disconnect() {
        scanDisposable?.let {
            if (!it.isDisposed) {
                it.dispose()
            }
        }
        scanDisposable = null
    }

    private fun connectTo(
        connecting: () -> Unit,
        connected: (LockClient) -> Unit,
        failure: (LockError) -> Unit,
        suddenDisconnect: (String) -> Unit,
        device: LockDevice
    ) {
        // Called before the protocol check, so the unsupported branch also reports connecting
        // first.
        connecting()

        val deviceType = device.detectDeviceType()
        when (deviceType) {
            LockDevice.DeviceProtocol.YBOLT -> {
                val parameters = ConnectParams(
                    onConnected = connected,
                    onFailure = failure,
                    onSuddenDisconnect = suddenDisconnect,
                    device = device
                )
                // Prefer the shared Koin application, fall back to this component's own Koin
                try {
                    // The resolved instance is not kept; the caller learns the outcome only
                    // through the callbacks carried in ConnectParams.
                    KoinHolder.koinApplication.koin.get<LockConnection>(null, parameters)
                } catch (e: Throwable) {
                    // Any throwable from the shared lookup, not just a missing definition,
                    // triggers this fallback.
                    get<LockConnection>(null, parameters)
                }
            }

            else -> {
                failure(LockError.FatalError("No LockManager available for the given device"))
            }
        }
    }

    private fun scanWhenReady(
        failure: (LockError) -> Unit,
        state: RxBleClient.State
    ): Observable<ScanResult> = if (state == RxBleClient.State.READY) {
        // Low-latency mode scans most aggressively, trading battery for faster discovery.
        bleClient
            .scanBleDevices(
                ScanSettings.Builder()
                    .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                    .build()
            )
    } else {
        // The empty stream lets flatMap keep waiting for the next state instead of failing the
        // chain.
        failure.toCallback(state, null)
        Observable.empty()
    }
}

/**
 * Reports a scan timeout as [LockError.SearchTimeout] and completes quietly; other errors pass through.
 */
class SearchTimeoutMapper<T>(
    private val action: (LockError) -> Unit
) : Function<Throwable, Maybe<T>> {

    /**
     * Only TimeoutException, raised by the 30-second timeout, becomes SearchTimeout, and the empty
     * Maybe finishes the chain without reaching the later error handler.
     */
    override fun apply(error: Throwable): Maybe<T> = if (error is TimeoutException) {
        action(LockError.SearchTimeout)
        Maybe.empty()
    } else {
        Maybe.error(error)
    }
}
