/*
 * Supplies the Koin definition for SharedPrefsAuthStore, which reads the preferences resolved
 * under the name SdkStatePrefsDefinition uses as its file name.
 */
package app.connection.di

import android.content.SharedPreferences
import app.keystore.SharedPrefsAuthStore
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.qualifier.named
import org.koin.core.scope.Scope

object LockSessionDefinition {
    /**
     * Needs SharedPreferences registered under the "lockkit-sdk-state-id" qualifier, or resolution
     * fails.
     */
    val instance: Scope.(DefinitionParameters) -> SharedPrefsAuthStore = {
        SharedPrefsAuthStore(get<SharedPreferences>(named("lockkit-sdk-state-id")))
    }
}
