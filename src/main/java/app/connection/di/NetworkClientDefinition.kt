/*
 * Builds a RetrofitServiceProvider aimed at the server URL of the environment in the scope's
 * DonkeyConfig.
 */
package app.connection.di

import app.api.retrofit.RetrofitServiceProvider
import bike.donkey.lockkit.DonkeyConfig
import com.google.gson.GsonBuilder
import okhttp3.OkHttpClient
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.qualifier.named
import org.koin.core.scope.Scope

object NetworkClientDefinition {
    /**
     * The OkHttp builder is looked up by the qualifier coroutines_http_client, so an unqualified
     * OkHttpClient.Builder binding will not satisfy it.
     */
    val instance: Scope.(DefinitionParameters) -> RetrofitServiceProvider = {
        RetrofitServiceProvider(
            serverUrl = get<DonkeyConfig>().environment.serverUrl,
            get<GsonBuilder>(),
            get<OkHttpClient.Builder>(named("coroutines_http_client"))
        )
    }
}
