/*
 * Helpers for the lock layer that turn BLE scan results into Device objects and keep only those
 * recognised as FITCOO, CK or AXA locks. The other helpers cover string and null fallbacks, hex
 * decoding, and RxJava shortcuts for logging errors, subscribing without handlers and timing out
 * the first item. Scan streams go through mapToDevices, which calls toDevice and then
 * detectDeviceType through isValidDevice.
 */
package app.lock.connection

import android.os.ParcelUuid
import androidx.annotation.StringRes
import app.lock.model.Device
import device.emulator.resources.StringsHolder
import bike.donkey.lockkit.errors.LockError
import com.polidea.rxandroidble2.scan.ScanResult
import io.reactivex.Maybe
import io.reactivex.Observable
import io.reactivex.Scheduler
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import java.util.concurrent.TimeUnit

/**
 * A null resource id gives an empty string without a lookup.
 */
fun nullableStringResource(@StringRes resId: Int?): String = resId?.let { StringsHolder.strings.getString(it) } ?: ""

/**
 * Prefers a LockError's logMessage, then the throwable's own message, and finally an empty string.
 */
fun Throwable.describeError(): String = ((this as? LockError)?.logMessage).orElse(message ?: "")

fun String?.orElse(otherString: String): String = this ?: otherString

inline fun Observable<ScanResult>.mapToDevices(): Observable<Device> = map(ScanResult::toDevice).filter { device -> device.isValidDevice }

/**
 * A device with a null name gets an empty name.
 */
inline fun ScanResult.toDevice() = Device(bleDevice, scanRecord, rssi, bleDevice.let { it.name ?: "" }, bleDevice.let { it.macAddress })

inline val Device.isValidDevice: Boolean
    get() = detectDeviceType(this) != Device.DeviceType.Invalid

/**
 * Name prefixes are checked before service UUIDs, so a name match decides the type even if an AXA
 * service is advertised. A missing scan record or UUID list gives Invalid unless the name matched.
 */
fun detectDeviceType(device: Device): Device.DeviceType = when {
    device.name.startsWith(Device.DeviceType.FITCOO.label) -> Device.DeviceType.FITCOO
    device.name.startsWith(Device.DeviceType.CK.label) -> Device.DeviceType.CK
    device.scanRecord?.serviceUuids?.let {
        it.contains(ParcelUuid(AxaLockClient.discoverServiceUuid)) || it.contains(ParcelUuid(AxaLockClient.lockServiceUuid))
    } == true -> Device.DeviceType.AXA
    else -> Device.DeviceType.Invalid
}

/**
 * Each pair of hex characters becomes one byte, with the first digit shifted left by four: "1f"
 * gives (1 shl 4) + 15 = 31.
 */
fun String.hexToBytes(): ByteArray {
    val out = ByteArray(this.length / 2)
    for (i in this.indices step 2) {
        out[i / 2] = ((Character.digit(this[i], 16) shl 4) + Character.digit(this[i + 1], 16)).toByte()
    }
    return out
}

inline fun Boolean?.nullToTrue(): Boolean = this ?: true

inline fun Boolean?.nullToFalse(): Boolean = this ?: false

/**
 * doOnError only runs the action as a side effect, and the error still reaches downstream
 * subscribers.
 */
fun <T> Maybe<T>.onErrorNothing(action: (Throwable) -> Unit): Maybe<T> = this.doOnError(action)

fun <T> Observable<T>.onErrorNothing(action: (Throwable) -> Unit): Observable<T> = this.doOnError(action)

fun <T> Maybe<T>.subscribeAndIgnore(): Disposable = subscribe({}, {}, {})

/**
 * When clearFirst is set, clear disposes every subscription the composite already holds before the
 * new one is added.
 */
fun <T> Observable<T>.subscribeAndIgnore(disposable: CompositeDisposable, clearFirst: Boolean = false): Disposable {
    if (clearFirst) {
        disposable.clear()
    }
    return subscribe({}, {}, {}).also { disposable.add(it) }
}

fun <T> T?.toObservableOrEmpty(): Observable<T> = if (this != null) Observable.just(this) else Observable.empty()

// Only the wait for the first item is limited; once an item arrives there is no further timeout.
fun <T> Observable<T>.timeoutUntilFirst(time: Long, unit: TimeUnit, scheduler: Scheduler): Observable<T> =
    timeout<T, T>(
        Observable.empty<T>().delay(time, unit, scheduler),
        { Observable.never() }
    )

inline fun Any?.isNotNull() = this != null
