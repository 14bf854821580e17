package app.connection.di

import app.sdk.core.bluetooth.EmptyConfig
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

object EmptyConfigDefinition {
    /**
     * Each call of this lambda constructs a new, dependency-free EmptyConfig.
     */
    val instance: Scope.(DefinitionParameters) -> EmptyConfig = {
        EmptyConfig()
    }
}
