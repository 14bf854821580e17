/*
 * Drives a Bluetooth LE lock over a stream of connections, building a reading for each connection
 * from its battery and software-revision characteristics. The inherited readSensorLock pipeline
 * then runs a per-action step for unlock, lock or a timed check. Each pipeline moves results to
 * the Android main thread and reports them through the caller's callbacks. Timeouts and missing
 * characteristics become reported errors or a disconnect, and any remaining error goes to an
 * action-specific handler. Subscriptions are added to disposables, and sensor values 0 and 8 are
 * treated as unlocked throughout.
 */
package app.lock.connection

import app.location.LockState
import app.lock.model.LockConnection as LockReading
import app.lock.model.SwRevision
import bike.donkey.lockkit.errors.LockError
import com.polidea.rxandroidble2.RxBleConnection
import com.polidea.rxandroidble2.RxBleDevice
import com.polidea.rxandroidble2.exceptions.BleCharacteristicNotFoundException
import com.polidea.rxandroidble2.helpers.ValueInterpreter
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.SingleSource
import io.reactivex.android.schedulers.AndroidSchedulers
import java.util.UUID
import java.util.concurrent.TimeoutException

class LockConnection(
        connected: (LockBleClient) -> Unit,
        device: RxBleDevice,
        failureCallback: (LockError) -> Unit,
        suddenDisconnectCallback: (deviceId: String) -> Unit
) : BaseLockConnection(connected, device, failureCallback, suddenDisconnectCallback) {

    /**
     * The lock and sensor characteristic UUIDs are exposed through the overrides below, and the
     * battery and software-revision UUIDs are read in readLockBytes.
     */
    companion object {
        val lockService = UUID.fromString("00001523-e513-11e5-9260-0002a5d5c51b")
        val discoverService = UUID.fromString("8ec91523-f315-4f60-9fb8-838830daea50")
        val lockCharacteristic = UUID.fromString("00001525-e513-11e5-9260-0002a5d5c51b")
        val sensorCharacteristic = UUID.fromString("00001524-e513-11e5-9260-0002a5d5c51b")
        val swRevisionCharacteristic = UUID.fromString("00002a28-0000-1000-8000-00805f9b34fb")
        val batteryCharacteristic = UUID.fromString("00002a19-0000-1000-8000-00805f9b34fb")

        /**
         * Only sensors 0 and 8 call response, with true, matching what createLock maps to
         * UNLOCKED; any other reading leaves the callback uncalled.
         */
        private fun notifyIfUnlocked(response: (isOpen: Boolean) -> Unit, lock: LockReading) {
            val sensor = lock.sensor
            if (sensor == 0 || sensor == 8) {
                response(true)
            }
        }

        /**
         * A reading still at sensor 0 after the lock step triggers lockWithSensor with target 1
         * and the same keys; any other sensor passes the reading through as a one-item observable.
         */
        private fun sensorChangeOrPass(lockConnection: LockConnection, keyPass: String?, keyCommand: String, keySent: () -> Unit, lock: LockReading): Observable<LockReading> {
            val sensor = lock.sensor
            return if (sensor == 0) {
                lockConnection.lockWithSensor(lock, 1, keyPass, keyCommand, keySent)
            } else {
                lock.toObservable()
            }
        }

        /**
         * Sensor 1 reports locked along with the battery level, which is null when the battery
         * read came back empty; sensor 8 calls actionRequired only when one was supplied; other
         * values call nothing.
         */
        private fun notifyLockResult(actionRequired: ((() -> Unit)?), response: (isLocked: Boolean, batteryPercentage: Int?) -> Unit, lock: LockReading) {
            val sensor = lock.sensor
            if (sensor == 1) {
                response(true, lock.battery)
            } else if (sensor == 8 && actionRequired != null) {
                actionRequired()
            }
        }

        /**
         * Always calls response, true only when createLock gives UNLOCKED, e.g. sensor 8 gives
         * true and sensor 9 gives false.
         */
        private fun notifyUnlockResult(response: (isOpen: Boolean) -> Unit, lockConnection: LockConnection, lock: LockReading) {
            response(lockConnection.createLock(lock.sensor) == LockState.UNLOCKED)
        }

        /**
         * The battery byte is read unsigned at offset 0, so [0x5A] becomes 90, and the software
         * revision is decoded as a string from offset 0.
         */
        private fun readLockState(connection: RxBleConnection, lockConnection: LockConnection, batteryBytes: ByteArray, swRevisionBytes: ByteArray): LockReading {
            // An empty battery read means the characteristic is not available
            val battery = if (batteryBytes.isNotEmpty()) ValueInterpreter.getIntValue(batteryBytes, ValueInterpreter.FORMAT_UINT8, 0) else null
            val swRevision = ValueInterpreter.getStringValue(swRevisionBytes, 0)
            return LockReading(connection, battery, SwRevision(swRevision))
        }

        private fun readLockBytes(lockConnection: LockConnection, connection: RxBleConnection): SingleSource<LockReading> {
            // The battery characteristic is optional, so a failed read falls back to an empty value
            val readBatteryBytes = connection.readCharacteristic(batteryCharacteristic).onErrorReturnItem(ByteArray(0))
            // zip emits only after both reads finish, so a failed software-revision read fails the
            // whole Single, unlike the battery read.
            return Single.zip<ByteArray, ByteArray, LockReading>(readBatteryBytes, connection.readCharacteristic(swRevisionCharacteristic),
                io.reactivex.functions.BiFunction { batteryBytes: ByteArray, swRevisionBytes: ByteArray ->
                    readLockState(connection, lockConnection, batteryBytes, swRevisionBytes)
                })
        }
    }

    override val lockCharacteristic: UUID
        get() = Companion.lockCharacteristic

    override val sensorCharacteristic: UUID
        get() = Companion.sensorCharacteristic

    /**
     * createLock maps 1 and 9 from this set to LOCKED, and 0 and 8 to UNLOCKED.
     */
    override val validSensors: IntArray
        get() = intArrayOf(0, 1, 8, 9)

    override fun unlock(
            keyPass: String?,
            keyCommand: String,
            lockChecked: ((sensor: Int, command: String?) -> Unit)?,
            keySent: () -> Unit,
            actionRequired: (() -> Unit)?,
            response: (isOpen: Boolean) -> Unit
    ) {
        // The error steps run in order: timeouts first, then missing characteristics, each
        // rethrowing anything else. An error reaches catchOtherErrors only when neither matched.
        readSensorLock(
            connectionObservable,
            unlockSensorAction(lockChecked, this, keyPass, keyCommand, keySent))
                .observeOn(AndroidSchedulers.mainThread())
                .doOnNext{ lock -> notifyIfUnlocked(response, lock) }
                .onErrorResumeNext { throwable: Throwable ->
                    if (throwable is TimeoutException) {
                        // A timeout is reported as UnlockTimeout and ends the stream empty, so
                        // response is not called for it.
                        reportError(LockError.UnlockTimeout)
                        return@onErrorResumeNext Observable.empty<LockReading>()
                    } else {
                        return@onErrorResumeNext Observable.error<LockReading>(throwable)
                    }
                }
                .onErrorResumeNext { throwable: Throwable ->
                    if (throwable is BleCharacteristicNotFoundException) {
                        // A missing characteristic closes the connection with the exception
                        // message and also ends the stream without a response.
                        disconnectWith(throwable.message)
                        return@onErrorResumeNext Observable.empty<LockReading>()
                    } else {
                        return@onErrorResumeNext Observable.error<LockReading>(throwable)
                    }
                }
                .catchOtherErrors(unlockResponseHandler(response))
                .subscribeAndAdd(disposables)
    }

    override fun lock(
            keyPass: String?,
            keyCommand: String,
            directorOverride: Boolean,
            lockChecked: ((sensor: Int, command: String?) -> Unit)?,
            keySent: () -> Unit,
            actionRequired: (() -> Unit)?,
            response: (isOpen: Boolean, lockedCount: Int?) -> Unit
    ) {
        // After the lock step, the flatMap may issue a second lockWithSensor call, so keySent can
        // run more than once when the first reading is still sensor 0.
        readSensorLock(
            connectionObservable,
            lockSensorAction(lockChecked, directorOverride, this, keyPass, keyCommand, keySent)
		)
            .flatMap { lock -> sensorChangeOrPass(this, keyPass, keyCommand, keySent, lock) }
			.observeOn(AndroidSchedulers.mainThread())
            .doOnNext { lock -> notifyLockResult(actionRequired, response, lock) }
            .onErrorResumeNext { throwable: Throwable ->
                if (throwable is TimeoutException) {
                    // The inherited sensorState decides the timeout error: 8 gives
                    // PostConnectionLockCheckFailed, and any other value gives LockTimeout.
                    val lockError = if (sensorState == 8) LockError.PostConnectionLockCheckFailed
                    else LockError.LockTimeout
                    reportError(lockError)
                    return@onErrorResumeNext Observable.empty<LockReading>()
                }
                else {
                    return@onErrorResumeNext Observable.error<LockReading>(throwable)
                }
            }
            .onErrorResumeNext { throwable: Throwable ->
                if (throwable is BleCharacteristicNotFoundException) {
                    disconnectWith(throwable.message)
                    return@onErrorResumeNext Observable.empty<LockReading>()
                } else {
                    return@onErrorResumeNext Observable.error<LockReading>(throwable)
                }
            }
            .catchOtherErrors(lockResponseHandler(response))
            .subscribeAndAdd(disposables)
    }

    override fun scheduleCheck(timeout: Long, response: (isOpen: Boolean) -> Unit) {
        // Watches for sensors 0 and 8 within the given timeout. Each emitted reading is answered
        // through notifyUnlockResult, and timeouts are left to checkUnlockHandler.
        readSensorLock(connectionObservable) { lock -> lock.watchSensors(intArrayOf(0, 8), timeout, true) }
			.observeOn(AndroidSchedulers.mainThread())
            .doOnNext{ lock -> notifyUnlockResult(response, this, lock) }
			.onErrorResumeNext { throwable: Throwable ->
				if (throwable is BleCharacteristicNotFoundException) {
					disconnectWith(throwable.message)
					return@onErrorResumeNext Observable.empty<LockReading>()
				} else {
					return@onErrorResumeNext Observable.error<LockReading>(throwable)
				}
			}
			.catchOtherErrors(checkUnlockHandler(response))
			.subscribeAndAdd(disposables)
    }

    /**
     * Each connection is mapped to one reading through readLockBytes; a read error is passed down
     * the observable.
     */
    override fun Observable<RxBleConnection>.createLockObservable(): Observable<LockReading> {
        return flatMapSingle { connection -> readLockBytes(this@LockConnection, connection) }
    }

    /**
     * A sensor of 8 gives UNLOCKED, 9 gives LOCKED, and 5 is outside validSensors, so it gives
     * NOT_AVAILABLE.
     */
    override fun createLock(sensor: Int): LockState {
        if (sensor == 0 || sensor == 8)
            return LockState.UNLOCKED
        if (validSensors.contains(sensor))
            return LockState.LOCKED
        return LockState.NOT_AVAILABLE
    }

    /**
     * Masking leaves values 0 to 15, e.g. a first byte 0x19 becomes 9; only the byte at offset 0
     * is used.
     */
    override fun ByteArray.decodeSensor(): Int {
        // The sensor state is kept in the low nibble
        return ValueInterpreter.getIntValue(this, ValueInterpreter.FORMAT_UINT8, 0) and 0x0f
    }
}
