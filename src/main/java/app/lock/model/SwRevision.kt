/*
 * Wraps a revision string: "1.1d" parses as 1.1, which is below 1.2, so it is legacy.
 */
package app.lock.model

import app.lock.connection.orFalse

data class SwRevision(val entry: String) {
    val legacy by lazy { entry.removeSuffix("d").toDoubleOrNull()?.let { it < 1.2 }.orFalse() }
}
