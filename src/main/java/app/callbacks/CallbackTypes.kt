/*
 * Short names for the update, result, no-argument and device-found callbacks that the lock calls
 * take.
 */
package app.callbacks

import ble.scan.model.Device
import bike.donkey.lockkit.updates.ConnectionUpdate

typealias UpdateCallback = (ConnectionUpdate) -> Unit
typealias ResultCallback<T> = (Result<T>) -> Unit
typealias EmptyResultCallback = () -> Unit
typealias DeviceListener = (Device) -> Unit
