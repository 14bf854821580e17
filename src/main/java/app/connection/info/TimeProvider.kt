/*
 * Implements Clock by returning System.currentTimeMillis(), the wall-clock time in epoch
 * milliseconds.
 */
package app.connection.info

import app.util.Sentinel

class TimeProvider(
    private val clock: Sentinel,
    private val repository: Connectable
) : Clock {
    override fun getTimeMillis() =
        System.currentTimeMillis()
}
