/*
 * Holds one scanned BLE device with its scan record, signal strength, name and address, plus the
 * lock types it can be classed as.
 */
package app.lock.model

import com.polidea.rxandroidble2.RxBleDevice
import com.polidea.rxandroidble2.scan.ScanRecord

data class Device(val bleDetails: RxBleDevice, val scanRecord: ScanRecord?, val rssi: Int, val name: String, val address: String) {
    enum class DeviceType(val label: String) {
        FITCOO("FITCOO-BT"),
        CK("CK300-"),
        AXA("AXA:"),

        Invalid("")
    }
}
