/*
 * Abstract base exception for API failures; it requires a message, and getLocalizedMessage returns
 * that message unchanged.
 */
package app.api.error

import app.lock.connection.getStringOrEmpty
import bike.donkey.lockkit.R

abstract class ApiError(
    retryable: Boolean = true,
    title: String = R.string.error.getStringOrEmpty(),
    final override val message: String,
    code: Int,
) :
    Exception() {
    override fun getLocalizedMessage(): String = message
}
