/*
 * Each call of this lambda builds a ConnectivityInfo from the Android context registered with Koin
 * and the BluetoothState resolved from the same scope.
 */
package app.connection.di

import app.lock.BluetoothState
import app.connection.info.ConnectivityInfo
import org.koin.android.ext.koin.androidContext
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

object ConnectivityStateDefinition {
    val instance: Scope.(DefinitionParameters) -> ConnectivityInfo = {
        ConnectivityInfo(androidContext(), get<BluetoothState>())
    }
}
