/*
 * Decorates a connection-update listener. Each update is logged at DEBUG as "Update on
 * <operation>: <description>" through the controller's config, then passed unchanged to the
 * wrapped listener.
 */
package app.lock.action

import bike.donkey.lockkit.DonkeyConfig
import bike.donkey.lockkit.updates.ConnectionUpdate

class UpdateLogger(
    private val controller: LockController,
    private val operationDescription: String,
    private val onUpdate: (ConnectionUpdate) -> Unit,
) : (ConnectionUpdate) -> Unit {
    override operator fun invoke(update: ConnectionUpdate) {
        controller.config.logMessage(DonkeyConfig.LogLevel.DEBUG, "Update on $operationDescription: ${update.description}")
        onUpdate(update)
    }
}
