/*
 * Turns a two-argument characteristics read into one ReadCharacteristics update for the callback.
 */
package app.lock.control

import bike.donkey.lockkit.updates.ConnectionUpdate

class CharacteristicReadMapper(
    private val callback: (ConnectionUpdate) -> Unit
) : (Int, String?) -> Unit {
    override fun invoke(initialSensor: Int, swRevision: String?) {
        // Both values pass through unchanged; a null revision stays null.
        callback(ConnectionUpdate.ReadCharacteristics(initialSensor, swRevision))
    }
}
