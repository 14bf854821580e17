/*
 * Builds ResourceStrings from the Android context registered with Koin; the lambda ignores its
 * DefinitionParameters.
 */
package app.connection.di

import app.resources.ResourceStrings
import org.koin.android.ext.koin.androidContext
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object StringResolverDefinition {
    val instance: Scope.(DefinitionParameters) -> ResourceStrings = {
        ResourceStrings(androidContext())
    }
}
