/*
 * Bundles a BLE connection with optional battery, software revision and sensor values.
 */
package app.lock.model

import com.polidea.rxandroidble2.RxBleConnection

data class LockConnection(
        val connection: RxBleConnection,
        val battery: Int? = null,
        val swRevision: SwRevision? = null,
        val sensor: Int = -1
)
