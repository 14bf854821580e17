/*
 * An empty class whose instance only signals that SDK initialization succeeded.
 */
package bike.donkey.lockkit.results

class InitSdkSuccess
