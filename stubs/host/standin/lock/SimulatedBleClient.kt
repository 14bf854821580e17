// Stand-in for RxAndroidBle's client, over the simulated locks in range: its state follows the
// Android Bluetooth adapter, the location permission and the location services, as the real one
// does; a scan reports each lock in range once a second. ShadowRxBleClient hands it to the SDK.
package standin.lock

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.content.Context
import android.content.pm.PackageManager
import android.location.LocationManager
import com.polidea.rxandroidble2.RxBleClient
import com.polidea.rxandroidble2.RxBleDevice
import com.polidea.rxandroidble2.RxBleScanResult
import com.polidea.rxandroidble2.scan.BackgroundScanner
import com.polidea.rxandroidble2.scan.IsConnectable
import com.polidea.rxandroidble2.scan.ScanCallbackType
import com.polidea.rxandroidble2.scan.ScanFilter
import com.polidea.rxandroidble2.scan.ScanResult
import com.polidea.rxandroidble2.scan.ScanSettings
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit

class SimulatedBleClient(private val context: Context) : RxBleClient() {
    companion object {
        /** The locks in range of the phone. */
        val locksInRange = CopyOnWriteArrayList<SimulatedLock>()
    }

    @Suppress("DEPRECATION")
    override fun getState(): State = when {
        BluetoothAdapter.getDefaultAdapter()?.isEnabled != true -> State.BLUETOOTH_NOT_ENABLED
        context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED ->
            State.LOCATION_PERMISSION_NOT_GRANTED
        !context.getSystemService(LocationManager::class.java)!!.isLocationEnabled -> State.LOCATION_SERVICES_NOT_ENABLED
        else -> State.READY
    }

    /**
     * Ignores scanSettings and scanFilters and reports every lock in range each second, unlike
     * RxAndroidBle, which applies both.
     */
    override fun scanBleDevices(scanSettings: ScanSettings, vararg scanFilters: ScanFilter): Observable<ScanResult> =
        Observable.interval(0, 1, TimeUnit.SECONDS, AndroidSchedulers.mainThread())
            .flatMapIterable { locksInRange.toList() }
            .map { ScanResult(it.device, it.rssi, System.nanoTime(), ScanCallbackType.CALLBACK_TYPE_ALL_MATCHES, it.scanRecord, IsConnectable.CONNECTABLE) }

    /**
     * From here on, each member throws in this stub, where RxAndroidBle's client returns a value.
     */
    override fun getBleDevice(macAddress: String): RxBleDevice = unsupported()
    override fun getBondedDevices(): Set<RxBleDevice> = unsupported()
    override fun getConnectedPeripherals(): Set<RxBleDevice> = unsupported()
    @Deprecated("Not used by the SDK")
    override fun scanBleDevices(vararg filterServiceUUIDs: UUID): Observable<RxBleScanResult> = unsupported()
    override fun getBackgroundScanner(): BackgroundScanner = unsupported()
    override fun observeStateChanges(): Observable<State> = unsupported()
    override fun isScanRuntimePermissionGranted(): Boolean = unsupported()
    override fun isConnectRuntimePermissionGranted(): Boolean = unsupported()
    override fun getRecommendedScanRuntimePermissions(): Array<String> = unsupported()
    override fun getRecommendedConnectRuntimePermissions(): Array<String> = unsupported()

    private fun unsupported(): Nothing = throw UnsupportedOperationException("Not used by the SDK")
}
