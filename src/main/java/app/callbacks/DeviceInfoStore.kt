/*
 * Records a sniff of a scanned device by asking the service's location source for a fix and
 * storing the device's name, coordinates, accuracy, signal strength and a formatted timestamp
 * under its name.
 */
package app.callbacks

import ble.scan.model.Device
import bike.donkey.lockkit.detection.callbacks.DateFormats
import app.location.LocationResult
import app.location.LockSniff
import java.util.Date

internal class DeviceInfoStore(
    private val context: LockServiceImpl,
    private val deviceInfo: Device
) {
    suspend fun store() {
        val locationResult = context.locations.fetchLocation(true)
        // Any other location result leaves the stored device states unchanged, so the device gets
        // no entry from this call.
        if (locationResult is LocationResult.LocationFix) {
            context.deviceStates[deviceInfo.name] = LockSniff(
                lockDeviceName = deviceInfo.name,
                latitude = locationResult.location.latitude,
                longitude = locationResult.location.longitude,
                locationAccuracy = locationResult.locationAccuracy.toInt(),
                rssi = deviceInfo.rssi,
                dateTime = Date(context.time.getTimeMillis()).run { DateFormats.dateTime.format(this) } ?: "N/A"
            )
        }
    }
}
