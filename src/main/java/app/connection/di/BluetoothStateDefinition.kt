package app.connection.di

import app.lock.BluetoothState
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

object BluetoothStateDefinition {
    /**
     * Each call of this lambda constructs a new, dependency-free BluetoothState.
     */
    val instance: Scope.(DefinitionParameters) -> BluetoothState = {
        BluetoothState()
    }
}
