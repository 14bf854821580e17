/*
 * Runs lock operations for named BLE devices: each public operation checks the stored key and the
 * emulator flag, then either answers at once or connects through the scanner. One open client,
 * activeLock, is shared across calls and is reused while it is bound to the requested device name.
 * Every result passes through deliverResult, which unbinds the client's result callbacks before
 * the caller hears back. prepareEndRental is layered on lock: after a successful lock it schedules
 * a further check on the same client. deviceStates is read by DeviceFoundListener when deciding
 * whether a scanned device is worth storing.
 */
package app.callbacks

import android.content.Context
import app.connection.info.Clock
import app.connection.info.ConnectivityState
import app.connection.location.LocationSource
import app.location.LockSniff
import app.lock.control.CharacteristicReadMapper
import app.lock.control.LockErrorCallback
import app.lock.control.PrepareEndRentalCallback
import app.lock.control.UnlockResultCallback
import app.lock.connection.LockBleClient
import app.lock.connection.isNotNull
import app.lock.connection.orTrue
import app.resources.ResourceStrings
import app.resources.StringProvider
import app.util.TimestampHolder
import bike.donkey.lockkit.detection.EmulatorDetector
import bike.donkey.lockkit.errors.LockError
import bike.donkey.lockkit.model.EKey
import bike.donkey.lockkit.results.FinalizeLockSuccess
import bike.donkey.lockkit.results.InitLockSuccess
import bike.donkey.lockkit.results.LockingSuccess
import bike.donkey.lockkit.results.PrepareEndRentalSuccess
import bike.donkey.lockkit.results.UnlockingSuccess
import bike.donkey.lockkit.updates.ConnectionUpdate
import key.refresh.EKeyRepository
import lock.ble.LockScanner

class LockServiceImpl(
    val scanner: LockScanner,
    val eKeys: EKeyRepository,
    val time: Clock,
    val device: ConnectivityState,
    val locations: LocationSource,
    val providers: StringProvider,
    environment: EmulatorDetector
) : Initializer {
    /**
     * The single open client. connectDevice sets it from the scanner's connected callback, and it
     * is cleared after disconnect in connectDevice and finalizeLock.
     */
    internal var activeLock: LockBleClient? = null

    /**
     * The TimestampHolder is created on first access; EndRentalLockCallback writes its timestamp
     * before scheduling the end-rental check.
     */
    private val lockStartLazy =
        lazy { TimestampHolder() }

    val lockStart get() = lockStartLazy.value

    /**
     * Keyed by device name; DeviceFoundListener falls back to an RSSI of -100 when an entry is
     * absent.
     */
    val deviceStates = mutableMapOf<String, LockSniff>()

    /**
     * When true, unlock, lock and prepareEndRental succeed without any BLE traffic, but only after
     * the out-of-keys check has passed.
     */
    private val simulated = environment.isEmulator || environment.isEspressoPresent

    // True when no key is stored or every key of the stored set has been used
    private fun isOutOfKeys(deviceName: String): Boolean {
        // For commands of "p-q-r", lastIndex is 2, so a position of 3 makes this true.
        return !eKeys.keyStore.getKey(deviceName)
            .isNotNull() || eKeys.keyStore.getKey(deviceName)?.let {
            it.position > it.commands.split("-").lastIndex
        }
            .orTrue()
    }

    /**
     * The open client is first rebound with no result callback, so later connection events cannot
     * report to a finished caller; then the caller gets its result and may bind its own.
     */
    internal fun <T> deliverResult(
        callback: (Result<T>) -> Unit,
        result: Result<T>,
        deviceName: String?
    ) {
        // Rebinding comes before the callback. If the caller starts another operation inside its
        // callback, the callbacks that operation binds are not overwritten afterwards.
        activeLock?.setCallbacks(
            LockErrorCallback<T>(null, this, deviceName),
            FailureCallback(deviceName, this, null),
        )
        callback(result)
    }

    private fun <D> connectDevice(
        deviceName: String,
        onUpdate: UpdateCallback,
        onResult: (Result<D>) -> Unit,
        onConnected: (LockBleClient) -> Unit
    ) {
        // An open client is reused only when it is bound to deviceName. Any other client
        // is disconnected and dropped before a new scan.
        activeLock?.takeIf { it.deviceName == deviceName }?.setCallbacks(
            LockErrorCallback(onResult, this, deviceName),
            FailureCallback(deviceName, this, onResult),
        )?.also {
            // In the reuse branch, Connected is reported and onConnected runs at once with the
            // bound client.
            onUpdate(ConnectionUpdate.Connected)
            onConnected(it)
        } ?: run {
            // A client bound to a different device is disconnected here before the scan starts.
            activeLock?.disconnect()
            activeLock = null
            onUpdate(ConnectionUpdate.Searching)
            // On connection, the client is stored and connectDevice is called again. That second
            // pass finds a matching activeLock, binds the callbacks and then runs onConnected.
            scanner.startScan(
                deviceName = deviceName,
                limitWeakSignal = true,
                connecting = ConnectingCallback(onUpdate),
                connected = { this.activeLock = it; connectDevice(deviceName, onUpdate, onResult, onConnected) },
                failure = LockErrorCallback(onResult, this, deviceName),
                sniffedDevice = DeviceFoundListener(this),
                weakSignal = WeakSignalCallback(onUpdate),
                suddenDisconnect = FailureCallback(deviceName, this, onResult),
            )
        }
    }

    override fun initialize(context: Context) {
        // Sets the shared resolver on StringProvider; no lock state is touched.
        StringProvider.resolver = ResourceStrings(context)
    }

    override fun initializeLock(
        deviceName: String,
        key: String,
        passkey: String,
        onResult: ResultCallback<InitLockSuccess>,
    ) {
        // Replace the stored key when none exists or it differs from the given one
        val storedKey = eKeys.keyStore.getKey(deviceName)
        // Only the keys value is compared. A matching keys value keeps the stored entry and its
        // position, even when the passkey differs.
        if (storedKey == null || storedKey.keys != key) {
            eKeys.keyStore.deleteKey(deviceName)
            eKeys.keyStore.saveKey(deviceName, EKey(deviceName, key, passkey))
        }
        // Always succeeds; no connection is made.
        deliverResult(onResult, Result.success(InitLockSuccess()), deviceName)
    }

    override fun unlock(
        deviceName: String,
        onUpdate: UpdateCallback,
        onResult: ResultCallback<UnlockingSuccess>,
    ) {
        // The order of the checks matters: the out-of-keys check runs before the offline check,
        // and both run before the simulated shortcut.
        when {
            isOutOfKeys(deviceName) ->
                deliverResult(onResult, Result.failure(LockError.OutOfKeys), deviceName)

            // getUnsentKey is non-null only while position is 0, so the offline check applies only
            // in that state.
            eKeys.keyStore.getUnsentKey(deviceName)
                .isNotNull() && !device.isNetworkConnected() -> deliverResult(
                onResult, Result.failure(LockError.OfflineDuringPickup), deviceName
            )

            simulated -> deliverResult(
                onResult, Result.success(UnlockingSuccess()), deviceName
            )

            else -> connectDevice(deviceName, onUpdate, onResult) { client ->
                client.unlock(
                    keyPass = eKeys.keyStore.getUnsentKey(deviceName),
                    keyCommand = eKeys.keyStore.getCommand(deviceName).orEmpty(),
                    onResponse = CharacteristicReadMapper(onUpdate),
                    onCommand = SendCommandAction(this, deviceName, onUpdate),
                    onError = null,
                    onTimeout = UnlockResultCallback(this, onResult, deviceName)
                )
            }
        }
    }

    /**
     * Unlike unlock, there is no offline check here.
     */
    override fun lock(
        deviceName: String,
        onUpdate: UpdateCallback,
        onResult: ResultCallback<LockingSuccess>,
    ) {
        when {
            isOutOfKeys(deviceName) ->
                deliverResult(onResult, Result.failure(LockError.OutOfKeys), deviceName)

            // In the else branch, LockingResultCallback is used with autoRetry false.
            simulated -> deliverResult(onResult, Result.success(LockingSuccess()), deviceName)
            else -> connectDevice(
                deviceName,
                onUpdate,
                onResult,
                LockingResultCallback(this, deviceName, false, onUpdate, onResult)
            )
        }
    }

    /**
     * The same checks are repeated inside lock when the else branch delegates, and they pass again
     * there.
     */
    override fun prepareEndRental(
        deviceName: String,
        onUpdate: UpdateCallback,
        onResult: ResultCallback<PrepareEndRentalSuccess>,
    ) {
        when {
            isOutOfKeys(deviceName) -> deliverResult(
                onResult, Result.failure(LockError.OutOfKeys), deviceName
            )

            simulated -> deliverResult(onResult, Result.success(PrepareEndRentalSuccess()), deviceName)

            else -> lock(deviceName, onUpdate, EndRentalLockCallback(onUpdate, this, onResult, deviceName))
        }
    }

    /**
     * The key is deleted even when simulated. Afterwards isOutOfKeys is true for this device until
     * initializeLock saves a key again.
     */
    override fun finalizeLock(deviceName: String, onResult: ResultCallback<FinalizeLockSuccess>,) {
        eKeys.keyStore.deleteKey(deviceName)
        if (!simulated) {
            scanner.dispose()
            activeLock?.disconnect()
            activeLock = null
        }
        deliverResult(onResult, Result.success(FinalizeLockSuccess()), deviceName)
    }

    /**
     * On lock success, this rebinds the client to the end-rental result, records the start
     * timestamp and schedules PrepareEndRentalCallback. If no client is bound to this device, it
     * fails with FatalError.
     */
    private class EndRentalLockCallback(
        private val onUpdate: UpdateCallback,
        private val service: LockServiceImpl,
        private val onResult: ResultCallback<PrepareEndRentalSuccess>,
        private val deviceName: String,
    ) : ResultCallback<LockingSuccess> {
        override fun invoke(result: Result<LockingSuccess>) {
            result.onSuccess {
                onUpdate(ConnectionUpdate.ExtraLockCheck)
                // The client is taken only if it is still bound to deviceName.
                service.activeLock?.takeIf { it.deviceName == deviceName }?.setCallbacks(
                    LockErrorCallback(onResult, service, deviceName),
                    FailureCallback(deviceName, service, onResult),
                )?.also {
                    service.apply {
                        lockStart.timestamp = System.currentTimeMillis()
                    }
                    // The check is scheduled on the same client with the argument 7.
                    it.scheduleCheck(7, PrepareEndRentalCallback(service, onResult, deviceName))
                } ?: run {
                    service.deliverResult(
                        onResult,
                        Result.failure(LockError.FatalError("No LockManager available for the given device")),
                        deviceName
                    )
                }
            }
            // A Result holds either a value or an error, so only one of these two branches runs.
            result.exceptionOrNull()?.let { error ->
                service.deliverResult(onResult, Result.failure(error), deviceName)
            }
        }
    }
}
