/*
 * Launches DeviceInfoStore(...).store() on LockScope for any scanned device that is not yet in
 * deviceStates or shows a stronger RSSI than its recorded one.
 */
package app.callbacks

import app.lock.action.LockScope
import ble.scan.model.Device

class DeviceFoundListener(private val session: LockServiceImpl) : DeviceListener {
    override fun invoke(device: Device) {
        if (!session.deviceStates.containsKey(device.name) ||
            (session.deviceStates[device.name]?.rssi ?: -100) < device.rssi
        ) {
            LockScope.launch { DeviceInfoStore(session, device).store() }
        }
    }
}
