package app.callbacks

import bike.donkey.lockkit.updates.ConnectionUpdate

/** Reports that the lock waits for its lever to be pushed. */
class PushToLockCallback(private val onUpdate: UpdateCallback) : EmptyResultCallback {
    override fun invoke() = onUpdate(ConnectionUpdate.PushToLock)
}
