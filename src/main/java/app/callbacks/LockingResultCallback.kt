/*
 * Serves as the onConnected step for lock: once the client is ready, it sends the lock command
 * using the device's unsent key and current command. SendCommandCallback runs when the command is
 * sent, and PushToLockCallback handles errors.
 */
package app.callbacks

import app.lock.connection.LockBleClient
import app.lock.control.CharacteristicReadMapper
import bike.donkey.lockkit.results.LockingSuccess

class LockingResultCallback(
    private val session: LockServiceImpl,
    private val deviceName: String,
    private val autoRetry: Boolean,
    private val onUpdate: UpdateCallback,
    private val onResult: ResultCallback<LockingSuccess>
) : (LockBleClient) -> Unit {
    override fun invoke(client: LockBleClient) {
        client.lock(
            keyPass = session.eKeys.keyStore.getUnsentKey(deviceName),
            keyCommand = session.eKeys.keyStore.getCommand(deviceName).orEmpty(),
            autoRetry = autoRetry,
            onResponse = CharacteristicReadMapper(onUpdate),
            onCommand = SendCommandCallback(session, deviceName, onUpdate),
            onError = PushToLockCallback(onUpdate),
            onTimeout = TimeoutCallback(session, deviceName, onResult)
        )
    }
}
