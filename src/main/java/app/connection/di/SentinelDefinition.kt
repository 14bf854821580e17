/*
 * Hands Koin the shared Sentinel.INSTANCE object rather than building one, ignoring scope and
 * parameters.
 */
package app.connection.di

import app.util.Sentinel
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object SentinelDefinition : (Scope, DefinitionParameters) -> Sentinel {
    override fun invoke(scope: Scope, parameters: DefinitionParameters): Sentinel = Sentinel.INSTANCE
}
