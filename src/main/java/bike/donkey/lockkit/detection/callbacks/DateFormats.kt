package bike.donkey.lockkit.detection.callbacks

import java.text.SimpleDateFormat
import java.util.Locale

/**
 * Formats of the times sent to the backend: ISO 8601 with the zone offset.
 */
internal object DateFormats {
    val dateTime = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX", Locale.US)
}
