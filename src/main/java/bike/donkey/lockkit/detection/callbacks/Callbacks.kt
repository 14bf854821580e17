package bike.donkey.lockkit.detection.callbacks

/**
 * Utility object for handling callbacks.
 * Contains a no-op callback that can be used as a default when no action is needed.
 */
internal object Callbacks {
  /**
   * Typed () -> Unit and shared, so a default callback needs no new lambda per call.
   */
  val NO_OP = {}
}
