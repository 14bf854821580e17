package app.callbacks

import android.content.Context

/**
 * The connection manager behind LockController: the lock calls, plus the start that sets the
 * error strings.
 */
interface Initializer : LockApi {
    fun initialize(context: Context)
}
