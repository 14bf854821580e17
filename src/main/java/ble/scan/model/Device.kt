/*
 * Holds one scanned BLE device with its optional scan record, signal strength and name, plus the
 * supported lock models.
 */
package ble.scan.model

import com.polidea.rxandroidble2.RxBleDevice
import com.polidea.rxandroidble2.scan.ScanRecord

/**
 * Equality and hashing come from all four properties, so two scans of one device with different
 * rssi values are unequal.
 */
data class Device(
        val bleDetails: RxBleDevice,
        val scanRecord: ScanRecord?,
        val rssi: Int,
        val name: String
) {
    // Supported lock models.
    enum class DeviceModel(val label: String) { FITCOO("FITCOO-BT"), CK("CK300-"), AXA("AXA:"), Invalid("") }
}
