package app.lock

import android.bluetooth.BluetoothAdapter

/**
 * Whether the phone's Bluetooth adapter is on; a phone without one counts as off.
 */
class BluetoothState {
    @Suppress("DEPRECATION")
    val isEnabled: Boolean
        get() = BluetoothAdapter.getDefaultAdapter()?.isEnabled == true
}
