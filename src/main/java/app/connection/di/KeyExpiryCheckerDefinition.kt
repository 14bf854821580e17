/*
 * Builds a KeyExpiryChecker from the scope's LockSession, KeyStore, SdkApi and Sentinel, passed
 * positionally, so their order must follow the constructor's parameters.
 */
package app.connection.di

import app.api.service.SdkApi
import key.refresh.KeyExpiryChecker
import app.keystore.KeyStore
import app.keystore.LockSession
import app.util.Sentinel
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object KeyExpiryCheckerDefinition {
    val instance: Scope.(DefinitionParameters) -> KeyExpiryChecker = {
        KeyExpiryChecker(get<LockSession>(), get<KeyStore>(), get<SdkApi>(), get<Sentinel>())
    }
}
