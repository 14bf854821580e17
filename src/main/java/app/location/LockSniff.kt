package app.location

/**
 * Where and how strongly a lock was heard while scanning.
 */
data class LockSniff(
    val lockDeviceName: String,
    val latitude: Double,
    val longitude: Double,
    val locationAccuracy: Int,
    val rssi: Int,
    val dateTime: String
)
