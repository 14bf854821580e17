/*
 * Provides a GsonBuilder preset with RealmExclusionStrategy, so any Gson built from it skips
 * fields declared on RealmObject.
 */
package app.connection.di

import com.google.gson.GsonBuilder
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

object GsonBuilderDefinition {
    val instance: Scope.(DefinitionParameters) -> GsonBuilder = {
        GsonBuilder().setExclusionStrategies(RealmExclusionStrategy())
    }
}
