/*
 * Returns the EmulatorDetector object itself rather than constructing anything, so each resolution
 * yields that one instance.
 */
package app.connection.di

import bike.donkey.lockkit.detection.EmulatorDetector
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

object EmulatorDetectorDefinition {
    val instance: Scope.(DefinitionParameters) -> EmulatorDetector = {
        EmulatorDetector
    }
}
