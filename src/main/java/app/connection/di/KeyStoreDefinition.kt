/*
 * Creates a RealmEKeyStore on top of the RealmProvider resolved from the same Koin scope.
 */
package app.connection.di

import app.database.RealmProvider
import app.keystore.RealmEKeyStore
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

object KeyStoreDefinition {
    val instance: Scope.(DefinitionParameters) -> RealmEKeyStore = {
        RealmEKeyStore(get<RealmProvider>())
    }
}
