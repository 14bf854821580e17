/*
 * Each lock call reports its outcome through a ResultCallback holding a Result of its own success
 * type. Unlock, lock and prepareEndRental also stream ConnectionUpdate values through onUpdate
 * while they run.
 */
package app.callbacks

import bike.donkey.lockkit.results.FinalizeLockSuccess
import bike.donkey.lockkit.results.InitLockSuccess
import bike.donkey.lockkit.results.LockingSuccess
import bike.donkey.lockkit.results.PrepareEndRentalSuccess
import bike.donkey.lockkit.results.UnlockingSuccess

/**
 * The lock calls an app makes, served by DonkeyLockKit and the LockController behind it.
 */
interface LockApi {
    /**
     * The example and the tests run this before unlocking, passing the key and passkey of the
     * named lock.
     */
    fun initializeLock(deviceName: String, key: String, passkey: String, onResult: ResultCallback<InitLockSuccess>)

    fun unlock(deviceName: String, onUpdate: UpdateCallback, onResult: ResultCallback<UnlockingSuccess>)

    fun lock(deviceName: String, onUpdate: UpdateCallback, onResult: ResultCallback<LockingSuccess>)

    fun prepareEndRental(deviceName: String, onUpdate: UpdateCallback, onResult: ResultCallback<PrepareEndRentalSuccess>)

    fun finalizeLock(deviceName: String, onResult: ResultCallback<FinalizeLockSuccess>)
}
