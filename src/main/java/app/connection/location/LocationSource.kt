package app.connection.location

import app.location.LocationResult

interface LocationSource {
  /**
   * recordBreadcrumb asks for a fix fresh and accurate enough to be recorded with an event.
   */
  suspend fun fetchLocation(recordBreadcrumb: Boolean): LocationResult
}
