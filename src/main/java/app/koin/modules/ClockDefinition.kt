/*
 * Koin definition function resolving the Clock binding.
 */
package app.koin.modules

import device.emulator.time.Clock
import device.emulator.time.SystemClock
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

/**
 * Clock binding: the real system clock.
 */
object ClockDefinition : (Scope, DefinitionParameters) -> Clock {
    /**
     * Ignores scope and parameters; every call simply returns SystemClock.
     */
    override fun invoke(scope: Scope, parameters: DefinitionParameters): Clock = SystemClock
}
