package app.lock.control

import app.koin.CoroutineLauncher
import app.lock.model.LockDevice

/**
 * Handles each scanned device: saves the current location for it, unless
 * an entry with an equal or stronger RSSI is already stored under its name.
 */
class ScanResultListener(
    private val manager: LockController2,
) : (LockDevice) -> Unit {
    override fun invoke(device: LockDevice) {
        val known = manager.managers.containsKey(device.name) &&
            (manager.managers[device.name]?.rssi ?: -100) >= device.rssi
        if (known) return

        // The save runs in a coroutine because saveDeviceLocation suspends.
        CoroutineLauncher.launch {
            saveDeviceLocation(manager, device)
        }
    }
}
