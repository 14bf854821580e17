/*
 * Builds a TimeProvider from the scope's Sentinel and Connectable, passed positionally, so their
 * order must match the constructor.
 */
package app.connection.di

import app.connection.info.Connectable
import app.connection.info.TimeProvider
import app.util.Sentinel
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

object TimeProviderDefinition {
    val instance: Scope.(DefinitionParameters) -> TimeProvider = {
        TimeProvider(
            get<Sentinel>(), get<Connectable>()
        )
    }
}
