package app.lock.control

import app.lock.model.LockDevice
import app.lock.state.DeviceState
import app.lock.state.LocationResult
import device.emulator.callbacks.DateFormats
import java.util.Date

/** Stores the current location fix for the scanned device, keyed by its name. */
suspend fun saveDeviceLocation(manager: LockController2, device: LockDevice) {
    // Only a LocationFix is stored. Any other result leaves the map unchanged.
    val fix = manager.locations.getLocation(true) as? LocationResult.LocationFix ?: return
    // This replaces any earlier entry under the same name. "N/A" is used when formatting yields
    // null.
    manager.managers[device.name] = DeviceState(
        device.name,
        fix.location.latitude,
        fix.location.longitude,
        fix.accuracy.toInt(),
        device.rssi,
        DateFormats.timestampFormat.format(Date(manager.clock.now())) ?: "N/A",
    )
}
