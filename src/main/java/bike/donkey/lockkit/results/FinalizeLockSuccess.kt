/*
 * An empty class whose instance only signals that finalizing a lock succeeded.
 */
package bike.donkey.lockkit.results

class FinalizeLockSuccess
