/*
 * A latitude and longitude pair, carried by a location fix.
 */
package app.location

data class Coordinates(val latitude: Double, val longitude: Double)
