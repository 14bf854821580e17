/*
 * Holds one process-wide Koin application, built on first access with only lockConfigModule.
 */
package app.lock.action

import app.connection.di.lockConfigModule
import org.koin.core.KoinApplication
import org.koin.dsl.koinApplication

internal object KoinHolder {
    var koinApplication: KoinApplication = koinApplication {
        modules(listOf(lockConfigModule))
    }
}
