package app.callbacks

import bike.donkey.lockkit.updates.ConnectionUpdate

/** Reports that the found lock is being connected. */
class ScanCallback(private val onUpdate: UpdateCallback) : EmptyResultCallback {
    override fun invoke() = onUpdate(ConnectionUpdate.Connecting)
}
