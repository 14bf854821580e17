/*
 * Declares the SDK endpoints as suspending Retrofit calls that return ApiResult: token
 * authentication and posting tracked events.
 */
package app.api.service

import app.api.request.SdkAuthenticationRequest
import app.api.request.TrackedEventRequest
import app.api.result.ApiResult
import retrofit2.http.Body
import retrofit2.http.Header
import retrofit2.http.POST

interface SdkApi {

    @POST("api/sdk/authentication")
    suspend fun authenticate(@Body request: SdkAuthenticationRequest): ApiResult<Unit>

    @POST("api/sdk/tracked_events")
    suspend fun trackEvents(
        @Header("Authorization") token: String?,
        @Body request: TrackedEventRequest
    ): ApiResult<Unit>
}
