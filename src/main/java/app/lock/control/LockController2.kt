/*
 * Runs a smart lock's command flow for one device address at a time. It stores e-keys per address
 * and checks before each command that a key exists and is not used up; unlock also checks that the
 * device is ready. On emulator or Espresso runs it reports success without touching the lock.
 * Otherwise connectAndRun reuses the one cached `currentLock` or scans and connects, then runs the
 * command, and every outcome reaches the caller through deliverResult. initializeLock must store a
 * key before lock or unlock can pass the expiry check, and finalizeLock deletes that key and drops
 * the connection.
 */
package app.lock.control

import android.content.Context
import app.lock.connection.LockClient
import ble.lock.LockConnector
import device.emulator.EmulatorDetector
import device.emulator.resources.AndroidStringResolver
import device.emulator.resources.StringsHolder
import app.lock.sdk.env.session.LockSessionState
import app.lock.key.KeyRepositoryHolder
import app.lock.sdk.location.UnlockService
import app.lock.sdk.state.DeviceState
import app.lock.sdk.system.DeviceProbe
import app.lock.sdk.system.TimeProvider
import bike.donkey.lockkit.errors.LockError
import bike.donkey.lockkit.model.EKey
import bike.donkey.lockkit.results.FinalizeLockSuccess
import bike.donkey.lockkit.results.InitLockSuccess
import bike.donkey.lockkit.results.LockingSuccess
import bike.donkey.lockkit.results.PrepareEndRentalSuccess
import bike.donkey.lockkit.results.UnlockingSuccess
import bike.donkey.lockkit.updates.ConnectionUpdate

class LockController2(
    private val scanner: LockConnector,
    private val eKeys: KeyRepositoryHolder,
    private val time: TimeProvider,
    private val device: DeviceProbe,
    private val locations: UnlockService,
    private val providers: StringsHolder,
    environment: EmulatorDetector,
) : ConnectionManager {

    /**
     * Created on first use; prepareEndRental writes `lastActivityMillis` here just before it
     * schedules its timeout.
     */
    internal val sessionLazy: Lazy<LockSessionState> = lazy { LockSessionState() }
    /**
     * Only one lock connection is held at a time; connectAndRun reuses it only for a matching
     * identifier, and finalizeLock clears it.
     */
    internal var currentLock: LockClient? = null

    private val managers: MutableMap<String, DeviceState> = mutableMapOf()
    /**
     * When true, lock, unlock and prepareEndRental succeed without any connection, and
     * finalizeLock leaves the scanner and connection untouched.
     */
    private val bypassLocking: Boolean = when {
        environment.isEmulatorBuild() -> true
        environment.isEspressoPresent() -> true
        else -> false
    }

    // True when no key is stored or the key's counter is past the last "-"-separated entry.
    fun hasExpiredKey(bdAddress: String): Boolean {
        return when {
            LockClient.isNotNull(eKeys.repository.findKey(bdAddress)) -> {
                val stored = eKeys.repository.findKey(bdAddress)
                // For example, a primary key of "a-b-c" splits into three parts, so the last index
                // is 2: a key type of 3 counts as exhausted, while 2 does not.
                val exhausted = stored?.let { it.getKeyType() > it.getPrimaryKey().split("-").indices.last }
                LockClient.nullToTrue(exhausted)
            }

            else -> true
        }
    }

    // Re-attaches the current lock's listeners without a result callback, then reports the result.
    internal fun <D> deliverResult(
        onResult: (Result<D>) -> Unit,
        result: Result<D>,
        address: String?,
    ) {
        // The lock's listeners are replaced with ones that report to nobody before the caller
        // hears, so listeners it attaches stay. Does nothing to listeners when no lock is held.
        currentLock?.withListeners(
            LockErrorCallback<D>(null, this, address),
            DisconnectCallback<D>(address, this, null),
        )
        // The callback runs only after the listeners are swapped, so a listener it attaches is not
        // overwritten here.
        onResult(result)
    }

    private fun <D> connectAndRun(
        address: String,
        onUpdate: (ConnectionUpdate) -> Unit,
        onResult: (Result<D>) -> Unit,
        action: (LockClient) -> Unit,
    ) {
        // A cached lock for a different address is ignored, which sends the call down the
        // reconnect path.
        val cached = currentLock?.takeIf { it.getIdentifier() == address }

        // If withListeners yields null, the code falls through and reconnects as though nothing
        // were cached.
        val alreadyConnected = cached?.let { lock ->
            lock.withListeners(
                LockErrorCallback(onResult, this, address),
                DisconnectCallback(address, this, onResult),
            )
        }

        if (alreadyConnected != null) {
            onUpdate(ConnectionUpdate.Connected)
            action(alreadyConnected)
            return
        }

        // The old connection is closed before scanning so that no two locks are held at once.
        currentLock?.disconnect()
        currentLock = null

        onUpdate(ConnectionUpdate.Searching)
        // onConnect stores the lock and calls connectAndRun again, which now takes the cached
        // path: it attaches listeners, reports Connected and runs the action exactly once.
        scanner.connect(
            identifier = address,
            autoConnect = true,
            onConnecting = { onUpdate(ConnectionUpdate.Connecting) },
            onConnect = { lock ->
                currentLock = lock
                connectAndRun(address, onUpdate, onResult, action)
            },
            lockErrorCallback = LockErrorCallback(onResult, this, address),
            scanResultListener = ScanResultListener(this),
            connectionUpdateListener = ConnectionUpdateRelay(onUpdate),
            onDisconnect = DisconnectCallback(address, this, onResult),
        )
    }

    /**
     * Sets the resolver on StringsHolder itself, not on the `providers` instance, so every user of
     * that shared property sees it.
     */
    override fun attach(context: Context) {
        StringsHolder.resolver = AndroidStringResolver(context)
    }

    override fun initializeLock(
        bdAddress: String,
        key: String,
        passkey: String,
        onResult: (Result<InitLockSuccess>) -> Unit,
    ) {
        val existing = eKeys.repository.findKey(bdAddress)
        // The entry is replaced only when no key is stored or the key text differs, so calling
        // again with the same key but a new passkey keeps the old passkey.
        if (existing == null || existing.getKey() != key) {
            eKeys.repository.removeKey(bdAddress)
            eKeys.repository.saveKey(
                bdAddress,
                EKey(bdAddress, key, passkey),
            )
        }
        // Initialization reports success without connecting to the lock.
        deliverResult(onResult, Result.success(InitLockSuccess()), bdAddress)
    }

    override fun unlock(
        bdAddress: String,
        onUpdate: (ConnectionUpdate) -> Unit,
        onResult: (Result<UnlockingSuccess>) -> Unit,
    ) {
        // Checks run in order: expiry first, then readiness, then bypass. An exhausted key
        // therefore fails even on an emulator.
        when {
            hasExpiredKey(bdAddress) -> deliverResult(
                onResult, Result.failure(LockError.OutOfKeys), bdAddress
            )

            // The readiness check applies only when a key value is stored and the device reports
            // not ready.
            LockClient.isNotNull(eKeys.repository.findKeyValue(bdAddress)) && !device.isReady() -> {
                deliverResult(
                    onResult,
                    Result.failure(LockError.OfflineDuringPickup),
                    bdAddress
                )
            }

            bypassLocking -> deliverResult(
                onResult, Result.success(UnlockingSuccess()), bdAddress
            )

            else -> connectAndRun(bdAddress, onUpdate, onResult) { lock ->
                lock.sendCommand(
                    eKeys.repository.findKeyValue(bdAddress),
                    eKeys.repository.findPasskey(bdAddress).orEmpty(),
                    CharacteristicReadMapper(onUpdate),
                    SendCommandTask(this, bdAddress, onUpdate),
                    null,
                    UnlockResultCallback(this, onResult, bdAddress),
                )
            }
        }
    }

    /**
     * Unlike unlock, locking has no device readiness check and goes through sendCommandWithRetry.
     */
    override fun lock(
        bdAddress: String,
        onUpdate: (ConnectionUpdate) -> Unit,
        onResult: (Result<LockingSuccess>) -> Unit,
    ) {
        when {
            hasExpiredKey(bdAddress) -> deliverResult(
                onResult, Result.failure(LockError.OutOfKeys), bdAddress
            )

            bypassLocking -> deliverResult(
                onResult, Result.success(LockingSuccess()), bdAddress
            )

            else -> connectAndRun(bdAddress, onUpdate, onResult) { lock ->
                lock.sendCommandWithRetry(
                    eKeys.repository.findKeyValue(bdAddress),
                    eKeys.repository.findPasskey(bdAddress).orEmpty(),
                    false,
                    { index, value ->
                        onUpdate(ConnectionUpdate.ReadCharacteristics(index, value))
                    },
                    {
                        // The key is marked used before SendingCommand is reported, whether or not
                        // the lock later confirms.
                        eKeys.repository.markUsed(bdAddress)
                        onUpdate(ConnectionUpdate.SendingCommand)
                    },
                    { onUpdate(ConnectionUpdate.PushToLock) },
                    { success, _ ->
                        deliverResult(
                            onResult,
                            when {
                                // A false result is reported as LockTimeout, and any second value
                                // passed to the callback is ignored.
                                success -> Result.success(LockingSuccess())
                                else -> Result.failure(LockError.LockTimeout)
                            },
                            bdAddress,
                        )
                    },
                )
            }
        }
    }

    override fun prepareEndRental(
        bdAddress: String,
        onUpdate: (ConnectionUpdate) -> Unit,
        onResult: (Result<PrepareEndRentalSuccess>) -> Unit,
    ) {
        when {
            hasExpiredKey(bdAddress) -> deliverResult(
                onResult, Result.failure(LockError.OutOfKeys), bdAddress
            )

            bypassLocking -> deliverResult(
                onResult, Result.success(PrepareEndRentalSuccess()), bdAddress
            )

            else -> lock(bdAddress, onUpdate) { result ->
                when {
                    result.isSuccess -> {
                        onUpdate(ConnectionUpdate.ExtraLockCheck)
                        // The connection used by locking must still be current for this address,
                        // otherwise a FatalError is delivered.
                        val lock = currentLock?.takeIf { it.getIdentifier() == bdAddress }
                        val bridge = lock?.withListeners(
                            LockErrorCallback(onResult, this, bdAddress),
                            DisconnectCallback(bdAddress, this, onResult),
                        )
                        when {
                            bridge != null -> {
                                sessionLazy.value.lastActivityMillis = System.currentTimeMillis()
                                // From here on the final result comes from
                                // PrepareEndRentalCallback once the scheduled timeout fires.
                                bridge.scheduleTimeout(
                                    7L,
                                    PrepareEndRentalCallback(this, onResult, bdAddress),
                                )
                            }

                            else -> deliverResult(
                                onResult,
                                Result.failure(
                                    LockError.FatalError("No LockManager available for the given device")
                                ),
                                bdAddress,
                            )
                        }
                    }

                    else -> result.exceptionOrNull()?.let {
                        // A failed lock result is passed on unchanged, for example OutOfKeys or
                        // LockTimeout.
                        deliverResult(onResult, Result.failure(it), bdAddress)
                    }
                }
            }
        }
    }

    override fun finalizeLock(
        bdAddress: String,
        onResult: (Result<FinalizeLockSuccess>) -> Unit,
    ) {
        // The stored key is deleted even under bypass, so later commands for this address fail
        // with OutOfKeys until initializeLock runs again.
        eKeys.repository.removeKey(bdAddress)
        when {
            !bypassLocking -> {
                scanner.stop()
                currentLock?.disconnect()
                currentLock = null
            }
        }
        deliverResult(onResult, Result.success(FinalizeLockSuccess()), bdAddress)
    }
}
