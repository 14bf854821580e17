package app.lock.connection

import app.location.LockState
import app.lock.model.LockConnection as LockReading
import app.lock.status.SensorStatusException
import bike.donkey.lockkit.errors.LockError
import com.polidea.rxandroidble2.RxBleConnection
import com.polidea.rxandroidble2.RxBleDevice
import io.reactivex.Completable
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.subjects.BehaviorSubject
import java.util.concurrent.TimeUnit

/**
 * One BLE connection to a lock, opened as soon as it is created: reports [connected] once the
 * lock is connected, reads the lock and its sensor, writes the key and the one-time commands to
 * the lock characteristic and waits for the sensor values they lead to. Failures go to
 * failureCallback, a lost connection or a missing characteristic to suddenDisconnectCallback;
 * setCallbacks replaces both.
 */
abstract class BaseLockConnection(
    connected: (LockBleClient) -> Unit,
    private val device: RxBleDevice,
    private var failureCallback: (LockError) -> Unit,
    private var suddenDisconnectCallback: (String) -> Unit
) : LockBleClient {

    companion object {
        /** Seconds a written command has to move the sensor, and the lever to be pushed after. */
        const val COMMAND_TIMEOUT = 20L

        /** Seconds an armed legacy lock gets to open again, so that it can take the lock command. */
        const val LEGACY_OPEN_WAIT = 12L

        /** Seconds an armed lock gets to be locked by its lever. */
        const val LEVER_WAIT = 17L

        /**
         * Reports the reading, then sends the unlock command to a locked lock (1, or 9 with CS
         * off); any other reading passes on unchanged.
         */
        @JvmStatic
        protected fun unlockSensorAction(
            lockChecked: ((sensor: Int, command: String?) -> Unit)?,
            connection: BaseLockConnection,
            keyPass: String?,
            keyCommand: String,
            keySent: () -> Unit
        ): (LockReading) -> Observable<LockReading> = { lock ->
            lockChecked?.invoke(lock.sensor, lock.swRevision?.entry)
            if (lock.sensor == 1 || lock.sensor == 9) connection.lockWithSensor(lock, 0, keyPass, keyCommand, keySent)
            else Observable.just(lock)
        }

        /**
         * Reports the reading, then sends the lock command to an unlocked lock (or to an armed one,
         * 8, with directorOverride). An armed lock without override waits for its lever: a legacy
         * one first to open again, a newer one to be locked.
         */
        @JvmStatic
        protected fun lockSensorAction(
            lockChecked: ((sensor: Int, command: String?) -> Unit)?,
            directorOverride: Boolean,
            connection: BaseLockConnection,
            keyPass: String?,
            keyCommand: String,
            keySent: () -> Unit
        ): (LockReading) -> Observable<LockReading> = { lock ->
            lockChecked?.invoke(lock.sensor, lock.swRevision?.entry)
            with(connection) {
                when {
                    lock.sensor == 0 || (lock.sensor == 8 && directorOverride) ->
                        lockWithSensor(lock, 1, keyPass, keyCommand, keySent)
                    lock.sensor == 8 && lock.swRevision?.legacy.orFalse() -> lock.watchSensors(intArrayOf(0), LEGACY_OPEN_WAIT, true)
                    lock.sensor == 8 -> lock.watchSensors(intArrayOf(1), LEVER_WAIT, false)
                    else -> Observable.just(lock)
                }
            }
        }
    }

    protected abstract val lockCharacteristic: java.util.UUID
    protected abstract val sensorCharacteristic: java.util.UUID
    protected abstract val validSensors: IntArray

    protected abstract fun Observable<RxBleConnection>.createLockObservable(): Observable<LockReading>
    protected abstract fun createLock(sensor: Int): LockState
    protected abstract fun ByteArray.decodeSensor(): Int

    /** The last sensor value read from the lock (notifications leave it as it is). */
    protected var sensorState = -1

    /** The running lock actions; a lost connection ends them. */
    protected val disposables = CompositeDisposable()
    private val link = CompositeDisposable()
    private val connection = BehaviorSubject.create<RxBleConnection>()
    protected val connectionObservable: Observable<RxBleConnection> = connection.take(1)

    init {
        link.add(device.establishConnection(false)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ connection.onNext(it); connected(this) }, { error ->
                disposables.clear()
                suddenDisconnectCallback(error.message.orEmpty())
            }))
    }

    override val deviceName: String
        get() = device.name.orEmpty()

    override val state: LockState
        get() = createLock(sensorState)

    override fun setCallbacks(onError: (LockError) -> Unit, onDisconnect: (String) -> Unit): LockBleClient = apply {
        failureCallback = onError
        suddenDisconnectCallback = onDisconnect
    }

    override fun disconnect() {
        disposables.clear()
        link.clear()
    }

    /** Reads battery, revision and sensor over the connection, then runs action on the main thread. */
    protected fun readSensorLock(
        connection: Observable<RxBleConnection>,
        action: (LockReading) -> Observable<LockReading>
    ): Observable<LockReading> = connection.take(1).createLockObservable()
        .flatMapSingle { lock -> lock.connection.readCharacteristic(sensorCharacteristic).map { lock.withSensor(it) } }
        .doOnNext { sensorState = it.sensor }
        .observeOn(AndroidSchedulers.mainThread())
        .flatMap { action(it) }

    /**
     * Writes the key (when given) and the command as hex, calls keySent, then emits each sensor
     * value the lock notifies until it reads [sensor]; fails with a timeout when the lock stays
     * silent for COMMAND_TIMEOUT seconds.
     */
    protected fun lockWithSensor(
        lock: LockReading,
        sensor: Int,
        keyPass: String?,
        keyCommand: String,
        keySent: () -> Unit
    ): Observable<LockReading> = lock.connection.setupNotification(sensorCharacteristic)
        .flatMap { notifications ->
            val writes = listOfNotNull(keyPass, keyCommand).fold(Completable.complete()) { previous, hex ->
                previous.andThen(lock.connection.writeCharacteristic(lockCharacteristic, hex.hexToBytes()).ignoreElement())
            }
            notifications.mergeWith(writes.doOnComplete { keySent() })
        }
        .map { lock.withSensor(it) }
        .takeUntil { it.sensor == sensor }
        .timeout(COMMAND_TIMEOUT, TimeUnit.SECONDS, AndroidSchedulers.mainThread())

    /**
     * Emits the first reading among values within timeout seconds, or the current one at once
     * when includeCurrent and it is already among them; fails with a timeout otherwise.
     */
    protected fun LockReading.watchSensors(values: IntArray, timeout: Long, includeCurrent: Boolean): Observable<LockReading> =
        if (includeCurrent && sensor in values) Observable.just(this)
        else this.connection.setupNotification(sensorCharacteristic).flatMap { it }
            .map { withSensor(it) }
            .filter { it.sensor in values }
            .withDelayedTimeout(timeout, TimeUnit.SECONDS, AndroidSchedulers.mainThread())
            .take(1)

    private fun LockReading.withSensor(bytes: ByteArray): LockReading =
        bytes.decodeSensor().let { if (it in validSensors) copy(sensor = it) else throw SensorStatusException(it) }

    protected fun reportError(error: LockError) = failureCallback(error)

    /** Closes the connection and reports it as lost. */
    protected fun disconnectWith(message: String?) {
        disconnect()
        suddenDisconnectCallback(message.orEmpty())
    }

    /** Hands any error left to handler and ends the stream quietly. */
    protected fun <T> Observable<T>.catchOtherErrors(handler: (Throwable) -> Unit): Observable<T> =
        onErrorResumeNext { error: Throwable -> handler(error); Observable.empty() }

    protected fun unlockResponseHandler(response: (isOpen: Boolean) -> Unit): (Throwable) -> Unit = { response(false) }

    protected fun lockResponseHandler(response: (isLocked: Boolean, battery: Int?) -> Unit): (Throwable) -> Unit = { response(false, null) }

    protected fun checkUnlockHandler(response: (isOpen: Boolean) -> Unit): (Throwable) -> Unit = { response(false) }
}
