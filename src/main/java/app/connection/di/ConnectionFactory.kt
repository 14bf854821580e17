/*
 * Builds a LockConnection for Koin from four positional definition parameters, read in order as
 * connected state, device, failure callback and sudden-disconnect callback.
 */
package app.connection.di

import app.lock.connection.LockConnection
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

object ConnectionFactory : Function2<Scope, DefinitionParameters, LockConnection> {
    override fun invoke(scope: Scope, parameters: DefinitionParameters) =
        LockConnection(
            connected = parameters.component1(),
            device = parameters.component2(),
            failureCallback = parameters.component3(),
            suddenDisconnectCallback = parameters.component4()
        )
}
