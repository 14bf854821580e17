package app.connection.di

import lock.ble.LockScanner
import app.callbacks.LockServiceImpl
import app.connection.info.Clock
import app.connection.info.ConnectivityState
import key.refresh.EKeyRepository
import app.connection.location.LocationSource
import bike.donkey.lockkit.detection.EmulatorDetector
import app.resources.StringProvider
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

object LockServiceDefinition {
    /**
     * Seven collaborators are passed by name. device takes ConnectivityState and scanner takes
     * LockScanner, so the parameter names differ from the bound types. Each must be
     * registered in scope.
     */
    val instance: Scope.(DefinitionParameters) -> LockServiceImpl = {
        LockServiceImpl(
            scanner = get<LockScanner>(),
            eKeys = get<EKeyRepository>(),
            time = get<Clock>(),
            device = get<ConnectivityState>(),
            locations = get<LocationSource>(),
            providers = get<StringProvider>(),
            environment = get<EmulatorDetector>()
        )
    }
}
