/*
 * An empty class whose instance only signals that unlocking the vehicle succeeded.
 */
package bike.donkey.lockkit.results

class UnlockingSuccess
