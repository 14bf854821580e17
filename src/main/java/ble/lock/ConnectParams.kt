/*
 * Packs the connection callbacks and the device's BLE details into Koin definition parameters,
 * built lazily when Koin invokes this function.
 */
package ble.lock

import app.lock.connection.LockClient
import ble.scan.model.Device
import bike.donkey.lockkit.errors.LockError
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.parameter.parametersOf

/**
 * Supplies the Koin definition parameters used to create a lock connection for a device.
 */
internal class ConnectParams(
    private val onConnected: (LockClient) -> Unit,
    private val device: Device,
    private val onFailure: (LockError) -> Unit,
    private val onSuddenDisconnect: (String) -> Unit
) : () -> DefinitionParameters {

    /**
     * Order is connected, BLE details, failure, sudden disconnect; positional readers must match
     * it.
     */
    override fun invoke(): DefinitionParameters {
        return parametersOf(
            onConnected,
            device.bleDetails,
            onFailure,
            onSuddenDisconnect
        )
    }
}
