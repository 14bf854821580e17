/*
 * Provides one shared lambda that does nothing, for use as a default callback.
 */
package device.emulator.callbacks

object NoOpCallbacks {
    val EMPTY_CALLBACK: () -> Unit = { }
}
