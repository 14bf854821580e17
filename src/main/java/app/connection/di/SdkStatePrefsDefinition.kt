package app.connection.di

import android.content.Context
import android.content.SharedPreferences
import org.koin.android.ext.koin.androidContext
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

object SdkStatePrefsDefinition {
    /**
     * The file name must match the qualifier LockSessionDefinition resolves, so rename both
     * together.
     */
    val instance: Scope.(DefinitionParameters) -> SharedPreferences = {
        androidContext().getSharedPreferences(
            "lockkit-sdk-state-id", Context.MODE_PRIVATE
        )
    }
}
