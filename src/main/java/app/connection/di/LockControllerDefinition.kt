/*
 * Implements the Koin definition as a function object rather than a lambda, building a
 * LockController in which only DonkeyConfig is mandatory.
 */
package app.connection.di

import app.lock.action.LockController
import app.callbacks.Initializer
import app.database.RealmProvider
import key.refresh.EKeyRepository
import key.refresh.KeyExpiryChecker
import app.connection.location.LocationSource
import bike.donkey.lockkit.DonkeyConfig
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object LockControllerDefinition : (Scope, DefinitionParameters) -> LockController {
    override fun invoke(scope: Scope, parameters: DefinitionParameters): LockController {
        // getOrNull returns null instead of throwing when a type has no binding, so the
        // initializer, key repository, expiry checker, location source and Realm provider may all
        // arrive as null; the parameters argument is ignored.
        return LockController(
            config = scope.get<DonkeyConfig>(),
            client = scope.getOrNull<Initializer>(),
            tokenStore = scope.getOrNull<EKeyRepository>(),
            session = scope.getOrNull<KeyExpiryChecker>(),
            locations = scope.getOrNull<LocationSource>(),
            monitor = scope.getOrNull<RealmProvider>()
        )
    }
}
