/*
 * Builds the Connectable as an InfoRepository backed by the SharedPreferences registered under the
 * lockkit-time-state-id qualifier, resolved from the scope Koin passes in at lookup time.
 */
package app.connection.di

import android.content.SharedPreferences
import app.connection.info.Connectable
import app.connection.info.InfoRepository
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.qualifier.named
import org.koin.core.scope.Scope

internal object TimeStateHolderDefinition : (Scope, DefinitionParameters) -> Connectable {
    override fun invoke(scope: Scope, parameters: DefinitionParameters): Connectable {
        return InfoRepository(scope.get<SharedPreferences>(named("lockkit-time-state-id")))
    }
}
