package app.connection.location

import app.location.LocationResult

interface LockStatusSource {
  /**
   * recordBreadcrumb asks for a fix fresh and accurate enough to be recorded with an event.
   */
  suspend fun fetchStatus(recordBreadcrumb: Boolean): LocationResult
}
