/*
 * Opens the MODE_PRIVATE SharedPreferences file lockkit-time-state-id through the Android context
 * given to Koin, so androidContext must be set before this resolves.
 */
package app.connection.di

import android.content.Context.MODE_PRIVATE
import android.content.SharedPreferences
import org.koin.android.ext.koin.androidContext
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object TimeStatePrefsDefinition : (Scope, DefinitionParameters) -> SharedPreferences {
    override fun invoke(scope: Scope, parameters: DefinitionParameters): SharedPreferences =
        scope.androidContext().getSharedPreferences("lockkit-time-state-id", MODE_PRIVATE)
}
