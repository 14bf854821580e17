/*
 * Sealed progress states for a lock connection, each with a fixed English description. WeakSignal
 * carries the measured rssi, and ReadCharacteristics carries the initial sensor value and an
 * optional software revision; the other states are singletons with no data.
 */
package bike.donkey.lockkit.updates

sealed class ConnectionUpdate(val description: String) {
    object Searching : ConnectionUpdate("Searching for locks")
    data class WeakSignal(val rssi: Int) : ConnectionUpdate("Weak Signal detected from the lock")
    object Connecting : ConnectionUpdate("Connecting to the lock")
    object Connected : ConnectionUpdate("Lock is connected")
    data class ReadCharacteristics(val initialSensor: Int, val lockSwRevision: String?) : ConnectionUpdate("Reading data from the lock")
    object SendingCommand : ConnectionUpdate("Sending data to the lock")
    object PushToLock : ConnectionUpdate("Lock is ready to be manually locked")
    object ExtraLockCheck : ConnectionUpdate("Checking whether the lock is locked")
}
