/*
 * Fetches SdkApi from the ServiceLocator qualified coroutines_network_client; the !! turns a null
 * service into a NullPointerException during resolution.
 */
package app.connection.di

import app.api.ServiceLocator
import app.api.service.SdkApi
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.qualifier.named
import org.koin.core.scope.Scope

object SdkApiDefinition {
    val instance: Scope.(DefinitionParameters) -> SdkApi = {
        get<ServiceLocator>(named("coroutines_network_client"))
            .getService(SdkApi::class.java)!!
    }
}
