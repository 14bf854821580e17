/*
 * Defines every lock failure as a case of one sealed Throwable, so a when over LockError can be
 * exhaustive. Each case fixes a code string, a user-facing message read from a string resource, an
 * English logMessage and an optional detail hint. Object cases are fixed failures, while
 * ConnectionError, FatalError and ExtraLockCheckFailed carry data for each occurrence.
 */
package bike.donkey.lockkit.errors

import app.lock.connection.getStringOrEmpty
import bike.donkey.lockkit.R

/**
 * Overriding message makes Throwable's getMessage and toString show the localized text, not code
 * or logMessage.
 */
sealed class LockError(
    val code: String,
    override val message: String,
    val logMessage: String,
    val detail: String? = null
) : Throwable() {
    /**
     * Object cases resolve their message once, on first access, and keep that language afterwards.
     */
    object OutOfKeys : LockError(
        "OutOfKeys",
        R.string.out_of_keys_message.getStringOrEmpty(),
        "App has run out of keys",
        "Make sure to initialize the lock before other lock actions"
    )

    object BluetoothOff : LockError(
        "BluetoothOff",
        R.string.bluetooth_not_on_unlock_message.getStringOrEmpty(),
        "Bluetooth needs to be ON to perform the action"
    )

    object LocationOff : LockError(
        "LocationOff",
        R.string.location_services_off_message.getStringOrEmpty(),
        "Location services needs to be ON to perform the action"
    )

    /**
     * Same user message as LocationOff; only code and logMessage distinguish it.
     */
    object LocationPermission : LockError(
        "LocationPermission",
        R.string.location_services_off_message.getStringOrEmpty(),
        "Location needs to be ALLOWED to perform the action"
    )

    object OfflineDuringPickup : LockError(
        "OfflineDuringPickup",
        R.string.offline_first_unlock.getStringOrEmpty(),
        "First unlock requires online connection"
    )

    /**
     * Shares the bluetooth_timeout text with ConnectionTimeout; match the case to know which phase
     * timed out.
     */
    object SearchTimeout : LockError(
        "SearchTimeout",
        R.string.bluetooth_timeout.getStringOrEmpty(),
        "Search timeout occurred while scanning for locks"
    )

    /**
     * Built anew for each failure, so detail varies and the message is looked up each time.
     */
    class ConnectionError(detail: String?) : LockError(
        "ConnectionError",
        R.string.connection_error_message.getStringOrEmpty(),
        "Connection error occurred",
        detail
    )

    object ConnectionTimeout : LockError(
        "ConnectionTimeout",
        R.string.bluetooth_timeout.getStringOrEmpty(),
        "Connection timeout occurred while establishing the connection to the lock"
    )

    object UnlockTimeout : LockError(
        "UnlockTimeout",
        R.string.failed_to_unlock_in_time.getStringOrEmpty(),
        "Unlock timeout occurred",
        "This can be caused by using the wrong order of the lock actions (clearing cache)"
    )

    object LockTimeout : LockError(
        "LockTimeout",
        R.string.failed_to_lock_in_time.getStringOrEmpty(),
        "Lock timeout occurred",
        "Make sure to physically push the lever in order to lock"
    )

    object PostConnectionLockCheckFailed : LockError(
        "PostConnectionLockCheckFailed",
        R.string.vehicle_unlocked_message.getStringOrEmpty(),
        "Post connection lock check failed",
        "Lock might have unexpectedly open, please make sure it is locked"
    )

    /**
     * timeSinceStart reaches neither detail nor logMessage; data class equality compares only
     * timeSinceStart.
     */
    data class ExtraLockCheckFailed(val timeSinceStart: Long) : LockError(
        "ExtraLockCheckFailed",
        R.string.vehicle_unlocked_message.getStringOrEmpty(),
        "Extra lock check failed",
        "Lock might have unexpectedly open, please make sure it is locked"
    )

    class FatalError(detail: String?) : LockError(
        "FatalError",
        R.string.error.getStringOrEmpty(),
        "Fatal error has occurred",
        detail
    )

    /**
     * These are plain strings, not LockError cases; nothing in this hierarchy uses them.
     */
    companion object {
        const val BLUETOOTH_NOT_AVAILABLE = "Bluetooth is not available"
        const val NO_LOCK_AVAILABLE = "No Lock available"
        const val NO_LOCK_KEY_AVAILABLE = "No LockKey available"
        const val NO_LOCK_MANAGER_AVAILABLE = "No LockManager available for the given device"
    }
}
