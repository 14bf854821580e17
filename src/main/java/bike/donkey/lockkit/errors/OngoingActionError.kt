/*
 * A singleton Throwable whose fixed message reports that a lock action is already in progress.
 */
package bike.donkey.lockkit.errors

object OngoingActionError : Throwable("There is already ongoing action for locks. Finish the action first before starting new one!")
