// Stand-in for an AXA lock (a BLE device): it advertises its name and the lock service, serves its
// battery, software revision and sensor (reads and notifications), and reacts to the key and the
// one-time commands written to its lock characteristic as a lock would. Sensor: 0 unlocked,
// 1 locked, 8 armed (waiting for its lever to be pushed).
package standin.lock

import android.os.Handler
import android.os.Looper
import android.os.ParcelUuid
import app.lock.connection.LockConnection
import com.polidea.rxandroidble2.RxBleConnection
import com.polidea.rxandroidble2.RxBleDevice
import com.polidea.rxandroidble2.exceptions.BleCharacteristicNotFoundException
import com.polidea.rxandroidble2.exceptions.BleDisconnectedException
import com.polidea.rxandroidble2.scan.ScanRecord
import io.reactivex.Observable
import io.reactivex.ObservableEmitter
import io.reactivex.Single
import io.reactivex.subjects.PublishSubject
import java.lang.reflect.Proxy
import java.util.UUID

class SimulatedLock(
    val name: String,
    key: String,
    commands: List<String>,
    var sensor: Int = 1,
    var rssi: Int = -60,
    /** Pushes the lever by itself this long after the lock is armed; null leaves it to pushLever. */
    var leverDelayMillis: Long? = null,
    /** False takes the sensor characteristic away, as a lock of another kind would. */
    var hasSensor: Boolean = true
) {
    private val key = key.hex()
    private val unusedCommands = commands.map { it.hex() }.toMutableList()
    private var keyAccepted = false
    private val notifications = PublishSubject.create<ByteArray>()
    private val links = mutableListOf<ObservableEmitter<RxBleConnection>>()
    private val main = Handler(Looper.getMainLooper())

    val isConnected get() = links.isNotEmpty()

    /** Everything written to the lock characteristic, as hex. */
    val written = mutableListOf<String>()

    val device: RxBleDevice = proxy { method, args ->
        when (method) {
            "getName" -> name
            "getMacAddress" -> "00:A4:0${name.length % 10}:00:00:01"
            "establishConnection" -> Observable.create<RxBleConnection> { link ->
                links += link
                link.setCancellable { links -= link }
                link.onNext(connection)
            }
            else -> unsupported(method, args)
        }
    }

    val scanRecord: ScanRecord = proxy { method, args ->
        when (method) {
            "getDeviceName" -> name
            "getServiceUuids" -> listOf(ParcelUuid(LockConnection.lockService))
            else -> unsupported(method, args)
        }
    }

    private val connection: RxBleConnection = proxy { method, args ->
        val characteristic = args?.firstOrNull() as? UUID
        when {
            characteristic == LockConnection.sensorCharacteristic && !hasSensor ->
                if (method == "setupNotification") Observable.error<Any>(BleCharacteristicNotFoundException(characteristic))
                else Single.error<Any>(BleCharacteristicNotFoundException(characteristic))
            method == "readCharacteristic" -> Single.just(read(characteristic))
            method == "writeCharacteristic" -> Single.just((args!![1] as ByteArray).also { write(it) })
            method == "setupNotification" && characteristic == LockConnection.sensorCharacteristic ->
                Observable.just(notifications.hide())
            else -> unsupported(method, args)
        }
    }

    /** Locks an armed lock, as a rider does by pushing its lever. */
    fun pushLever() {
        if (sensor == 8) changeSensor(1)
    }

    /** Opens the lock by hand, without any command. */
    fun openByHand() = changeSensor(0)

    /** Drops every open connection, as a lock going out of range does. */
    fun dropConnection() = links.toList().forEach { it.onError(BleDisconnectedException(device.macAddress, 8)) }

    private fun read(characteristic: UUID?): ByteArray = when (characteristic) {
        LockConnection.batteryCharacteristic -> byteArrayOf(87)
        LockConnection.swRevisionCharacteristic -> "1.2".toByteArray()
        LockConnection.sensorCharacteristic -> byteArrayOf(sensor.toByte())
        else -> throw BleCharacteristicNotFoundException(characteristic)
    }

    /** The key opens the lock to commands; a valid unused command opens a locked lock or arms an open one. */
    private fun write(value: ByteArray) {
        written += value.joinToString("") { "%02x".format(it) }
        if (value.contentEquals(key)) {
            keyAccepted = true
            return
        }
        val command = unusedCommands.firstOrNull { it.contentEquals(value) }
        if (!keyAccepted || command == null) return
        unusedCommands -= command
        when (sensor) {
            1 -> changeSensor(0)
            0 -> {
                changeSensor(8)
                leverDelayMillis?.let { main.postDelayed({ pushLever() }, it) }
            }
        }
    }

    /** The sensor changes a moment after the cause, as it does on a real lock. */
    private fun changeSensor(value: Int) {
        main.post {
            sensor = value
            notifications.onNext(byteArrayOf(value.toByte()))
        }
    }

    private fun String.hex(): ByteArray = chunked(2).map { it.toInt(16).toByte() }.toByteArray()

    private fun unsupported(method: String, args: Array<Any?>?): Nothing =
        throw UnsupportedOperationException("The simulated lock has no $method(${args?.size ?: 0})")

    private inline fun <reified T> proxy(crossinline answer: (String, Array<Any?>?) -> Any?): T =
        Proxy.newProxyInstance(T::class.java.classLoader, arrayOf(T::class.java)) { self, method, args ->
            when (method.name) {
                "toString" -> "simulated $name"
                "hashCode" -> name.hashCode()
                "equals" -> args?.get(0) === self
                else -> answer(method.name, args)
            }
        } as T
}
