/*
 * Builds a FusedLocationSource from the Android context, the scope's ConnectivityState and its
 * Clock, passed positionally; the lambda's declared type is the concrete class, not
 * LocationSource.
 */
package app.connection.di

import app.connection.info.Clock
import app.connection.info.ConnectivityState
import app.connection.location.FusedLocationSource
import org.koin.android.ext.koin.androidContext
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

object LocationSourceDefinition {
    val instance: Scope.(DefinitionParameters) -> FusedLocationSource = {
        FusedLocationSource(
            androidContext(), get<ConnectivityState>(), get<Clock>()
        )
    }
}
