package app.callbacks

import bike.donkey.lockkit.updates.ConnectionUpdate

/** Reports a lock found with too weak a signal; the scan goes on. */
class WeakSignalCallback(private val onUpdate: UpdateCallback) : (Int) -> Unit {
    override fun invoke(rssi: Int) = onUpdate(ConnectionUpdate.WeakSignal(rssi))
}
