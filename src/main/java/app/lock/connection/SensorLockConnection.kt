/*
 * Drives a BLE lock whose state is read from a sensor characteristic and changed by a command sent
 * to a lock characteristic, using helpers from BaseLockConnection. Each RxBleConnection becomes a
 * lock model by reading the battery and software revision characteristics together. unlock2, lock2
 * and checkIfUnlocks2 each read the current sensor value and then either send a command, wait for
 * a target value, or pass the lock through unchanged. They then switch to the main thread and
 * report through callbacks. Timeouts and missing characteristics become failure or
 * sudden-disconnect callbacks, other errors end in a false response, and every pipeline is
 * subscribed into the shared disposable.
 */
package app.lock.connection

import android.bluetooth.BluetoothGattCharacteristic
import app.state.LockStatus
import app.lock.model.SwRevision
import bike.donkey.lockkit.errors.LockError
import com.polidea.rxandroidble2.RxBleConnection
import com.polidea.rxandroidble2.RxBleDevice
import com.polidea.rxandroidble2.exceptions.BleCharacteristicNotFoundException
import com.polidea.rxandroidble2.helpers.ValueInterpreter
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.BiFunction
import io.reactivex.functions.Function
import java.util.UUID
import java.util.concurrent.TimeoutException

/**
 * Lock connection that drives the lock and sensor characteristics of the lock service.
 * Sensor readings: 0 = unlocked, 1 = locked, 8 / 9 = unlocked / locked with CS off.
 * @param connected a success callback that receives a [LockClient] for communication
 * @param device the BLE device of the lock
 * @param failureCallback a failure callback which may receive:
 * - [LockError.UnlockTimeout] if the unlocked sensor value is not detected in time
 * - [LockError.LockTimeout] if the locked sensor value is not detected in time
 * - [LockError.PostConnectionLockCheckFailed] if the timeout happens while the last sensor value was 8
 * @param suddenDisconnectCallback called with the error message when a characteristic is not found
 */
class SensorLockConnection(connected: (LockClient) -> Unit,
                           device: RxBleDevice,
                           failureCallback: (LockError) -> Unit,
                           suddenDisconnectCallback: (String) -> Unit) :
    BaseLockConnection(connected, device, failureCallback, suddenDisconnectCallback) {

    companion object {
        val lockServiceUuid: UUID = UUID.fromString("00001523-e513-11e5-9260-0002a5d5c51b")
        val discoverServiceUuid: UUID = UUID.fromString("8ec91523-f315-4f60-9fb8-838830daea50")

        private val lockCharacteristicUuid: UUID = UUID.fromString("00001525-e513-11e5-9260-0002a5d5c51b")
        private val sensorCharacteristicUuid: UUID = UUID.fromString("00001524-e513-11e5-9260-0002a5d5c51b")
        private val swRevisionCharacteristicUuid: UUID = UUID.fromString("00002a28-0000-1000-8000-00805f9b34fb")
        private val batteryCharacteristicUuid: UUID = UUID.fromString("00002a19-0000-1000-8000-00805f9b34fb")

        /**
         * Only two sensor values produce a callback: 1 reports success with the battery level, and
         * 8 asks the caller for action if a callback was given. Values 0 and 9 report nothing
         * here.
         */
        private fun reportLockResult(actionRequired: (() -> Unit)?, response: (Boolean, Int?) -> Unit, lock: app.lock.model.LockConnection) {
            when (lock.sensor) {
                1 -> response(true, lock.battery)
                8 -> actionRequired?.invoke()
            }
        }

        /**
         * Both 0 and 8 count as unlocked here, so 8 also reports success. Any other value leaves
         * response uncalled.
         */
        private fun reportUnlocked(response: (Boolean) -> Unit, lock: app.lock.model.LockConnection) {
            when (lock.sensor) {
                0, 8 -> response(true)
            }
        }

        private fun createLock(connection: RxBleConnection, batteryBytes: ByteArray, swRevisionBytes: ByteArray): app.lock.model.LockConnection {
            // An empty array comes from the failed-read fallback in readLockInfo and gives a null
            // battery. Otherwise the first byte is read as an unsigned 8-bit value.
            val battery = if (batteryBytes.isEmpty()) null else ValueInterpreter.getIntValue(batteryBytes, BluetoothGattCharacteristic.FORMAT_UINT8, 0)
            val revision = SwRevision(ValueInterpreter.getStringValue(swRevisionBytes, 0))
            return app.lock.model.LockConnection(connection, battery, revision)
        }
    }

    override val lockCharacteristic = lockCharacteristicUuid

    override val sensorCharacteristic = sensorCharacteristicUuid

    override val sensorValues: IntArray
        get() = intArrayOf(0, 1, 8, 9)

    /**
     * Keeps only the low four bits of the first byte, so flags in the high nibble are ignored; for
     * example, 0x19 reads as 9 and 0x01 reads as 1.
     */
    override fun ByteArray.toSensorValue(): Int {
        return ValueInterpreter.getIntValue(this, BluetoothGattCharacteristic.FORMAT_UINT8, 0) and 0x0f
    }

    /**
     * For example, 8 maps to UNLOCKED, 9 falls through to the sensorValues check and maps to
     * LOCKED, and 5 maps to NOT_AVAILABLE.
     */
    override fun sensorToState(sensor: Int): LockStatus {
        return when (sensor) {
            0, 8 -> LockStatus.UNLOCKED
            in sensorValues -> LockStatus.LOCKED
            else -> LockStatus.NOT_AVAILABLE
        }
    }

    override fun unlock2(keyPass: String?,
                         keyCommand: String,
                         lockChecked: ((Int, String?) -> Unit)?,
                         keySent: () -> Unit,
                         actionRequired: (() -> Unit)?,
                         response: (Boolean) -> Unit) {
        val socket = readSensor(connectionObservable) { lock ->
            lockChecked?.invoke(lock.sensor, lock.swRevision?.entry)
            // A locked reading (1 or 9) triggers a command that drives the sensor to 0, while an
            // already-unlocked reading is passed on without sending anything.
            when {
                lock.sensor == 1 || lock.sensor == 9 ->
                    changeSensorTo(lock, 0, keyPass, keyCommand, keySent)
                else -> just(lock)
            }
        }
        .observeOn(AndroidSchedulers.mainThread())
        .doOnNext { reportUnlocked(response, it) }
        .onErrorResumeNext(Function<Throwable, Observable<app.lock.model.LockConnection>> { error ->
            if (error is TimeoutException) {
                // The timeout handler comes first, so a timeout is reported as UnlockTimeout and
                // the stream completes empty instead of reaching onErrorFinal.
                failure(LockError.UnlockTimeout)
                Observable.empty()
            } else Observable.error(error)
        })
        .onErrorResumeNext(Function<Throwable, Observable<app.lock.model.LockConnection>> { error ->
            if (error is BleCharacteristicNotFoundException) {
                throwSuddenDisconnect(error.message)
                Observable.empty()
            } else Observable.error(error)
        })
        .onErrorFinal { response(false) }
        // Anything not absorbed by the two handlers reaches onErrorFinal, whose block reports
        // false.
        subscribeInto(socket, disposable = disposable)
    }

    override fun lock2(keyPass: String?,
                       keyCommand: String,
                       directorOverride: Boolean,
                       lockChecked: ((Int, String?) -> Unit)?,
                       keySent: () -> Unit,
                       actionRequired: (() -> Unit)?,
                       response: (Boolean, Int?) -> Unit) {
        val socket = readSensor(connectionObservable) { lock ->
            lockChecked?.invoke(lock.sensor, lock.swRevision?.entry)
            when {
                // With directorOverride, a reading of 8 is locked right away instead of waiting,
                // just like 0.
                lock.sensor == 0 || (lock.sensor == 8 && directorOverride) ->
                    changeSensorTo(lock, 1, keyPass, keyCommand, keySent)
                // On a legacy revision with reading 8, the code waits up to 12 for the sensor to
                // reach 0. It then relies on continueUnlock below to send the lock command, so the
                // path runs 8, then 0, then a command to 1.
                lock.sensor == 8 && lock.swRevision?.legacy.nullToFalse() ->
                    waitForSensor(lock, intArrayOf(0), 12, true)
                // On a non-legacy revision, the code waits up to 17 for the lock itself to reach
                // 1, and no command is sent.
                lock.sensor == 8 ->
                    waitForSensor(lock, intArrayOf(1), 17, false)
                else -> just(lock)
            }
        }
        .flatMap { lock ->
            continueUnlock(keyPass, keyCommand, keySent, lock)
        }
        .observeOn(AndroidSchedulers.mainThread())
        .doOnNext { reportLockResult(actionRequired, response, it) }
        .onErrorResumeNext(Function<Throwable, Observable<app.lock.model.LockConnection>> { error ->
            if (error is TimeoutException) {
                // lastSensor is the latest value seen by the base class. If a timeout hits while
                // it is still 8, the failure is reported as PostConnectionLockCheckFailed rather
                // than a plain LockTimeout.
                failure(when (lastSensor) {
                    8 -> LockError.PostConnectionLockCheckFailed
                    else -> LockError.LockTimeout
                })
                Observable.empty()
            } else Observable.error(error)
        })
        .onErrorResumeNext(Function<Throwable, Observable<app.lock.model.LockConnection>> { error ->
            if (error is BleCharacteristicNotFoundException) {
                throwSuddenDisconnect(error.message)
                Observable.empty()
            } else Observable.error(error)
        })
        .onErrorFinal { response(false, null) }
        // Errors other than timeouts and missing characteristics reach the final block, which
        // reports false with no battery.
        subscribeInto(socket, disposable = disposable)
    }

    override fun checkIfUnlocks2(timeout: Long, response: (Boolean) -> Unit) {
        // Waits for either unlocked value, 0 or 8, within the caller's timeout. There is no
        // timeout handler, so a TimeoutException goes straight to the final block and reports
        // false.
        val socket = readSensor(connectionObservable) { lock -> waitForSensor(lock, intArrayOf(0, 8), timeout, true) }
            .observeOn(AndroidSchedulers.mainThread())
            .doOnNext { reportUnlockState(response, it) }
            .onErrorResumeNext(Function<Throwable, Observable<app.lock.model.LockConnection>> { error ->
                if (error is BleCharacteristicNotFoundException) {
                    throwSuddenDisconnect(error.message)
                    Observable.empty()
                } else Observable.error(error)
            })
            .onErrorFinal { response(false) }
        subscribeInto(socket, disposable = disposable)
    }

    override fun Observable<RxBleConnection>.createLockObservable(): Observable<app.lock.model.LockConnection> {
        // Each emitted connection is replaced by a single read of the lock info, so the model
        // carries the RxBleConnection it came from.
        return flatMapSingle { readLockInfo(it) }
    }

    private fun readLockInfo(connection: RxBleConnection): Single<app.lock.model.LockConnection> {
        // The battery characteristic is optional: a failed read yields an empty array
        val battery = connection.readCharacteristic(batteryCharacteristicUuid)
                .onErrorReturnItem(byteArrayOf())
        val swRevision = connection.readCharacteristic(swRevisionCharacteristicUuid)
        // zip emits only after both reads finish. A failed software revision read has no fallback,
        // so it fails the whole Single.
        return Single.zip(battery, swRevision, BiFunction { t1: ByteArray, t2: ByteArray -> createLock(connection, t1, t2) })
    }

    private fun continueUnlock(keyPass: String?, keyCommand: String, keySent: () -> Unit, lock: app.lock.model.LockConnection): Observable<app.lock.model.LockConnection> {
        // Only a lock whose sensor reads 0 gets a command here. After a command to 1 or a wait
        // that ended on 1, the lock is passed through unchanged.
        return if (lock.sensor == 0) {
            changeSensorTo(lock, 1, keyPass, keyCommand, keySent)
        } else {
            just(lock)
        }
    }

    private fun reportUnlockState(response: (Boolean) -> Unit, lock: app.lock.model.LockConnection) {
        // A reading of 0 or 8 reports true, and anything else, including values outside
        // sensorValues, reports false.
        response(sensorToState(lock.sensor) == LockStatus.UNLOCKED)
    }
}
