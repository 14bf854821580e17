package lock.ble

import app.lock.connection.LockBleClient
import ble.scan.model.Device
import bike.donkey.lockkit.errors.LockError

/**
 * Finds a lock by name and hands its connection on; adapter states and timeouts go to failure.
 */
interface LockScanner {
    fun startScan(
        deviceName: String,
        limitWeakSignal: Boolean,
        connecting: () -> Unit,
        connected: (LockBleClient) -> Unit,
        failure: (LockError) -> Unit,
        sniffedDevice: (Device) -> Unit,
        weakSignal: (Int) -> Unit,
        suddenDisconnect: (String) -> Unit
    )

    /** Stops the scan, if one runs. */
    fun dispose()
}
