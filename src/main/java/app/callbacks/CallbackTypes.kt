package app.callbacks

import app.lock.control.CharacteristicReadMapper
import app.lock.control.LockErrorCallback
import app.lock.control.PrepareEndRentalCallback
import app.lock.control.UnlockResultCallback
import ble.scan.model.Device
import bike.donkey.lockkit.updates.ConnectionUpdate

typealias UpdateCallback = (ConnectionUpdate) -> Unit
typealias ResultCallback<T> = (Result<T>) -> Unit
typealias EmptyResultCallback = () -> Unit
typealias DeviceFilter = (Device) -> Unit

typealias CommandCallback = CharacteristicReadMapper
typealias ResponseCallback = CharacteristicReadMapper
internal typealias ConnectionSession<D> = LockErrorCallback<D>
typealias FailureCallback2 = UnlockResultCallback
typealias DisconnectCallback = PrepareEndRentalCallback
