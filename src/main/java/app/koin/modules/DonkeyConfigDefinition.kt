/*
 * Koin definition function producing the DonkeyConfig binding.
 */
package app.koin.modules

import bike.donkey.lockkit.DonkeyConfig
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

/**
 * Baseline DonkeyConfig binding with default values.
 */
object DonkeyConfigDefinition : (Scope, DefinitionParameters) -> DonkeyConfig {
    /**
     * Scope and parameters are unused; each call builds a new DonkeyConfig with its default
     * values.
     */
    override fun invoke(scope: Scope, parameters: DefinitionParameters): DonkeyConfig =
        DonkeyConfig()
}
