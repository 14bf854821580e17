/*
 * Wraps the scope's KeyStore in an EKeyRepository; without a KeyStore binding, get throws during
 * resolution.
 */
package app.connection.di

import key.refresh.EKeyRepository
import app.keystore.KeyStore
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

object LockRepositoryDefinition {
    val instance: Scope.(DefinitionParameters) -> EKeyRepository = {
        EKeyRepository(get<KeyStore>())
    }
}
