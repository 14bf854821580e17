/*
 * Builds a BleLockScanner on the RxBleClient resolved from the scope, so an RxBleClient binding
 * must be registered.
 */
package app.connection.di

import lock.ble.BleLockScanner
import com.polidea.rxandroidble2.RxBleClient
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object LockScannerDefinition {
    val instance: Scope.(DefinitionParameters) -> BleLockScanner = {
        BleLockScanner(get<RxBleClient>())
    }
}
