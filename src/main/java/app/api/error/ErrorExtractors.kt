package app.api.error

import org.json.JSONObject

/** Reads the backend's own error code from an error body; throws when there is none. */
object ErrorCodeExtractor : (JSONObject) -> Int {
    override fun invoke(body: JSONObject): Int = body.getInt("code")
}

/** Reads the detail text of an error body; throws when there is none. */
object ErrorDetailExtractor : (JSONObject) -> String {
    override fun invoke(body: JSONObject): String = body.getString("detail")
}
