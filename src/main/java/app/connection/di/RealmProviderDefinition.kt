/*
 * Creates a RealmDatabase from the scope's DonkeyConfig; the lambda's declared type is
 * RealmDatabase, not RealmProvider.
 */
package app.connection.di

import app.database.RealmDatabase
import bike.donkey.lockkit.DonkeyConfig
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object RealmProviderDefinition {
    val instance: Scope.(DefinitionParameters) -> RealmDatabase = {
        RealmDatabase(get<DonkeyConfig>())
    }
}
