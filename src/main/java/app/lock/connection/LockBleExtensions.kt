package app.lock.connection

import android.os.ParcelUuid
import androidx.annotation.StringRes
import app.resources.StringProvider
import ble.scan.model.Device
import ble.scan.model.Device.DeviceModel
import bike.donkey.lockkit.errors.LockError
import com.polidea.rxandroidble2.scan.ScanResult
import io.reactivex.Maybe
import io.reactivex.Observable
import io.reactivex.Scheduler
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import java.util.concurrent.TimeUnit

/**
 * Identifies the lock model from the advertised name prefix or, for AXA locks, from the
 * advertised service UUIDs.
 */
internal fun Device.deviceModel(): DeviceModel {
    // Name prefixes are checked before service UUIDs, so a matching name prefix always wins.
    if (name.startsWith(DeviceModel.FITCOO.label)) return DeviceModel.FITCOO
    if (name.startsWith(DeviceModel.CK.label)) return DeviceModel.CK
    // AXA is recognised by either service UUID; a missing scan record or UUID list counts as no
    // match.
    val isAxa = scanRecord?.serviceUuids?.contains(ParcelUuid(LockConnection.discoverService)).orFalse() ||
        scanRecord?.serviceUuids?.contains(ParcelUuid(LockConnection.lockService)).orFalse()
    return if (isAxa) DeviceModel.AXA else DeviceModel.Invalid
}

/**
 * Maps scan results to [Device]s and keeps only devices of a known lock model.
 */
internal fun Observable<ScanResult>.mapToScanDevices(): Observable<Device> = map { result ->
    val device = result.bleDevice
    // A missing advertised name becomes empty, so prefix checks never see null.
    Device(
        bleDetails = device,
        scanRecord = result.scanRecord,
        rssi = result.rssi,
        name = device.name.orEmpty()
    )
}.filter { device -> device.deviceModel() != DeviceModel.Invalid }

/**
 * Hex conversion used by command builders and encryption helpers.
 */
internal fun String.hexToBytes(): ByteArray = chunked(2)
    .map { ((Character.digit(it[0], 16) shl 4) + Character.digit(it[1], 16)).toByte() }
    .toByteArray()

/**
 * A LockError's log message takes precedence; otherwise the throwable's message, or empty.
 */
internal fun Throwable.getErrorMessage(): String {
    return (this as? LockError)?.logMessage.orDefault(message.orEmpty())
}

/** Default-safe boolean helpers for nullable values. */
internal fun Boolean?.orTrue(): Boolean = this ?: true

internal fun Boolean?.orFalse(): Boolean = this ?: false

internal fun Any?.isNotNull(): Boolean = this != null

/** Shared RxJava helpers used by many lock setting flows. */
internal fun <T> Maybe<T>.subscribeIgnoringErrors(): Disposable {
    // Empty handlers swallow errors, so they never reach RxJava's global error handler.
    return subscribe({}, {}, {})
}

internal fun <T> Observable<T>.subscribeAndAdd(
    disposable: CompositeDisposable,
    clearBeforeAdd: Boolean = false
): Disposable {
    // Clearing disposes all earlier subscriptions, leaving only this one active.
    if (clearBeforeAdd) disposable.clear()
    return subscribe({}, {}, {}).also { disposable.add(it) }
}

internal fun <T> Maybe<T>.onMaybeError(action: (Throwable) -> Unit): Maybe<T> = this.doOnError(action)

internal fun <T> Observable<T>.onObservableError(action: (Throwable) -> Unit): Observable<T> = this.doOnError(action)

/** Converts nullable value into empty or one-item observable. */
internal fun <T> T?.toObservable(): Observable<T> = this?.let { Observable.just(it) } ?: Observable.empty()

/**
 * Only the first item is timed: the empty source completes after the given time and raises a
 * timeout error, while later items never time out.
 */
internal fun <T> Observable<T>.withDelayedTimeout(
    time: Long,
    unit: TimeUnit,
    scheduler: Scheduler
): Observable<T> = timeout<T, T>(
    Observable.empty<T>().delay(
        time,
        unit,
        scheduler
    ),
    { Observable.never() }
)

// Default fallback helpers for nullable values.
internal fun String?.orDefault(otherString: String): String = this ?: otherString

/** Resolves the requested string resource and returns an empty value when missing. */
internal fun @receiver:StringRes Int?.getStringOrEmpty(): String = this?.let { StringProvider.resolver?.resolve(it) }.orEmpty()
