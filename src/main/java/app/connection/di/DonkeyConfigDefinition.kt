/*
 * Supplies Koin with a DonkeyConfig made by its no-argument constructor, ignoring the scope and
 * any definition parameters.
 */
package app.connection.di

import bike.donkey.lockkit.DonkeyConfig
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object DonkeyConfigDefinition : (Scope, DefinitionParameters) -> DonkeyConfig {
    override fun invoke(scope: Scope, parameters: DefinitionParameters): DonkeyConfig = DonkeyConfig()
}
