/*
 * An empty class whose instance only signals that locking the vehicle succeeded.
 */
package bike.donkey.lockkit.results

class LockingSuccess
