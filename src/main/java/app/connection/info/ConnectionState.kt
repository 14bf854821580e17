/*
 * Models network status as either not connected or connected over a specific NetworkType.
 */
package app.connection.info

sealed class ConnectionState(name: String) {
    object NotConnected : ConnectionState("Not connected")
    data class Connected(val type: NetworkType) : ConnectionState(type.label)
}
