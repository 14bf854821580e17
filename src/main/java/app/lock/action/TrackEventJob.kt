/*
 * Reports a lock action to the backend with the current time and, when available, the device
 * location. run always fetches a location first and records a breadcrumb. Only if a session exists
 * does it send one tracked event, and its coordinates and accuracy stay null unless the fetch
 * returned a LocationFix.
 */
package app.lock.action

import app.api.request.TrackedEventRequest
import app.location.LocationResult
import app.location.LockAction
import bike.donkey.lockkit.detection.callbacks.DateFormats
import java.util.Date

class TrackEventJob(
    private val client: LockController,
    private val type: LockAction,
    private val deviceName: String,
) {
    suspend fun run() {
        val status = client.locations?.fetchLocation(recordBreadcrumb = true)
        client.session?.let { session ->
            val location = (status as? LocationResult.LocationFix)?.location
            val locationAccuracy = (status as? LocationResult.LocationFix)?.locationAccuracy
            // Only the part of the device's eKey token before the first hyphen is sent; with no
            // stored token it is null.
            val token = session.eKeys.getToken(deviceName)?.split("-")?.firstOrNull()
            session.service.trackEvents(
                token = token,
                request = TrackedEventRequest(
                    TrackedEventRequest.Instance(
                        eventName = type.apiValue,
                        happenedAt = DateFormats.dateTime.format(Date()),
                        latitude = location?.latitude,
                        longitude = location?.longitude,
                        accuracy = locationAccuracy,
                    )
                )
            )
        }
    }
}
