/*
 * Returns the shared StringProvider.INSTANCE instead of creating one, so every resolution gets the
 * same object.
 */
package app.connection.di

import app.resources.StringProvider
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

object StringProviderDefinition {
    val instance: Scope.(DefinitionParameters) -> StringProvider = {
        StringProvider.INSTANCE
    }
}
