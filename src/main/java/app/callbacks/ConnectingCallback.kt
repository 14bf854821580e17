package app.callbacks

import bike.donkey.lockkit.updates.ConnectionUpdate

/** Reports that the found lock is being connected. */
class ConnectingCallback(private val onUpdate: UpdateCallback) : EmptyResultCallback {
    override fun invoke() = onUpdate(ConnectionUpdate.Connecting)
}
