/*
 * Request body for a tracked event, which Gson serializes as a "tracked_event" object with
 * snake_case keys. happenedAt is sent as an already formatted string, and the latitude, longitude
 * and accuracy fields may be null.
 */
package app.api.request

import com.google.gson.annotations.SerializedName

data class TrackedEventRequest(
    @SerializedName("tracked_event")
    val trackedEvent: Instance
) {
    companion object

    data class Instance(
        @SerializedName("event_name")
        val eventName: String,
        @SerializedName("happened_at")
        val happenedAt: String,
        @SerializedName("latitude")
        val latitude: Double?,
        @SerializedName("longitude")
        val longitude: Double?,
        @SerializedName("accuracy")
        val accuracy: Float?
    )
}
