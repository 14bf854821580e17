package app.lock.action

import app.api.request.TrackedEvent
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
        // Status is fetched, with a breadcrumb recorded, even when no session exists.
        val status = client.lockState?.fetchStatus(recordBreadcrumb = true)
        client.session?.let { session ->
            val location = (status as? LocationResult.LocationFix)?.location
            val locationAccuracy = (status as? LocationResult.LocationFix)?.locationAccuracy
            // Takes the text before the first "-" of the device key: "ab-12-cd" gives "ab". The
            // value is null when no key exists.
            val requestId = session.encryptionKeys.getKeyForDevice(deviceName)?.split("-")?.firstOrNull()
            session.service.trackEvents(
                requestId = requestId,
                request = TrackedEventRequest(
                    TrackedEvent(
                        eventName = type.apiValue,
                        happenedAt = DateFormats.format(Date()),
                        locationLatitude = location?.latitude,
                        locationLongitude = location?.longitude,
                        locationAccuracy = locationAccuracy,
                    )
                )
            )
        }
    }
}
