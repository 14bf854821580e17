/*
 * Supplies a Koin definition lambda that assembles a LockController from six dependencies, all
 * resolved from the calling scope with named constructor arguments.
 */
package app.connection.di

import app.callbacks.Initializer
import app.database.RealmProvider
import key.refresh.EKeyRepository
import key.refresh.KeyExpiryChecker
import app.connection.location.LocationSource
import app.lock.action.LockController
import bike.donkey.lockkit.DonkeyConfig
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

object DefaultLockControllerDefinition {
    /**
     * Every dependency is fetched with get, which throws when a type has no binding, so all six
     * must be registered; LockControllerDefinition instead tolerates five of them being absent.
     */
    val instance: Scope.(DefinitionParameters) -> LockController = {
        LockController(
            config = get<DonkeyConfig>(),
            client = get<Initializer>(),
            tokenStore = get<EKeyRepository>(),
            session = get<KeyExpiryChecker>(),
            locations = get<LocationSource>(),
            monitor = get<RealmProvider>()
        )
    }
}
