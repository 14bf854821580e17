package app.location

/**
 * The outcome of one location request.
 */
sealed class LocationResult {
    /** No location permission: nothing was asked. */
    object Idle : LocationResult()

    data class LocationFix(
        val location: Coordinates,
        val locationAccuracy: Float,
        val timestampInMillis: Long
    ) : LocationResult()

    data class LocationError(val error: Throwable) : LocationResult()
}
