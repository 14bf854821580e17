/*
 * An empty class whose instance only signals that lock initialization succeeded.
 */
package bike.donkey.lockkit.results

class InitLockSuccess
