/*
 * Koin definition function opening the time-state SharedPreferences from the scope's Android
 * context.
 */
package app.koin.modules

import android.content.Context
import android.content.SharedPreferences
import org.koin.android.ext.koin.androidContext
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

/**
 * SharedPreferences holding the lock kit's time state.
 */
object TimeStateDefinition : (Scope, DefinitionParameters) -> SharedPreferences {
    /**
     * MODE_PRIVATE limits the file to this app; androidContext() requires an Android context
     * registered with Koin.
     */
    override fun invoke(scope: Scope, parameters: DefinitionParameters): SharedPreferences =
        scope.androidContext().getSharedPreferences(
            "lockkit-time-state-id",
            Context.MODE_PRIVATE,
        )
}
