/*
 * Request body for SDK authentication, which Gson serializes as a JSON object with a single token
 * field.
 */
package app.api.request

import com.google.gson.annotations.SerializedName

data class SdkAuthenticationRequest(
    @SerializedName("token")
    val token: String
)
