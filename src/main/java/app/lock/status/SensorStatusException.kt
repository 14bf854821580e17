/*
 * Thrown for an unrecognized lock sensor status, carrying the raw value.
 */
package app.lock.status

class SensorStatusException(value: Int) :
    Exception("Unrecognized sensor status has been read from the lock. Value of the sensor = $value")
